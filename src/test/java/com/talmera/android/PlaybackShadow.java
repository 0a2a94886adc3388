package com.talmera.android;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part: Robolectric's MediaPlayer has no playback parameters, so this keeps the speed. */
@Implements(MediaPlayer.class)
public class PlaybackShadow extends ShadowMediaPlayer {
  float speed = 1f;

  @Implementation
  protected PlaybackParams getPlaybackParams() {
    return new PlaybackParams().setSpeed(speed);
  }

  @Implementation
  protected void setPlaybackParams(PlaybackParams params) {
    speed = params.getSpeed();
  }
}
