// Replaces the Aliyun player SDK's global settings: the local cache setting is kept, MediaPlayer
// has no such cache.
package com.aliyun.player;

public final class AliPlayerGlobalSettings {
  static boolean localCacheEnabled;
  static int localCacheMaxSizeMb;
  static String localCacheDir;

  private AliPlayerGlobalSettings() {}

  public static void enableLocalCache(boolean enable, int maxSizeMb, String dir) {
    localCacheEnabled = enable;
    localCacheMaxSizeMb = maxSizeMb;
    localCacheDir = dir;
  }
}
