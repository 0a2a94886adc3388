/*
 * Checks the audio calls of the Platform that GameActivity builds, running under Robolectric with
 * PlaybackShadow as the MediaPlayer shadow. start registers media info for beep.wav under a key
 * made from the asset's offset, and records each player as it is created. Tests play sounds
 * through platform.call, idle the main looper so that preparation and playback time pass, and then
 * read back times, durations and ended ids.
 */
package com.talmera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio job and its foreground, reset and close rules, from GameActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackShadow.class)
public class AudioTest {
  /**
   * Filled in creation order, so index 0 is the first player the Platform made.
   */
  private final List<PlaybackShadow> players = new ArrayList<>();
  private ActivityController<GameActivity> controller;
  private Platform platform;

  @Before
  public void start() throws Exception {
    controller = Robolectric.buildActivity(GameActivity.class).setup();
    platform = controller.get().platform;
    // Each openFd gives a new descriptor: the asset's offset names the sound.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
    try (var asset = controller.get().getAssets().openFd("beep.wav")) {
      // Builds the same key that the transform gives, so this media info matches any descriptor
      // the Platform opens for beep.wav.
      var source = DataSource.toDataSource("asset" + asset.getStartOffset());
      // 1000 ms long with a 100 ms preparation delay: a player starts only after 100 ms of idling,
      // and a playing sound's duration reads as 1 second.
      ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 100));
      // An id with no player answers this 1500 ms as 1.5, which tells it apart from a playing
      // sound's 1 second.
      ShadowMediaMetadataRetriever.addMetadata(source,
          MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
    }
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add((PlaybackShadow) shadow));
  }

  private String play(int id) {
    // The arguments, as these tests use them, are id, asset, start in seconds, loop, volume and
    // speed.
    return platform.call("audioPlay", "[" + id + ",\"beep.wav\",0,false,1,1]");
  }

  private static void idle(long ms) {
    ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
  }

  @Test
  public void playsSeeksUpdatesAndEnds() {
    assertEquals("1.5", platform.call("audioDuration", "[9,\"beep.wav\"]"));
    platform.call("audioPlay", "[1,\"beep.wav\",0.25,false,0.5,2]");
    // Until preparation ends, the time is still the requested start.
    assertEquals("0.25", platform.call("audioTime", "[1]"));
    idle(100);
    var player = players.get(0);
    assertTrue(player.isReallyPlaying());
    assertEquals(2f, player.speed, 0f);
    assertEquals(0.5f, player.getLeftVolume(), 0f);
    idle(100);
    assertTrue(Double.parseDouble(platform.call("audioTime", "[1]")) > 0.25);
    assertEquals("1", platform.call("audioDuration", "[1,\"beep.wav\"]"));

    // audioUpdate takes id, loop, volume and speed: here looping on, volume 0.25 and speed 1.
    platform.call("audioUpdate", "[1,true,0.25,1]");
    assertEquals(0.25f, player.getLeftVolume(), 0f);
    assertEquals(1f, player.speed, 0f);
    platform.call("audioSeek", "[1,0.5]");
    // Lets work already queued on the looper run before the time is read.
    idle(0);
    assertEquals("0.5", platform.call("audioTime", "[1]"));
    // A looping sound plays past its end.
    idle(600);
    assertEquals("[]", platform.call("audioEnded", "[]"));

    platform.call("audioUpdate", "[1,false,1,1]");
    // With looping off, 1000 ms more takes playback past the 1 s end; the id is reported once, so
    // the next call finds none.
    idle(1000);
    assertEquals("[1]", platform.call("audioEnded", "[]"));
    assertEquals("[]", platform.call("audioEnded", "[]"));
  }

  @Test
  public void missingPausedAndEvictedSounds() {
    // A missing asset answers null and is reported ended.
    assertNull(platform.call("audioPlay", "[2,\"missing.wav\",0,false,1,1]"));
    assertEquals("[2]", platform.call("audioEnded", "[]"));
    // A paused sound is released and not reported.
    play(3);
    platform.call("audioPause", "[3]");
    assertNull(platform.call("audioTime", "[3]"));
    assertEquals("[]", platform.call("audioEnded", "[]"));
    // The 33rd sound evicts the first one played.
    for (var id = 100; id <= 132; id++) {
      play(id);
    }
    assertEquals("[100]", platform.call("audioEnded", "[]"));
    assertEquals("0", platform.call("audioTime", "[101]"));
  }

  @Test
  public void soundsFollowTheForeground() {
    play(1);
    idle(300);
    // pause runs onPause, which takes the Platform out of the foreground.
    controller.pause();
    assertFalse(players.get(0).isReallyPlaying());
    // Prepared in the background, a sound waits for the foreground.
    play(2);
    idle(100);
    assertFalse(players.get(1).isReallyPlaying());
    // Played again in the background, a sound starts from its new position.
    play(1);
    controller.resume();
    assertTrue(players.get(0).isReallyPlaying());
    assertTrue(players.get(1).isReallyPlaying());
    idle(0);
    assertEquals("0", platform.call("audioTime", "[1]"));
  }

  @Test
  public void resetAndDestroyDropSounds() {
    platform.call("audioPlay", "[2,\"missing.wav\",0,false,1,1]");
    play(1);
    platform.reset();
    assertEquals("[]", platform.call("audioEnded", "[]"));
    assertNull(platform.call("audioTime", "[1]"));
    play(1);
    // destroy runs onDestroy, which closes the Platform, and every audio call made afterwards
    // answers null.
    controller.pause().stop().destroy();
    assertNull(platform.call("audioEnded", "[]"));
    assertNull(platform.call("audioDuration", "[1,\"beep.wav\"]"));
    assertNull(platform.call("audioTime", "[1]"));
  }
}
