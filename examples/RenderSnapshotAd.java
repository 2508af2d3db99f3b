/*
 * The library's example: does a caller's part and no more. It writes to standard output a page
 * that holds the unityNativeAd bridge, the snapshot script from UnitySnapshotSources and a call to
 * renderSnapshotAd; when the ad is reported, the page shows the returned image and its log.
 *
 * Run with the built classes:
 *   java -cp target/classes examples/RenderSnapshotAd.java WIDTH HEIGHT HEADLINE CTA [APP_IMAGE [AD_IMAGE]]
 * An image file is handed to the page as a data URL; "-" leaves the app image out.
 */
import com.google.unity.ads.UnitySnapshotSources;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class RenderSnapshotAd {

  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println(
          "usage: RenderSnapshotAd WIDTH HEIGHT HEADLINE CTA [APP_IMAGE [AD_IMAGE]]");
      System.exit(2);
    }
    String appImage = args.length > 4 ? dataUrl(args[4]) : "null";
    String adImage = args.length > 5 ? dataUrl(args[5]) : "null";
    System.out.println("<!doctype html>\n<html>\n<body>\n<script>\n"
        + "window.unityNativeAd = {\n"
        + "  onLog: function (json) { console.log(JSON.parse(json).log); },\n"
        + "  onHtmlRendered: function (json) {},\n"
        + "  onAdRendered: function (json) {\n"
        + "    var ad = JSON.parse(json), image = document.createElement('img'),"
        + " log = document.createElement('p');\n"
        + "    if (ad.imageString) image.src = ad.imageString;\n"
        + "    log.textContent = ad.log;\n"
        + "    document.body.replaceChildren(image, log);\n"
        + "  }\n"
        + "};\n"
        + "</script>\n<script>\n" + UnitySnapshotSources.getConcatenatedString() + "\n</script>\n"
        + "<script>\n"
        + "window.addEventListener('load', function () {\n"
        + "  renderSnapshotAd(" + Integer.parseInt(args[0]) + ", " + Integer.parseInt(args[1])
        + ", " + appImage + ", null, " + adImage + ", null, " + jsString(args[2]) + ", "
        + jsString(args[3]) + ");\n"
        + "});\n"
        + "</script>\n</body>\n</html>");
  }

  /** Returns the file as a quoted data URL, or null for "-". */
  private static String dataUrl(String file) throws Exception {
    if (file.equals("-")) {
      return "null";
    }
    Path path = Path.of(file);
    String type = Files.probeContentType(path);
    return jsString("data:" + (type == null ? "image/png" : type) + ";base64,"
        + Base64.getEncoder().encodeToString(Files.readAllBytes(path)));
  }

  /** Quotes text as a JavaScript string literal that is safe inside a script element. */
  private static String jsString(String text) {
    StringBuilder quoted = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\' || c == '<' || c < ' ' || c == '\u2028' || c == '\u2029') {
        quoted.append(String.format("\\u%04x", (int) c));
      } else {
        quoted.append(c);
      }
    }
    return quoted.append('"').toString();
  }
}
