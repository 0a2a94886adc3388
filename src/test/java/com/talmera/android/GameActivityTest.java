/*
 * Checks GameActivity's side of the Platform through platform.call: the language and touch
 * settings, gamepad state, window title, orientation and cutout, exit, storage and logging. start
 * builds a fully set up activity, and the canvas and xml tests use it as well. Within one test, a
 * second start() sees what the first one saved, which is how these tests show that settings
 * survive a restart. The key and motion helpers send controller input from device 1, so all of it
 * lands in one pad.
 */
package com.talmera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start and the Mobile, layout, viewport, exit, storage and log jobs. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  /**
   * setup runs onCreate through onResume, so the Platform exists and is in the foreground.
   */
  static GameActivity start() {
    return Robolectric.buildActivity(GameActivity.class).setup().get();
  }

  @Test
  public void languageIsTheDeviceLanguageThenTheSavedOne() {
    Locale.setDefault(Locale.FRANCE);
    var platform = start().platform;
    assertEquals("\"fr\"", platform.call("language", "[]"));
    platform.call("setLanguage", "[\"de\"]");
    assertEquals("\"de\"", platform.call("language", "[]"));
    assertEquals("\"de\"", start().platform.call("language", "[]"));
  }

  @Test
  public void touchDefaultsToTheTouchscreenThenTheSavedChoice() {
    var activity = start();
    // With nothing saved, touch follows whether the device reports a touchscreen.
    var touchscreen = activity.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    assertEquals(String.valueOf(touchscreen),
        activity.platform.call("touchEnabled", "[]"));
    // Saving the opposite value shows that the new activity reads the saved choice and not the
    // default.
    activity.platform.call("setTouch", "[" + !touchscreen + "]");
    assertEquals(String.valueOf(!touchscreen),
        start().platform.call("touchEnabled", "[]"));
  }

  @Test
  public void gamepadReportsButtonsSticksAndHat() throws Exception {
    var activity = start();
    // Keyboards send d-pad keys too, and are no controller.
    activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
        KeyEvent.KEYCODE_DPAD_UP, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD));
    // key() turns the keyboard event away before any pad is made, so the list stays empty.
    assertEquals("[]", activity.platform.call("gamepad", "[]"));
    assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN,
        KeyEvent.KEYCODE_BUTTON_B)));
    var buttons = pad(activity).getJSONArray("buttons");
    // There are 17 buttons in the standard order, where A is index 0 and B is index 1.
    assertEquals(17, buttons.length());
    assertTrue(buttons.getBoolean(1));
    assertFalse(buttons.getBoolean(0));
    activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
    assertFalse(pad(activity).getJSONArray("buttons").getBoolean(1));

    var axes = new MotionEvent.PointerCoords();
    axes.setAxisValue(MotionEvent.AXIS_X, 0.5f);
    axes.setAxisValue(MotionEvent.AXIS_RZ, -1f);
    axes.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
    assertTrue(activity.dispatchGenericMotionEvent(motion(axes)));
    var state = pad(activity);
    // Axes come in the order X, Y, Z, RZ, so only the first and last are set.
    assertEquals("[0.5,0,0,-1]", state.getJSONArray("axes").toString());
    // The hat's left presses the d-pad's left, and a centred hat lets it go.
    assertTrue(state.getJSONArray("buttons").getBoolean(14));
    activity.dispatchGenericMotionEvent(motion(new MotionEvent.PointerCoords()));
    // The all-zero coords move the hat back to 0, which is a change, so left is released.
    assertFalse(pad(activity).getJSONArray("buttons").getBoolean(14));
    // A stick move keeps a d-pad key held.
    activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    var stick = new MotionEvent.PointerCoords();
    stick.setAxisValue(MotionEvent.AXIS_Y, 1f);
    activity.dispatchGenericMotionEvent(motion(stick));
    // The hat was already 0, so this stick move changes no d-pad button and up, index 12, stays
    // held.
    assertTrue(pad(activity).getJSONArray("buttons").getBoolean(12));
  }

  @Test
  public void layoutSetsTheTitle() {
    var activity = start();
    // runOnUiThread runs at once on the main thread, so the title is set before the assertion.
    activity.platform.call("layout", "[\"Menu\"]");
    assertEquals("Menu", activity.getTitle().toString());
  }

  @Test
  public void viewportSetsOrientationAndCutout() {
    var activity = start();
    // The second value is the safe area: true keeps content out of the cutout, and false lets it
    // reach the short edges.
    activity.platform.call("viewport", "["
        + ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE + ", true]");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        activity.getRequestedOrientation());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
        activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    activity.platform.call("viewport", "["
        + ActivityInfo.SCREEN_ORIENTATION_PORTRAIT + ", false]");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        activity.getRequestedOrientation());
    assertEquals(
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
        activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
  }

  @Test
  public void exitFinishes() {
    var activity = start();
    activity.platform.call("exit", "[]");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void storageSurvivesARestart() {
    var platform = start().platform;
    assertEquals("{}", platform.call("storageRead", "[]"));
    platform.call("storageWrite", "[{\"level\":3}]");
    assertEquals("{\"level\":3}", start().platform.call("storageRead", "[]"));
  }

  @Test
  public void logReachesAndroidsLog() {
    start().platform.call("log", "[\"hello\"]");
    assertTrue(ShadowLog.getLogsForTag("TalmeRa").stream()
        .anyMatch(log -> log.type == Log.INFO && log.msg.equals("hello")));
  }

  private static KeyEvent key(int action, int code) {
    // Uses device id 1 and the gamepad source, which key() requires before it counts a button.
    return new KeyEvent(0, 0, action, code, 0, 0, 1, 0, 0,
        InputDevice.SOURCE_GAMEPAD);
  }

  private static MotionEvent motion(MotionEvent.PointerCoords coords) {
    var properties = new MotionEvent.PointerProperties();
    properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
    var time = SystemClock.uptimeMillis();
    // A joystick ACTION_MOVE from device id 1, so onGenericMotionEvent handles it and updates the
    // same pad as key().
    return MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 1,
        new MotionEvent.PointerProperties[]{properties},
        new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 1, 0,
        InputDevice.SOURCE_JOYSTICK, 0);
  }

  private static JSONObject pad(GameActivity activity) throws Exception {
    var pads = new JSONArray(activity.platform.call("gamepad", "[]"));
    // Exactly one pad is expected, since every event comes from device 1.
    assertEquals(1, pads.length());
    return pads.getJSONObject(0);
  }
}
