/*
 * Draws onto canvases of the Platform from a fresh GameActivity and checks single pixels of the
 * bitmaps, with Robolectric's native graphics so that drawing really rasterises. Every step goes
 * through the canvas call, whose array carries the key, the size, the operation and its values,
 * the styles, alpha, fixed text settings and the composite mode. A key starting with # names a
 * canvas and other keys name assets, and platform.bitmap reads either back. Pixels are ARGB ints,
 * where 0 means nothing was painted.
 */
package com.talmera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The canvas and image jobs, and reset, on the Platform that GameActivity created. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
  private static final int RED = 0xFFFF0000;
  /**
   * JUnit makes a new instance for each test, so each test starts with its own activity and no
   * canvases.
   */
  private final Platform platform = GameActivityTest.start().platform;

  private String canvas(String id, int size, String operation, String values,
      String style, double alpha, String mode) {
    return platform.call("canvas", "[\"" + id + "\"," + size + "," + size
        + ",\"" + operation + "\"," + values + ",\"" + style + "\",\"" + style
        + "\"," + alpha + ",\"16px sans-serif\",\"top\",\"left\",false,2,\""
        + mode + "\"]");
  }

  private String draw(String operation, String values, String style) {
    // Each draw targets the 20 by 20 canvas #c at full alpha with source-over, and uses the one
    // style for both fill and stroke.
    return canvas("#c", 20, operation, values, style, 1, "source-over");
  }

  private int pixel(int x, int y) {
    return platform.bitmap("#c").getPixel(x, y);
  }

  @Test
  public void drawsShapesTextAndPaths() {
    draw("fillRect", "[2,2,6,6]", "red");
    assertEquals(RED, pixel(4, 4));
    assertEquals(0, pixel(10, 10));
    draw("clearRect", "[3,3,2,2]", "red");
    assertEquals(0, pixel(4, 4));
    draw("strokeRect", "[10,10,8,8]", "blue");
    assertEquals(Color.BLUE, pixel(10, 14));
    assertEquals(0, pixel(14, 14));

    // With corners (0, 12), (8, 12) and (0, 20), (1, 13) lies inside, while (7, 19) is past the
    // slanted side, where x + y exceeds 20.
    draw("fill", "[[[0,12,true],[8,12],[0,20],[]]]", "lime");
    assertEquals(Color.GREEN, pixel(1, 13));
    assertEquals(0, pixel(7, 19));
    draw("stroke", "[[[12,0,true],[20,0]]]", "blue");
    assertEquals(Color.BLUE, pixel(15, 0));
    // After a clip only the clipped part is painted.
    draw("clip", "[[[0,0,true],[10,0],[10,20],[0,20],[]]]", "red");
    draw("fillRect", "[0,0,20,20]", "red");
    assertEquals(RED, pixel(9, 9));
    // Clipped to x 0 to 10, the full fill reaches (9, 9) but leaves the blue line at (15, 0).
    assertEquals(Color.BLUE, pixel(15, 0));

    var small = Double.parseDouble(draw("measure", "[\"i\"]", "red"));
    assertTrue(small > 0);
    assertTrue(Double.parseDouble(draw("measure", "[\"iWWi\"]", "red")) > small);
    // A top baseline at y 0 keeps the text inside the canvas.
    canvas("#t", 20, "fillText", "[\"W\",0,0]", "black", 1, "source-over");
    var text = platform.bitmap("#t");
    var inked = false;
    for (var y = 0; y < 20; y++) {
      for (var x = 0; x < 20; x++) {
        inked |= Color.alpha(text.getPixel(x, y)) > 0;
      }
    }
    assertTrue(inked);
  }

  @Test
  public void drawsImagesInEachForm() {
    draw("image", "[\"red.png\",8,8,0,0]", "");
    assertEquals(RED, pixel(7, 7));
    assertEquals(0, pixel(9, 9));
    draw("image", "[\"red.png\",8,8,10,10,4,4]", "");
    assertEquals(RED, pixel(13, 13));
    assertEquals(0, pixel(15, 15));
    // Source rectangle 0, 0, 2, 2 goes to destination 12, 0, 6, 6, which paints 12 to 18 across
    // and 0 to 6 down, so (17, 5) is inside and (17, 7) is outside.
    draw("image", "[\"red.png\",8,8,0,0,2,2,12,0,6,6]", "");
    assertEquals(RED, pixel(17, 5));
    assertEquals(0, pixel(17, 7));
    // One canvas onto another by its "#" key
    canvas("#d", 20, "image", "[\"#c\",20,20,0,0]", "", 1, "source-over");
    assertEquals(RED, platform.bitmap("#d").getPixel(17, 5));
  }

  @Test
  public void coloursAlphaAndComposite() {
    // Expected ARGB in hex: alpha 0.5 gives 0x80, toHexString drops leading zeros so transparent
    // reads 0, and a colour that can't be parsed falls back to opaque black.
    String[][] colours = {{"rgb(0, 255, 0)", "ff00ff00"},
        {"rgba(0,0,255,0.5)", "800000ff"}, {"#0f0", "ff00ff00"},
        {"transparent", "0"}, {"not a colour", "ff000000"}};
    for (var colour : colours) {
      draw("clearRect", "[0,0,20,20]", "");
      draw("fillRect", "[0,0,20,20]", colour[0]);
      assertEquals(colour[0], colour[1], Integer.toHexString(pixel(5, 5)));
    }
    // Global alpha multiplies the colour's alpha.
    canvas("#c", 20, "clearRect", "[0,0,20,20]", "", 1, "source-over");
    canvas("#c", 20, "fillRect", "[0,0,20,20]", "rgba(255,0,0,0.5)", 0.5,
        "source-over");
    // 0.5 from the colour times 0.5 global alpha times 255 is 63.75, which reads back as 64.
    assertEquals(64, Color.alpha(pixel(5, 5)));
    canvas("#c", 20, "fillRect", "[0,0,10,20]", "red", 1, "destination-out");
    assertEquals(0, pixel(5, 5));
  }

  @Test
  public void transformsAndTheSaveStack() {
    draw("save", "[]", "");
    draw("translate", "[10,10]", "");
    draw("restore", "[]", "");
    // An unmatched restore is ignored: nothing fails.
    draw("restore", "[]", "");
    assertTrue(ShadowLog.getLogsForTag("TalmeRa").isEmpty());
    draw("fillRect", "[0,0,2,2]", "red");
    assertEquals(RED, pixel(1, 1));

    // transform(a, b, c, d, e, f) sends (x, y) to (a x + c y + e, b x + d y + f).
    draw("translate", "[50,50]", "");
    draw("setTransform", "[0,1,-1,0,15,0]", "");
    draw("fillRect", "[2,2,2,2]", "blue");
    // setTransform replaces the earlier translate: (x, y) goes to (15 - y, x), so the rectangle's
    // centre (3, 3) lands at (12, 3).
    assertEquals(Color.BLUE, pixel(12, 3));
    draw("transform", "[1,0,0,1,0,10]", "");
    draw("fillRect", "[2,2,2,2]", "lime");
    // transform multiplies onto the current matrix and shifts y by 10 first, so (3, 3) becomes (3,
    // 13) and then (2, 3).
    assertEquals(Color.GREEN, pixel(2, 3));

    draw("setTransform", "[1,0,0,1,0,0]", "");
    draw("rotate", "[" + Math.PI / 2 + "]", "");
    draw("fillRect", "[12,-18,4,4]", "red");
    // A quarter turn sends (x, y) to (-y, x), so the centre (14, -16) lands at (16, 14).
    assertEquals(RED, pixel(16, 14));
  }

  @Test
  public void sizeRules() {
    draw("fillRect", "[0,0,20,20]", "red");
    assertNull(canvas("#c", 4097, "fillRect", "[0,0,20,20]", "blue", 1,
        "source-over"));
    assertEquals(RED, pixel(5, 5));
    canvas("#c", 30, "save", "[]", "", 1, "source-over");
    assertEquals(30, platform.bitmap("#c").getWidth());
    assertEquals(0, pixel(5, 5));
  }

  @Test
  public void imagesAreCachedAndBadKeysAnswerNull() {
    var image = platform.bitmap("red.png");
    assertEquals(RED, image.getPixel(3, 3));
    assertSame(image, platform.bitmap("red.png"));
    // The bad keys are an empty key, one with the assets folder in front, one with a backslash
    // parent step, an absent file and an unknown canvas.
    for (var key : new String[]{"", "assets/red.png", "..\\red.png",
        "missing.png", "#none"}) {
      assertNull(key, platform.bitmap(key));
    }
  }

  @Test
  public void resetDropsCanvasesAndDocumentsButKeepsImages() {
    var image = platform.bitmap("red.png");
    draw("fillRect", "[0,0,20,20]", "red");
    platform.call("xml", "[1,\"<a>x</a>\"]");
    assertNotNull(platform.call("xpath", "[1,0,\"string(.)\",2]"));
    platform.reset();
    assertNull(platform.bitmap("#c"));
    assertNull(platform.call("xpath", "[1,0,\"string(.)\",2]"));
    assertSame(image, platform.bitmap("red.png"));
    draw("save", "[]", "");
    assertEquals(0, pixel(5, 5));
  }
}
