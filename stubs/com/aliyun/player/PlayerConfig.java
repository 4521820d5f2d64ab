// Replaces the Aliyun player SDK's player config: buffering and cache settings that AliPlayer keeps.
package com.aliyun.player;

public class PlayerConfig {
  public int mStartBufferDuration;
  public int mHighBufferDuration;
  public int mMaxBufferDuration;
  public int mMaxDelayTime;
  public boolean mEnableLocalCache;
}
