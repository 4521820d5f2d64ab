// Replaces the Aliyun player SDK's player: it plays by handing each call on to
// android.media.MediaPlayer and reports back through the SDK's listeners.
package com.aliyun.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.bean.InfoBean;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.source.UrlSource;

public class AliPlayer implements IPlayer {
  public static final int IDLE = 0;
  public static final int INITIALIZED = 1;
  public static final int PREPARED = 2;
  public static final int STARTED = 3;
  public static final int PAUSED = 4;
  public static final int STOPPED = 5;
  public static final int COMPLETION = 6;
  public static final int ERROR = 7;

  private final MediaPlayer mediaPlayer = new MediaPlayer();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private PlayerConfig config = new PlayerConfig();
  private int status = IDLE;
  private boolean autoPlay;
  private boolean loop;
  private boolean renderingPending;
  private boolean preparing;
  private long startTimeMs;
  private SeekMode startSeekMode = SeekMode.Inaccurate;
  private float volume = 1f;
  private float speed = 1f;
  private int scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
  private int videoBackgroundColor;
  private boolean hardwareDecoderEnabled;

  private OnPreparedListener preparedListener;
  private OnRenderingStartListener renderingStartListener;
  private OnVideoSizeChangedListener videoSizeChangedListener;
  private OnErrorListener errorListener;
  private OnStateChangedListener stateChangedListener;
  private OnSeekCompleteListener seekCompleteListener;
  private OnLoadingStatusListener loadingStatusListener;
  private OnCompletionListener completionListener;
  private OnInfoListener infoListener;

  AliPlayer() {
    mediaPlayer.setOnPreparedListener(mp -> onMediaPrepared());
    mediaPlayer.setOnCompletionListener(mp -> onMediaCompletion());
    mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
      if (videoSizeChangedListener != null) videoSizeChangedListener.onVideoSizeChanged(width, height);
    });
    mediaPlayer.setOnSeekCompleteListener(mp -> {
      if (seekCompleteListener != null) seekCompleteListener.onSeekComplete();
    });
    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
      fail(new ErrorInfo(what, "MediaPlayer error " + what, String.valueOf(extra)));
      return true;
    });
    mediaPlayer.setOnInfoListener((mp, what, extra) -> {
      if (loadingStatusListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
        loadingStatusListener.onLoadingBegin();
      } else if (loadingStatusListener != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
        loadingStatusListener.onLoadingEnd();
      }
      return false;
    });
  }

  public void setDataSource(UrlSource source) {
    mediaPlayer.reset();
    preparing = false;
    setStatus(IDLE);
    startTimeMs = 0;
    try {
      mediaPlayer.setDataSource(source.getUri());
      mediaPlayer.setVideoScalingMode(scalingMode);
      setStatus(INITIALIZED);
    } catch (Exception e) {
      fail(new ErrorInfo(MediaPlayer.MEDIA_ERROR_UNKNOWN, String.valueOf(e.getMessage()), source.getUri()));
    }
  }

  /** A call while a prepare is still running does nothing. */
  public void prepare() {
    if ((status == INITIALIZED || status == STOPPED) && !preparing) {
      preparing = true;
      renderingPending = true;
      mediaPlayer.prepareAsync();
    }
  }

  public void start() {
    if (!isPlayable()) {
      return;
    }
    mediaPlayer.start();
    setStatus(STARTED);
    applySpeed();
    if (renderingPending) {
      renderingPending = false;
      handler.post(() -> {
        if (renderingStartListener != null) renderingStartListener.onRenderingStart();
      });
    }
  }

  public void pause() {
    if (status == STARTED) {
      mediaPlayer.pause();
      setStatus(PAUSED);
    }
  }

  public void stop() {
    if (isPlayable()) {
      mediaPlayer.stop();
      setStatus(STOPPED);
    }
  }

  public void release() {
    mediaPlayer.release();
    setStatus(IDLE);
  }

  public void seekTo(long positionMs) {
    seekTo(positionMs, SeekMode.Inaccurate);
  }

  /** Before a source is prepared, the position becomes where it starts. */
  public void seekTo(long positionMs, SeekMode mode) {
    if (!isPlayable()) {
      setStartTime(positionMs, mode);
      return;
    }
    mediaPlayer.seekTo(positionMs, toMediaPlayerMode(mode));
  }

  public void setStartTime(long positionMs, SeekMode mode) {
    startTimeMs = positionMs;
    startSeekMode = mode;
  }

  public long getDuration() {
    return hasMedia() ? mediaPlayer.getDuration() : 0;
  }

  public long getCurrentPosition() {
    return hasMedia() ? mediaPlayer.getCurrentPosition() : 0;
  }

  public int getPlayerStatus() {
    return status;
  }

  public boolean isLoop() {
    return loop;
  }

  public void setLoop(boolean loop) {
    this.loop = loop;
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  /** Keeps volumes up to 2.0 for the caller; MediaPlayer plays at most 1.0. */
  public void setVolume(float volume) {
    this.volume = volume;
    float played = Math.min(volume, 1f);
    mediaPlayer.setVolume(played, played);
  }

  public float getVolume() {
    return volume;
  }

  public void setSpeed(float speed) {
    this.speed = speed;
    if (status == STARTED) {
      applySpeed();
    }
  }

  public void setScaleMode(ScaleMode mode) {
    scalingMode = mode == ScaleMode.SCALE_ASPECT_FILL
        ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    if (status != IDLE && status != ERROR) {
      mediaPlayer.setVideoScalingMode(scalingMode);
    }
  }

  public void setSurface(Surface surface) {
    mediaPlayer.setSurface(surface);
  }

  /** MediaPlayer follows its surface's size by itself. */
  public void surfaceChanged() {}

  public PlayerConfig getConfig() {
    return config;
  }

  /**
   * The config is only kept and returned by getConfig; nothing in this stub reads it, whereas the
   * Aliyun SDK applies its settings to playback.
   */
  public void setConfig(PlayerConfig config) {
    this.config = config;
  }

  /**
   * The color is only stored and never drawn in this stub, whereas the Aliyun SDK paints it behind
   * the video.
   */
  public void setVideoBackgroundColor(int color) {
    videoBackgroundColor = color;
  }

  /**
   * The flag is only stored; MediaPlayer still chooses the decoder here, whereas the Aliyun SDK
   * switches between hardware and software decoding.
   */
  public void enableHardwareDecoder(boolean enable) {
    hardwareDecoderEnabled = enable;
  }

  public void setOnPreparedListener(OnPreparedListener listener) {
    preparedListener = listener;
  }

  public void setOnRenderingStartListener(OnRenderingStartListener listener) {
    renderingStartListener = listener;
  }

  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    videoSizeChangedListener = listener;
  }

  public void setOnErrorListener(OnErrorListener listener) {
    errorListener = listener;
  }

  public void setOnStateChangedListener(OnStateChangedListener listener) {
    stateChangedListener = listener;
  }

  public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    seekCompleteListener = listener;
  }

  public void setOnLoadingStatusListener(OnLoadingStatusListener listener) {
    loadingStatusListener = listener;
  }

  public void setOnCompletionListener(OnCompletionListener listener) {
    completionListener = listener;
  }

  /**
   * In this stub the info listener hears only LoopingStart, from onMediaCompletion, whereas the
   * Aliyun SDK also reports positions such as InfoCode.CurrentPosition through it.
   */
  public void setOnInfoListener(OnInfoListener listener) {
    infoListener = listener;
  }

  private void onMediaPrepared() {
    preparing = false;
    if (status != INITIALIZED && status != STOPPED) {
      return;
    }
    setStatus(PREPARED);
    if (startTimeMs > 0) {
      mediaPlayer.seekTo(startTimeMs, toMediaPlayerMode(startSeekMode));
      startTimeMs = 0;
    }
    if (preparedListener != null) preparedListener.onPrepared();
    if (autoPlay) start();
  }

  private void onMediaCompletion() {
    if (loop) {
      mediaPlayer.seekTo(0);
      mediaPlayer.start();
      if (infoListener != null) infoListener.onInfo(new InfoBean(InfoCode.LoopingStart, 0));
      return;
    }
    setStatus(COMPLETION);
    if (completionListener != null) completionListener.onCompletion();
  }

  private void fail(ErrorInfo errorInfo) {
    setStatus(ERROR);
    handler.post(() -> {
      if (errorListener != null) errorListener.onError(errorInfo);
    });
  }

  private void applySpeed() {
    mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
  }

  private void setStatus(int newStatus) {
    if (status != newStatus) {
      status = newStatus;
      if (stateChangedListener != null) stateChangedListener.onStateChanged(newStatus);
    }
  }

  private boolean isPlayable() {
    return status == PREPARED || status == STARTED || status == PAUSED || status == COMPLETION;
  }

  private boolean hasMedia() {
    return isPlayable() || status == STOPPED;
  }

  private static int toMediaPlayerMode(SeekMode mode) {
    return mode == SeekMode.Accurate ? MediaPlayer.SEEK_CLOSEST : MediaPlayer.SEEK_PREVIOUS_SYNC;
  }
}
