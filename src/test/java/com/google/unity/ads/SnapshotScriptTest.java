/*
 * Drives the joined snapshot script in one headless Chromium session shared by every test. Each
 * test loads a page, installs a bridge that records calls, evaluates the script and calls one of
 * its entry points, then reads what was recorded. render and await block until onAdRendered has
 * been recorded. logs reads the onLog messages of the current page, so it must follow the render
 * whose logs are wanted and come before the next page load, which discards them. startChromium
 * runs before any test and stopChromium after all of them.
 */
package com.google.unity.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Evaluates the joined script in headless Chromium, standing in for an app's web view, with a
 * bridge that records every call, and reads what the bridge was given.
 */
class SnapshotScriptTest {

  /** Records each bridge call as [method, message]; the JSON strings are parsed when read. */
  private static final String UNITY_BRIDGE = "window.calls = []; window.unityNativeAd = {"
      + "onAdRendered: function (json) { calls.push(['onAdRendered', json]); },"
      + "onLog: function (json) { calls.push(['onLog', json]); },"
      + "onHtmlRendered: function (json) { calls.push(['onHtmlRendered', json]); }};";
  /**
   * Stands in for the WebKit message handler route. The message arrives as an object and is
   * stringified, so both bridges record the same [method, JSON string] shape that the assertions
   * compare.
   */
  private static final String WEBKIT_BRIDGE = "window.calls = []; window.webkit = {"
      + "messageHandlers: {unityNativeAd: {postMessage: function (message) {"
      + "calls.push(['postMessage', JSON.stringify(message)]); }}}};";

  /**
   * Created once in startChromium, quit in stopChromium, and reused by every test and helper.
   */
  private static ChromeDriver driver;

  @BeforeAll
  static void startChromium() {
    ChromeOptions options = new ChromeOptions();
    // The Chromium binary and its driver are expected at these fixed paths; the tests need both
    // installed there.
    options.setBinary("/usr/bin/chromium");
    // The host resolver rule makes every host name fail to resolve, so the unreachable image URL
    // in failuresAreLoggedAndTheNextTemplateIsTried fails without touching the network.
    options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
        "--disable-background-networking", "--disable-component-update", "--disable-sync",
        "--host-resolver-rules=MAP * ~NOTFOUND");
    driver = new ChromeDriver(new ChromeDriverService.Builder()
        .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
    // Bounds the executeAsyncScript wait in await, so a render that never reports onAdRendered
    // fails after 20 seconds instead of hanging.
    driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(20));
  }

  @AfterAll
  static void stopChromium() {
    driver.quit();
  }

  @Test
  void appInstallAdRendersTheSquareAndTheWideLayout() throws Exception {
    String icon = png(64, 64, Color.BLUE);
    // The arguments are positional: width, height, four image slots, headline, call to action. The
    // example page passes the app image in the first slot and the ad image in the third; here the
    // square case puts the icon in the first slot and the wide case in the second.
    Map<String, Object> square = render(250, 250, icon, null, null, null, "Headline", "Install");
    assertEquals("App Install Ad rendered successfully.", square.get("log"));
    assertEquals(true, square.get("didRenderSuccessfully"));
    assertEquals("templateRendered", square.get("event"));
    assertSize(250, 250, square);

    Map<String, Object> wide = render(250, 78, null, icon, null, null, "Headline", "Install");
    assertEquals("App Install Ad rendered successfully.", wide.get("log"));
    assertSize(250, 78, wide);
    // The fetch log quotes the full URL, so the icon's whole data URL must appear verbatim.
    assertTrue(logs().contains("Successfully fetched an image: " + icon));
  }

  @Test
  void withoutAnAppImageTheImageAdThenTheTextAdRenders() throws Exception {
    // A 40x80 image is taller than wide and is expected to be logged as a portrait image ad. The
    // 100x50 image below is expected as landscape.
    Map<String, Object> portrait =
        render(250, 250, null, null, png(40, 80, Color.RED), null, "Headline", "Install");
    assertEquals("Image Ad rendered successfully.", portrait.get("log"));
    List<String> logs = logs();
    // Index 1 is the second onLog message. Any new log emitted before the App Install failure
    // would shift this index and break the check.
    assertTrue(logs.get(1).startsWith("Failed to render: App Install Ad. Error:"), logs.get(1));
    assertTrue(logs.contains("Start waiting document mutation for 1:1 portrait image ad."));

    render(250, 250, null, null, png(100, 50, Color.RED), null, "Headline", "Install");
    assertTrue(logs().contains("Start waiting document mutation for landscape image ad."));

    // With no image in any slot, only the text template is expected to succeed, and it fills the
    // full 250x250.
    Map<String, Object> text = render(250, 250, null, null, null, null, "Headline", "Install");
    assertEquals("Text Ad rendered successfully.", text.get("log"));
    assertSize(250, 250, text);
  }

  @Test
  void failuresAreLoggedAndTheNextTemplateIsTried() {
    // A width of zero makes every template fail: three "Failed to render:" logs, no imageString
    // and didRenderSuccessfully false.
    Map<String, Object> none =
        render(0, 250, png(64, 64, Color.BLUE), null, null, null, "Headline", "Install");
    assertNull(none.get("imageString"));
    assertEquals(false, none.get("didRenderSuccessfully"));
    assertEquals("All ad templates failed to render.", none.get("log"));
    assertEquals(3, logs().stream().filter(log -> log.startsWith("Failed to render:")).count());

    // The resolver rule set in startChromium refuses this host, so the fetch fails and the text ad
    // renders instead.
    String missing = "http://ad-images.invalid/icon.png";
    Map<String, Object> text = render(250, 250, null, missing, null, null, "Headline", "Install");
    assertEquals("Text Ad rendered successfully.", text.get("log"));
    assertTrue(logs().stream().anyMatch(log -> log.startsWith(
        "Failed to render: App Install Ad. Error: Error: Failed to fetch an image")), "" + logs());

    // A well-formed data URL whose bytes are not an image. Its error names image loading, not
    // fetching as with the unreachable URL.
    String broken = "data:image/png;base64," + Base64.getEncoder().encodeToString("no".getBytes());
    text = render(250, 250, broken, null, null, null, "Headline", "Install");
    assertEquals("Text Ad rendered successfully.", text.get("log"));
    assertTrue(logs().contains("Failed to render: App Install Ad. Error: Error: "
        + "Failed to load image for 1:1 app install ad."), "" + logs());
  }

  @Test
  void headlineIsCutAndTextColourFollowsTheImage() {
    // Longer than 35 characters, so the expected heading text keeps the first 35 followed by
    // "...".
    String headline = "A headline that is longer than thirty-five characters";
    // A dark icon expects #FFF heading text, and the light icon below expects #1F1F1F. The
    // mutation numbers and the double space are matched exactly as logged.
    render(250, 250, png(64, 64, new Color(20, 20, 30)), null, null, null, headline, "Install");
    List<String> logs = logs();
    assertTrue(logs.contains("Mutation #1 heading text  -> " + headline.substring(0, 35) + "..."),
        "" + logs);
    assertTrue(logs.contains("Mutation #6 heading color  -> #FFF"), "" + logs);

    render(250, 250, png(64, 64, new Color(245, 245, 235)), null, null, null, "Short", "Go");
    assertTrue(logs().contains("Mutation #6 heading color  -> #1F1F1F"), "" + logs());
  }

  @Test
  void notifyHtmlRenderCompletionReachesEitherBridge() {
    // A fresh page before each bridge, so the WebKit case runs without the unityNativeAd object
    // left behind by the first case.
    driver.get("about:blank");
    assertEquals(List.of("onHtmlRendered", "{\"event\":\"htmlRendered\"}"),
        call(UNITY_BRIDGE, "notifyHTMLRenderCompletion()").get(0));
    driver.get("about:blank");
    assertEquals(List.of("postMessage", "{\"event\":\"htmlRendered\"}"),
        call(WEBKIT_BRIDGE, "notifyHTMLRenderCompletion()").get(0));
  }

  @Test
  void getHtmlImageReportsTheDocumentImage() throws Exception {
    // A page with one teal block. Pixel (20,20) lies inside it, and teal is (0,128,128).
    driver.get("data:text/html,<div style='width:120px;height:40px;background:teal'></div>");
    Map<String, Object> image = await(UNITY_BRIDGE, "getHTMLImage()");
    assertEquals("Successfully got the ad image.", image.get("log"));
    assertEquals(true, image.get("didRenderSuccessfully"));
    assertEquals(new Color(0, 128, 128).getRGB(), decode(image).getRGB(20, 20));
  }

  /** Calls renderSnapshotAd on a blank page and returns what onAdRendered was given. */
  private static Map<String, Object> render(Object... arguments) {
    // Loading about:blank discards the previous page's globals and recorded calls.
    driver.get("about:blank");
    // Selenium exposes the Java varargs as the script's arguments, and apply forwards them to
    // renderSnapshotAd in the same order.
    return await(UNITY_BRIDGE, "renderSnapshotAd.apply(null, arguments)", arguments);
  }

  /** Runs a call as {@link #call} does, then waits for the ad to be reported. */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> await(String bridge, String script, Object... arguments) {
    call(bridge, script, arguments);
    // Polls every 20 ms for the first recorded onAdRendered call and resolves with its parsed
    // JSON.
    return (Map<String, Object>) driver.executeAsyncScript("var done = arguments[0];"
        + " (function poll() { var ad = calls.find(function (c) { return c[0] === 'onAdRendered'; });"
        + " ad ? done(JSON.parse(ad[1])) : setTimeout(poll, 20); })();");
  }

  /**
   * Installs the bridge, evaluates the joined script at global scope as a web view does, runs the
   * call and returns the bridge calls so far as [method, message] pairs.
   */
  @SuppressWarnings("unchecked")
  private static List<List<String>> call(String bridge, String script, Object... arguments) {
    // (0, eval) is an indirect eval, so the script's declarations become globals that the next
    // executeScript call can reach, as in a page script. A direct eval inside Selenium's wrapper
    // function would keep them local.
    driver.executeScript(bridge + "(0, eval)(arguments[0]);",
        UnitySnapshotSources.getConcatenatedString());
    driver.executeScript(script, arguments);
    return (List<List<String>>) driver.executeScript("return calls;");
  }

  /** Returns the messages logged through onLog. */
  @SuppressWarnings("unchecked")
  private static List<String> logs() {
    return (List<String>) driver.executeScript("return calls.filter(function (c) {"
        + " return c[0] === 'onLog'; }).map(function (c) { return JSON.parse(c[1]).log; });");
  }

  /**
   * Builds a solid-colour PNG data URL of the given size. A write failure is rethrown unchecked,
   * so the helper can be called inline in arguments.
   */
  private static String png(int width, int height, Color color) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        image.setRGB(x, y, color.getRGB());
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", bytes);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray());
  }

  private static BufferedImage decode(Map<String, Object> ad) throws Exception {
    String url = (String) ad.get("imageString");
    // Fails with the URL as the message unless the reported image is a PNG data URL. The Base64
    // after the first comma is then decoded.
    assertTrue(url.startsWith("data:image/png;base64,"), url);
    return ImageIO.read(new ByteArrayInputStream(
        Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1))));
  }

  private static void assertSize(int width, int height, Map<String, Object> ad) throws Exception {
    BufferedImage image = decode(ad);
    // Compares width and height as one string, so a failure shows both.
    assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
  }
}
