package com.talmera.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The start: creates the Platform that the game engine calls, and answers its Mobile calls. */
public class GameActivity extends Activity implements Platform.Mobile,
    Platform.LayoutListener, Platform.ViewportListener {
  // The standard gamepad button order; an index here is the button's index in gamepad().
  private static final int[] BUTTONS = {KeyEvent.KEYCODE_BUTTON_A,
      KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
      KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1,
      KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2,
      KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_SELECT,
      KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_THUMBL,
      KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_DPAD_UP,
      KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,
      KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_MODE};
  private static final int UP = 12;
  private static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
      MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ};

  /** Package-private: the engine calls it. */
  Platform platform;
  private SharedPreferences preferences;
  /** Guarded by itself: input arrives on the UI thread, gamepad() on the engine's. */
  private final Map<Integer, Pad> pads = new LinkedHashMap<>();

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The same file that Platform keeps its store in
    preferences = getSharedPreferences("game", MODE_PRIVATE);
    platform = new Platform(this, preferences.getString("language",
        Locale.getDefault().getLanguage()), this, this, this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    platform.setForeground(true);
  }

  @Override
  protected void onPause() {
    platform.setForeground(false);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    platform.close();
    super.onDestroy();
  }

  @Override
  public boolean touchEnabled() {
    return preferences.getBoolean("touch", getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
  }

  @Override
  public void setTouchEnabled(boolean value) {
    preferences.edit().putBoolean("touch", value).apply();
  }

  @Override
  public void setLanguage(String value) {
    preferences.edit().putString("language", value).apply();
  }

  @Override
  public JSONArray gamepad() {
    var result = new JSONArray();
    synchronized (pads) {
      for (var pad : pads.values()) {
        // Copies the arrays as they are now, so later input cannot reach the answer.
        result.put(new JSONObject(Map.of("buttons", pad.buttons,
            "axes", pad.axes)));
      }
    }
    return result;
  }

  @Override
  public void changed(String layout) {
    runOnUiThread(() -> setTitle(layout));
  }

  @Override
  public void changed(int orientation, boolean safeArea) {
    runOnUiThread(() -> {
      setRequestedOrientation(orientation);
      var attributes = getWindow().getAttributes();
      attributes.layoutInDisplayCutoutMode = safeArea
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(attributes);
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return key(keyCode, event, true) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return key(keyCode, event, false) || super.onKeyUp(keyCode, event);
  }

  private boolean key(int keyCode, KeyEvent event, boolean pressed) {
    // Keyboards send d-pad keys too: only controllers count.
    if (!event.isFromSource(InputDevice.SOURCE_GAMEPAD)
        && !event.isFromSource(InputDevice.SOURCE_DPAD)) {
      return false;
    }
    for (var i = 0; i < BUTTONS.length; i++) {
      if (BUTTONS[i] == keyCode) {
        synchronized (pads) {
          pad(event.getDeviceId()).buttons[i] = pressed;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)
        || event.getAction() != MotionEvent.ACTION_MOVE) {
      return super.onGenericMotionEvent(event);
    }
    synchronized (pads) {
      var pad = pad(event.getDeviceId());
      for (var i = 0; i < AXES.length; i++) {
        pad.axes[i] = event.getAxisValue(AXES[i]);
      }
      // Many controllers send their d-pad as the hat axes, -1 up or left and 1 down or right.
      // Only a hat change moves the d-pad, so stick moves keep d-pad keys held.
      var x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
      var y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
      if (x != pad.hatX || y != pad.hatY) {
        pad.buttons[UP] = y < -0.5f;
        pad.buttons[UP + 1] = y > 0.5f;
        pad.buttons[UP + 2] = x < -0.5f;
        pad.buttons[UP + 3] = x > 0.5f;
        pad.hatX = x;
        pad.hatY = y;
      }
    }
    return true;
  }

  private Pad pad(int device) {
    return pads.computeIfAbsent(device, id -> new Pad());
  }

  private static final class Pad {
    final boolean[] buttons = new boolean[BUTTONS.length];
    final float[] axes = new float[AXES.length];
    float hatX;
    float hatY;
  }
}
