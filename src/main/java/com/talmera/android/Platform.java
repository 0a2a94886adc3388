/*
 * Bridges string-named calls with JSON-array payloads to Android services: shared-preference
 * storage, offscreen canvas drawing over asset bitmaps, XML parsing with XPath queries, and
 * MediaPlayer sound playback. call parses the payload and hands it to run, which dispatches on the
 * type name and sends every unrecognised type to audio. Each result goes back as one JSON-encoded
 * value, or null on failure. Drawings, parsed documents and sounds live in maps keyed by
 * caller-chosen ids and persist between calls until reset or close. Audio methods, the player
 * listeners, setForeground and reset all synchronize on this instance, so they never run at the
 * same time.
 */
package com.talmera.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.LruCache;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Platform {
  private static final String TAG = "TalmeRa";
  /**
   * Finds the first number followed by px or pt in a CSS-like font string, e.g. "bold 12pt Arial"
   * yields 12 and pt.
   */
  private static final Pattern FONT_SIZE = Pattern.compile(
      "([0-9.]+)(px|pt)");

  private final Activity activity;
  private final AssetManager assets;
  private final SharedPreferences preferences;
  private final Mobile mobile;
  /**
   * Volatile so that a value written by setLanguage on one thread is seen by reads of "language"
   * on another.
   */
  private volatile String language;
  private final LayoutListener layoutListener;
  private final ViewportListener viewportListener;
  private final Map<String, Drawing> drawings =
      new HashMap<>();
  /**
   * Bounded by total decoded bytes, not by entry count: a 512x512 ARGB_8888 bitmap counts 1 MiB,
   * so about twelve of those fit before the least recently used are evicted.
   */
  private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(
      12 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
      return bitmap.getByteCount();
    }
  };
  /**
   * Insertion order lets audioPlay evict the oldest-added player first when the limit is hit.
   */
  private final Map<Integer, Audio> sounds = new LinkedHashMap<>();
  /**
   * Asset durations in seconds, read once per name through MediaMetadataRetriever.
   */
  private final Map<String, Double> durations = new HashMap<>();
  /**
   * Ids of sounds that completed, failed or were evicted, queued until the next audioEnded call
   * drains them.
   */
  private final JSONArray finished = new JSONArray();
  private final Map<Integer, Xml> documents = new HashMap<>();
  private boolean foreground = true;
  /**
   * Set once by close and never cleared, after which every audio call returns null.
   */
  private boolean closed;

  Platform(Activity activity, String language,
      LayoutListener layoutListener, ViewportListener viewportListener,
      Mobile mobile) {
    this.activity = activity;
    this.mobile = mobile;
    this.language = language;
    this.layoutListener = layoutListener;
    this.viewportListener = viewportListener;
    assets = activity.getAssets();
    preferences = activity.getSharedPreferences("game", Activity.MODE_PRIVATE);
  }

  /**
   * Rejecting empty names and path separators restricts lookups to top-level asset names. A decode
   * that yields null is not cached, so it is retried on every later request.
   */
  Bitmap bitmap(String key) {
    // Keys starting with '#' refer to offscreen canvases, others to assets
    if (key.startsWith("#")) {
      var drawing = drawings.get(key);
      return drawing != null ? drawing.bitmap : null;
    }
    if (key.isEmpty() || key.contains("/") || key.contains("\\")) {
      return null;
    }
    var cached = images.get(key);
    if (cached != null) {
      return cached;
    }
    try (var input = assets.open(key)) {
      var options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      // ARGB_8888 without density scaling keeps the bitmap at the file's own pixel size, which the
      // source rectangles in canvas rely on.
      options.inScaled = false;
      var decoded = BitmapFactory.decodeStream(input, null, options);
      if (decoded != null) {
        images.put(key, decoded);
      }
      return decoded;
    } catch (Exception e) {
      Log.w(TAG, "Image " + key, e);
      return null;
    }
  }

  /**
   * Returns the JSON text of one value: a result "en" becomes ["en"], then "en" in quotes once the
   * brackets are cut; 3.5 becomes 3.5. Any exception is logged and gives null, the same as a call
   * with no result.
   */
  String call(String type, String payload) {
    try {
      var result = run(type, new JSONArray(payload));
      if (result == null) {
        return null;
      }
      // Serialize a single JSON value by wrapping it in an array and stripping the brackets
      var encoded = new JSONArray().put(result).toString();
      return encoded.substring(1, encoded.length() - 1);
    } catch (Exception e) {
      Log.w(TAG, type, e);
      return null;
    }
  }

  private Object run(String type, JSONArray args) throws Exception {
    switch (type) {
      case "language":
        return language;
      case "log":
        Log.i(TAG, args.optString(0));
        return null;
      case "layout":
        var layout = args.getString(0);
        Log.i(TAG, "Layout: " + layout);
        layoutListener.changed(layout);
        return null;
      case "viewport":
        viewportListener.changed(args.getInt(0), args.getBoolean(1));
        return null;
      case "touchEnabled":
        return mobile.touchEnabled();
      case "setTouch":
        mobile.setTouchEnabled(args.getBoolean(0));
        return null;
      case "setLanguage":
        language = args.getString(0);
        mobile.setLanguage(language);
        return null;
      case "gamepad":
        return mobile.gamepad();
      case "exit":
        // finish is posted to the UI thread rather than called directly from the calling thread.
        activity.runOnUiThread(activity::finish);
        return null;
      case "storageRead":
        // All storage is one JSON object kept as a string under a single key, with an empty object
        // as the default.
        return new JSONObject(preferences.getString("store", "{}"));
      case "storageWrite":
        // commit writes synchronously, so the data is saved before the call returns.
        preferences.edit().putString("store", args.getJSONObject(0).toString())
            .commit();
        return null;
      case "canvas":
        return canvas(args);
      case "xml":
        documents.put(args.getInt(0), new Xml(args.getString(1)));
        return null;
      case "xpath":
        // Arguments are document id, context node id, expression and result-type code. An unknown
        // document id throws, which call turns into null.
        return documents.get(args.getInt(0))
            .evaluate(args.getInt(1), args.getString(2), args.getInt(3));
      default:
        // Returns null for names audio does not handle either.
        return audio(type, args);
    }
  }

  /**
   * A missing or non-numeric entry reads as 0.
   */
  private static float num(JSONArray args, int index) {
    return (float) args.optDouble(index, 0d);
  }

  /**
   * Any parse failure yields opaque black. For example, "rgba(255,0,0,0.5)" gives alpha
   * round(127.5)=128 on red, and "#f80" expands to "#ff8800" before parsing.
   */
  private static int color(String value) {
    try {
      if (value.startsWith("rgb")) {
        var parts = value.substring(value.indexOf('(') + 1,
            value.indexOf(')')).split(",");
        return Color.argb(parts.length == 4
                ? Math.round(Float.parseFloat(parts[3].trim()) * 255)
                : 255,
            Integer.parseInt(parts[0].trim()),
            Integer.parseInt(parts[1].trim()),
            Integer.parseInt(parts[2].trim()));
      }
      // Expand short "#rgb" notation to "#rrggbb"
      if (value.startsWith("#") && value.length() == 4) {
        value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2)
            + value.charAt(2) + value.charAt(3) + value.charAt(3);
      }
      return value.equalsIgnoreCase("transparent")
          ? Color.TRANSPARENT
          : Color.parseColor(value);
    } catch (RuntimeException ignored) {
      return Color.BLACK;
    }
  }

  /**
   * A JSON object is a pattern whose bitmap tiles in both directions. For a colour, its own alpha
   * is scaled by the global alpha: alpha 128 with a global alpha of 0.5 gives 64.
   */
  private void style(Paint paint, Object value, float alpha) throws Exception {
    if (value instanceof JSONObject) {
      var bitmap = bitmap(((JSONObject) value).getString("bitmapKey"));
      if (bitmap != null) {
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT,
            Shader.TileMode.REPEAT));
      }
      paint.setAlpha(Math.round(255 * alpha));
    } else {
      var argb = color(String.valueOf(value));
      paint.setColor(argb);
      paint.setAlpha(Math.round(Color.alpha(argb) * alpha));
    }
  }

  /**
   * "bold 12pt Arial" gives size 12*1.3333334=16, family Arial and a bold style. Without a size
   * match the family stays sans-serif and the paint keeps its default text size. bold and italic
   * are detected anywhere in the string, including inside a family name.
   */
  private static void textStyle(Paint paint, String font, String align) {
    var matcher = FONT_SIZE.matcher(font);
    var family = "sans-serif";
    if (matcher.find()) {
      paint.setTextSize(Float.parseFloat(matcher.group(1))
          * ("pt".equals(matcher.group(2)) ? 1.3333334f : 1f));
      family = font.substring(matcher.end()).trim()
          .replace("\"", "").replace("'", "");
      if (family.isEmpty()) {
        family = "sans-serif";
      }
    }
    var style = (font.contains("bold") ? Typeface.BOLD : 0)
        | (font.contains("italic") ? Typeface.ITALIC : 0);
    paint.setTypeface(Typeface.create(family, style));
    paint.setTextAlign("center".equals(align) ? Paint.Align.CENTER
        : "right".equals(align) || "end".equals(align) ? Paint.Align.RIGHT
        : Paint.Align.LEFT);
  }

  /**
   * Argument slots are 0 id, 1 width, 2 height, 3 operation, 4 operands, 5 fill style, 6 stroke
   * style, 7 global alpha, 8 font, 9 baseline, 10 align, 11 smoothing, 12 line width and 13
   * composite mode. A size change replaces the drawing, which discards its pixels, transform and
   * save stack.
   */
  @SuppressWarnings("deprecation")
  private Object canvas(JSONArray args) throws Exception {
    var id = args.getString(0);
    var width = Math.max(1, args.getInt(1));
    var height = Math.max(1, args.getInt(2));
    // Sizes are clamped up to 1 first, and anything over 4096 on either side is refused with null.
    if (width > 4096 || height > 4096) {
      return null;
    }
    var drawing = drawings.get(id);
    if (drawing == null || drawing.bitmap.getWidth() != width
        || drawing.bitmap.getHeight() != height) {
      drawing = new Drawing(width, height);
      drawings.put(id, drawing);
    }
    var canvas = drawing.canvas;
    var operation = args.getString(3);
    var values = args.getJSONArray(4);
    var paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Composite modes not listed here keep the default source-over drawing.
    switch (args.optString(13, "source-over")) {
      case "multiply":
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        break;
      case "lighter":
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        break;
      case "destination-in":
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        break;
      case "destination-out":
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        break;
    }
    var alpha = Math.max(0f, Math.min(1f, num(args, 7)));
    switch (operation) {
      case "save":
        canvas.save();
        return null;
      case "restore":
        // Keeps restore from popping below the canvas's initial state, which Canvas treats as an
        // error.
        if (canvas.getSaveCount() > 1) {
          canvas.restore();
        }
        return null;
      case "translate":
        canvas.translate(num(values, 0), num(values, 1));
        return null;
      case "scale":
        canvas.scale(num(values, 0), num(values, 1));
        return null;
      case "rotate":
        // Angles arrive in radians, while Canvas.rotate takes degrees.
        canvas.rotate((float) Math.toDegrees(num(values, 0)));
        return null;
      case "transform":
      case "setTransform":
        // Operands (a,b,c,d,e,f) are placed row-major as [a c e; b d f; 0 0 1]. setTransform
        // replaces the current matrix, and transform multiplies onto it.
        var matrix = new Matrix();
        matrix.setValues(new float[]{num(values, 0), num(values, 2),
            num(values, 4), num(values, 1), num(values, 3), num(values, 5),
            0, 0, 1});
        if ("setTransform".equals(operation)) {
          canvas.setMatrix(matrix);
        } else {
          canvas.concat(matrix);
        }
        return null;
      case "image":
        var bitmap = bitmap(values.getString(0));
        if (bitmap == null) {
          return null;
        }
        paint.setFilterBitmap(args.optBoolean(11));
        paint.setAlpha(Math.round(alpha * 255));
        Rect source = null;
        var index = 3;
        // Eleven operands carry a source rectangle (x, y, width, height) at 3–6 with the
        // destination from 7. Otherwise the destination starts at 3, e.g. seven operands give left
        // 3, top 4, width 5 and height 6.
        if (values.length() == 11) {
          source = new Rect(values.getInt(3), values.getInt(4),
              values.getInt(3) + values.getInt(5),
              values.getInt(4) + values.getInt(6));
          index = 7;
        }
        var left = num(values, index++);
        var top = num(values, index++);
        // Without an explicit size, fall back to the values at indices 1 and 2
        var destinationWidth = values.length() > index ? num(values, index++) : num(values, 1);
        var destinationHeight = values.length() > index ? num(values, index) : num(values, 2);
        canvas.drawBitmap(bitmap, source,
            new RectF(left, top, left + destinationWidth, top + destinationHeight), paint);
        return null;
      case "clearRect":
        // clearRect falls through with CLEAR mode and sets no style, so it erases the rectangle
        // whatever the paint colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      case "fillRect":
      case "strokeRect":
        if ("strokeRect".equals(operation)) {
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(num(args, 12));
          style(paint, args.get(6), alpha);
        } else if ("fillRect".equals(operation)) {
          style(paint, args.get(5), alpha);
        }
        var x1 = num(values, 0);
        var y1 = num(values, 1);
        canvas.drawRect(x1, y1, x1 + num(values, 2), y1 + num(values, 3),
            paint);
        return null;
      case "measure":
      case "fillText":
        style(paint, args.get(5), alpha);
        // measure returns the width in pixels with the same font setup as drawing, without drawing
        // anything.
        textStyle(paint, args.optString(8), args.optString(10));
        var text = values.getString(0);
        if ("measure".equals(operation)) {
          return paint.measureText(text);
        }
        var y = num(values, 2);
        var baseline = args.optString(9);
        // ascent is negative, so subtracting it moves the baseline down until the glyph tops sit
        // at y. middle centres between ascent and descent, and other baselines leave y alone.
        if ("top".equals(baseline) || "hanging".equals(baseline)) {
          y -= paint.ascent();
        }
        if ("middle".equals(baseline)) {
          y -= (paint.ascent() + paint.descent()) / 2f;
        }
        if ("bottom".equals(baseline) || "ideographic".equals(baseline)) {
          y -= paint.descent();
        }
        canvas.drawText(text, num(values, 1), y, paint);
        return null;
      case "clip":
      case "fill":
      case "stroke":
        // Each point is [x, y, moveFlag]. An empty point closes the current subpath, a true third
        // element starts a new one, and anything else adds a line.
        var path = new Path();
        var points = values.getJSONArray(0);
        for (var i = 0; i < points.length(); i++) {
          var point = points.getJSONArray(i);
          if (point.length() == 0) {
            path.close();
          } else if (point.optBoolean(2)) {
            path.moveTo(num(point, 0), num(point, 1));
          } else {
            path.lineTo(num(point, 0), num(point, 1));
          }
        }
        if ("clip".equals(operation)) {
          // The clip intersects with the current one and lasts until a restore pops it.
          canvas.clipPath(path);
        } else {
          var stroke = "stroke".equals(operation);
          style(paint, args.get(stroke ? 6 : 5), alpha);
          if (stroke) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(num(args, 12));
          }
          canvas.drawPath(path, paint);
        }
        return null;
      default:
        return null;
    }
  }

  /**
   * Argument slots for audioPlay are 0 id, 1 asset name, 2 start seconds, 3 loop, 4 volume and 5
   * rate. Other audio calls start with the id.
   */
  private synchronized Object audio(String type, JSONArray args)
      throws Exception {
    if (closed) {
      return null;
    }
    if ("audioEnded".equals(type)) {
      var result = new JSONArray();
      while (finished.length() > 0) {
        result.put(finished.remove(0));
      }
      return result;
    }
    var id = args.getInt(0);
    var audio = sounds.get(id);
    switch (type) {
      case "audioPlay":
        if (audio == null) {
          // Evict the first player once the limit is reached
          if (sounds.size() >= 32) {
            var iterator = sounds.keySet().iterator();
            var old = iterator.next();
            sounds.get(old).player.release();
            iterator.remove();
            // Reporting the evicted id lets the caller learn that its sound ended.
            finished.put(old);
          }
          audio = new Audio();
          sounds.put(id, audio);
          audio.player.setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
          var current = audio;
          audio.player.setOnPreparedListener(player -> {
            synchronized (this) {
              // A callback from a player that no longer owns this id, because it was replaced or
              // released, is ignored.
              if (sounds.get(id) != current) {
                return;
              }
              current.ready = true;
              if (current.seek > 0) {
                player.seekTo(current.seek);
              }
              configure(current);
              if (foreground && current.playing) {
                start(current);
              }
            }
          });
          // Completion and error both end in complete. Returning true marks the error as handled,
          // so MediaPlayer does not also call the completion listener.
          audio.player.setOnCompletionListener(player -> complete(id, current));
          audio.player.setOnErrorListener((player, what, extra) -> {
            complete(id, current);
            return true;
          });
          try (var descriptor = assets.openFd(args.getString(1))) {
            audio.player.setDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
            audio.player.prepareAsync();
          } catch (Exception e) {
            // On setup failure the new entry is removed, released and reported as finished before
            // the exception reaches call.
            complete(id, audio);
            throw e;
          }
        }
        // Seconds become milliseconds, e.g. 1.25 becomes 1250.
        audio.seek = Math.round(num(args, 2) * 1000f);
        audio.playing = true;
        update(audio, args, 3);
        // In the background the seek is applied now and setForeground starts the player.
        if (audio.ready) {
          audio.player.seekTo(audio.seek);
        }
        // A player that is not yet prepared is seeked and started by the prepared listener
        // instead.
        if (audio.ready && foreground) {
          start(audio);
        }
        return null;
      case "audioUpdate":
        if (audio != null) {
          update(audio, args, 1);
        }
        return null;
      case "audioPause":
        if (audio != null) {
          // Removes and releases the player without queuing its id in finished.
          sounds.remove(id);
          audio.player.release();
        }
        return null;
      case "audioSeek":
        if (audio != null) {
          audio.seek = Math.round(num(args, 1) * 1000f);
          if (audio.ready) {
            audio.player.seekTo(audio.seek);
          }
        }
        return null;
      case "audioTime":
        // Before the player is prepared, this reports the requested start position. Both cases
        // convert milliseconds to seconds.
        return audio != null
            ? (audio.ready ? audio.player.getCurrentPosition() : audio.seek)
            / 1000d : null;
      case "audioDuration":
        // A prepared player reports its own duration. Otherwise the asset metadata is read and
        // cached by name. A file without a duration key gives null and is not cached, so it is
        // read again next time.
        if (audio != null && audio.ready) {
          return audio.player.getDuration() / 1000d;
        }
        var name = args.getString(1);
        var known = durations.get(name);
        if (known != null) {
          return known;
        }
        try (var descriptor = assets.openFd(name)) {
          var metadata = new MediaMetadataRetriever();
          try {
            metadata.setDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
            var text = metadata.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (text != null) {
              var seconds = Double.parseDouble(text) / 1000d;
              durations.put(name, seconds);
              return seconds;
            }
          } finally {
            metadata.release();
          }
        }
        return null;
      default:
        return null;
    }
  }

  /**
   * From index: loop flag, volume clamped to 0–1, and rate with a floor of 0.1. If the player is
   * not prepared, the prepared listener applies these later through configure.
   */
  private void update(Audio audio, JSONArray args, int index) {
    audio.loop = args.optBoolean(index);
    audio.volume = Math.max(0f, Math.min(1f, num(args, index + 1)));
    audio.rate = Math.max(0.1f, num(args, index + 2));
    if (audio.ready) {
      configure(audio);
    }
  }

  private void configure(Audio audio) {
    audio.player.setLooping(audio.loop);
    audio.player.setVolume(audio.volume, audio.volume);
    // The rate is only pushed to a player that is already playing. Otherwise start applies it
    // right after starting.
    if (audio.player.isPlaying()) {
      applyRate(audio);
    }
  }

  private void applyRate(Audio audio) {
    // appliedRate mirrors what the player has, so unchanged rates skip setPlaybackParams. Both
    // begin at 1.
    if (audio.rate != audio.appliedRate) {
      audio.player.setPlaybackParams(
          audio.player.getPlaybackParams().setSpeed(audio.rate));
      audio.appliedRate = audio.rate;
    }
  }

  private void start(Audio audio) {
    audio.player.start();
    applyRate(audio);
  }

  private synchronized void complete(int id, Audio audio) {
    // The identity check stops a late callback from an older player from removing the player that
    // now owns the same id, and avoids a second release.
    if (sounds.get(id) == audio) {
      sounds.remove(id);
      audio.player.release();
      finished.put(id);
    }
  }

  /**
   * Only prepared, playing sounds are touched here. Ones still preparing check foreground in the
   * prepared listener before starting.
   */
  synchronized void setForeground(boolean visible) {
    foreground = visible;
    for (var audio : sounds.values()) {
      if (audio.ready && audio.playing) {
        if (visible) {
          start(audio);
        } else {
          audio.player.pause();
        }
      }
    }
  }

  /**
   * Releases every player without reporting them as finished. The image cache and the duration
   * cache are kept.
   */
  synchronized void reset() {
    for (var audio : sounds.values()) {
      audio.player.release();
    }
    sounds.clear();
    while (finished.length() > 0) {
      finished.remove(0);
    }
    drawings.clear();
    documents.clear();
  }

  /**
   * Only audio calls check closed. Canvas, storage and XML calls still run after close.
   */
  synchronized void close() {
    closed = true;
    reset();
  }

  interface Mobile {
    boolean touchEnabled();
    void setTouchEnabled(boolean value);
    void setLanguage(String value);
    JSONArray gamepad();
  }

  interface LayoutListener {
    void changed(String layout);
  }

  interface ViewportListener {
    void changed(int orientation, boolean safeArea);
  }

  /**
   * Pairs a bitmap with a canvas that keeps its transform, clip and save stack between canvas
   * calls.
   */
  private static final class Drawing {
    final Bitmap bitmap;
    final Canvas canvas;

    Drawing(int width, int height) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(bitmap);
    }
  }

  /**
   * nodes doubles as an id table: index 0 is the document element, and each node returned by a
   * query gets the index where it was first stored. The list only grows, so ids stay valid for the
   * document's life.
   */
  private static final class Xml {
    final ArrayList<Node> nodes = new ArrayList<>();
    final XPath xpath = XPathFactory.newInstance().newXPath();

    Xml(String source) throws Exception {
      var factory = DocumentBuilderFactory.newInstance();
      // Documents declaring a DOCTYPE are refused before parsing, and entity references are not
      // expanded.
      if (source.contains("<!DOCTYPE")) {
        throw new IllegalArgumentException("Document type is unsupported");
      }
      factory.setExpandEntityReferences(false);
      nodes.add(factory.newDocumentBuilder()
          .parse(new InputSource(new StringReader(source)))
          .getDocumentElement());
    }

    int id(Node node) {
      var index = nodes.indexOf(node);
      if (index >= 0) {
        return index;
      }
      nodes.add(node);
      return nodes.size() - 1;
    }

    /**
     * Type codes are 1 number, 2 string, 3 boolean, 7 node-set ids and 9 single-node id; any other
     * code gives null. NaN and infinite numbers become null because JSON cannot carry them.
     */
    Object evaluate(int context, String path, int type) throws Exception {
      var node = nodes.get(context);
      switch (type) {
        case 1:
          var number =
              (Double) xpath.evaluate(path, node, XPathConstants.NUMBER);
          return number.isNaN() || number.isInfinite() ? null : number;
        case 2:
          return xpath.evaluate(path, node);
        case 3:
          return xpath.evaluate(path, node, XPathConstants.BOOLEAN);
        case 7:
          var list = (NodeList) xpath.evaluate(path, node,
              XPathConstants.NODESET);
          var ids = new JSONArray();
          for (var i = 0; i < list.getLength(); i++) {
            ids.put(id(list.item(i)));
          }
          return ids;
        case 9:
          var result =
              (Node) xpath.evaluate(path, node, XPathConstants.NODE);
          return result != null ? id(result) : null;
        default:
          return null;
      }
    }
  }

  /**
   * ready is set by the prepared listener, seek is in milliseconds, and playing is set once the
   * sound has been asked to play.
   */
  private static final class Audio {
    final MediaPlayer player = new MediaPlayer();
    boolean ready;
    boolean playing;
    boolean loop;
    int seek;
    float volume = 1f;
    float rate = 1f;
    float appliedRate = 1f;
  }
}
