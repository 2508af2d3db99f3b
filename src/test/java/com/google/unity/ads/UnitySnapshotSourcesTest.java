/*
 * Checks that getConcatenatedString equals the UNITY_SNAPSHOT_SOURCES chunks joined in order, and
 * that repeated calls return the same instance rather than joining again.
 */
package com.google.unity.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class UnitySnapshotSourcesTest {

  @Test
  void concatenatedStringJoinsTheChunksInOrderOnce() {
    assertEquals(String.join("", UnitySnapshotSources.UNITY_SNAPSHOT_SOURCES),
        UnitySnapshotSources.getConcatenatedString());
    assertSame(UnitySnapshotSources.getConcatenatedString(),
        UnitySnapshotSources.getConcatenatedString());
  }
}
