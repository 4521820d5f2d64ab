// Replaces the Aliyun player SDK's IPlayer: the modes and listener types that AliPlayer takes.
package com.aliyun.player;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;

public interface IPlayer {
  /** Accurate is listed first: callers pick the first constant whose name contains ACCURATE. */
  enum SeekMode { Accurate, Inaccurate }

  enum ScaleMode { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_TO_FILL }

  interface OnPreparedListener { void onPrepared(); }

  interface OnRenderingStartListener { void onRenderingStart(); }

  interface OnVideoSizeChangedListener { void onVideoSizeChanged(int width, int height); }

  interface OnErrorListener { void onError(ErrorInfo errorInfo); }

  interface OnStateChangedListener { void onStateChanged(int newState); }

  interface OnSeekCompleteListener { void onSeekComplete(); }

  interface OnLoadingStatusListener {
    void onLoadingBegin();

    void onLoadingEnd();

    void onLoadingProgress(int percent, float netSpeed);
  }

  interface OnCompletionListener { void onCompletion(); }

  interface OnInfoListener { void onInfo(InfoBean infoBean); }
}
