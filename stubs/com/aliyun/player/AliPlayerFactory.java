// Replaces the Aliyun player SDK's factory: each player plays through its own android.media.MediaPlayer.
package com.aliyun.player;

import android.content.Context;

public final class AliPlayerFactory {
  private AliPlayerFactory() {}

  public static AliPlayer createAliPlayer(Context context) {
    return new AliPlayer();
  }
}
