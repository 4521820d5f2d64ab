/*
 * Builds a self-contained video player view around an AliPlayer instance: a root container holding
 * a player host with the video surface, a danmaku overlay, a loading/status overlay, swipe and
 * volume hints and a bottom control bar. Public calls such as load, play, seekTo and the setters
 * drive the player, while player listeners and a 500 ms progress loop feed state back into the
 * views and the on* callbacks. Playback starts only once autoplay is wanted, the surface exists
 * and the source is prepared, in whichever order those arrive. Fullscreen and picture-in-picture
 * both move the player host out of the container into a new frame on the activity's decor view and
 * put it back afterwards. A shared companion reference decides which instance owns
 * picture-in-picture, and release tears everything down once.
 */
package uts.sdk.modules.axiangAliplaye

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Rational
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.aliyun.player.AliPlayerFactory
import com.aliyun.player.AliPlayerGlobalSettings
import com.aliyun.player.IPlayer
import com.aliyun.player.bean.ErrorInfo
import com.aliyun.player.bean.InfoBean
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.source.UrlSource

import io.dcloud.uni_modules.axiangAliplaye.R
import io.dcloud.uts.console

import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject


/**
 * One instance owns one player and one view tree; getPlayerView returns the root that callers
 * attach, and detaching that root outside picture-in-picture releases the instance for good,
 * because released never resets.
 */
class AxiangAliplayeFacade(context: Context) {
	companion object {
		/**
		 * Upper bound on scrolling danmaku views alive at once; showDanmaku removes the oldest
		 * child to stay under it.
		 */
		private const val MAX_ACTIVE_DANMAKU = 20
		/**
		 * At most this many of the newest unseen items from one payload are shown; the rest are
		 * only remembered as seen.
		 */
		private const val MAX_DANMAKU_BATCH = 3
		/**
		 * Number of fingerprints kept for de-duplication; beyond it the oldest ones are dropped,
		 * so a very old message could be shown again.
		 */
		private const val MAX_SEEN_DANMAKU = 300
		/**
		 * A reported position within this distance of the pending seek target counts as the seek
		 * having landed.
		 */
		private const val SEEK_SETTLE_TOLERANCE_MS = 1500L
		/**
		 * How long the seek target keeps being displayed before the code checks whether the seek
		 * must be reissued.
		 */
		private const val SEEK_SETTLE_WAIT_MS = 1200L
		/**
		 * How many times a seek that has not settled is reissued before the display falls back to
		 * the real position.
		 */
		private const val MAX_SEEK_RETRY_COUNT = 1

		/**
		 * Shared by all instances: the facade that currently owns picture-in-picture. Held weakly
		 * so a registered facade can still be collected; while another live facade holds it,
		 * updateAutoPiPParams in this one does nothing.
		 */
		var activePipFacade: WeakReference<AxiangAliplayeFacade>? = null

		init {
			// Loads the native library once, when the class is first used; a failure is only
			// logged, so construction still proceeds.
			try {
				System.loadLibrary("RtsSDK")
			} catch (e: Throwable) {
				console.log("RtsSDK load failed: ${e.message}")
			}
		}
	}

	/**
	 * One parsed danmaku message. fingerprint drives de-duplication, and a null durationMs means
	 * showDanmaku derives the scroll time from the travel distance.
	 */
	private data class DanmakuItem(
		val fingerprint: String,
		val name: String,
		val text: String,
		val color: Int,
		val fontSizeSp: Float,
		val durationMs: Long?
	)

	/**
	 * Parse outcome: isValid false means the payload failed to parse and is ignored;
	 * isEmptySnapshot marks an empty list, which clears the overlay and the seen set.
	 */
	private data class DanmakuPayloadResult(
		val items: List<DanmakuItem>,
		val isValid: Boolean,
		val isEmptySnapshot: Boolean = false
	)

	/**
	 * Root view handed to callers. Its detach hook keeps everything alive while this facade is in
	 * picture-in-picture; any other detach drops the shared reference if it points here and
	 * releases the player. Attaching refreshes the auto picture-in-picture parameters so the
	 * source rectangle follows the new position.
	 */
	private val container = object : AxiangAliplayeContainerView(context, this) {
		override fun onDetachedFromWindow() {
			if (activePipFacade?.get() == this@AxiangAliplayeFacade && isCurrentlyInPip) {
				return
			}
			if (activePipFacade?.get() == this@AxiangAliplayeFacade) {
				activePipFacade = null
			}
			release()
			super.onDetachedFromWindow()
		}

		override fun onAttachedToWindow() {
			super.onAttachedToWindow()
			updateAutoPiPParams()
		}
	}
	/**
	 * Holds every visible layer; this is the view that fullscreen and picture-in-picture move
	 * between parents, while container stays in the caller's layout.
	 */
	private val playerHost = FrameLayout(context)
	private val surfaceView = SurfaceView(context)
	private val danmakuLayer = FrameLayout(context)
	private val statusContainer = LinearLayout(context)
	private val loadingIndicator = ProgressBar(context)
	private val statusView = TextView(context)
	private val controlsBar = LinearLayout(context)
	private val playPauseButton = ImageButton(context)
	private val speedButton = Button(context)
	private val fullscreenButton = ImageButton(context)
	private val seekBar = SeekBar(context)
	private val currentTimeView = TextView(context)
	private val totalTimeView = TextView(context)
	private val timeDivider = TextView(context)
	private val swipeHintContainer = LinearLayout(context)
	private val swipeHintTimeText = TextView(context)
	private val swipeHintProgressBar = SeekBar(context)
	private val volumeHintContainer = LinearLayout(context)
	private val volumeHintText = TextView(context)
	private val volumeHintProgressBar = SeekBar(context)
	private val player = AliPlayerFactory.createAliPlayer(context)
	/**
	 * All delayed UI work (progress loop, auto-hide, delayed loading text) goes through this
	 * main-thread handler, so release can cancel it in one call.
	 */
	internal val uiHandler = Handler(Looper.getMainLooper())

	/**
	 * Empty means nothing loaded; play, pause, stop and seekTo refuse to act while it is blank,
	 * and release clears it.
	 */
	private var currentUrl = ""
	private var currentSpeed: Float = 1.0f

	/**
	 * What the user or auto-hide last asked for; the bar is actually shown only when
	 * showControlBar is also true.
	 */
	private var controlsVisible = true
	private var showControlBar = true

	private var isFullscreen = false
	/**
	 * Where playerHost sat before built-in fullscreen, so restorePlayerHost can put it back at the
	 * same index.
	 */
	private var originParent: ViewGroup? = null
	private var originIndex: Int = -1
	private var fullscreenContainerView: FrameLayout? = null
	/**
	 * In external fullscreen the view is never moved; these flags only steer the button icon, the
	 * danmaku layer and the callback.
	 */
	private var externalFullscreenActive = false
	private var useExternalFullscreen = false

	/**
	 * The gates checked by tryStartPlayback (prepared, surface, autoplay) plus first-frame and
	 * completion state; load and stop reset them.
	 */
	private var preparedReady = false
	private var renderingStarted = false
	private var surfaceReady = false
	private var pendingAutoplay = false
	private var isPlaybackCompleted = false
	private var isLiveMode = false

	/**
	 * Tracks whether the status overlay is showing, so setStatus only flips its visibility when it
	 * is hidden.
	 */
	private var isLoadingVisible = false
	private var loadingRunnable: Runnable? = null
	/**
	 * Set while the start position is being applied, to keep the loading overlay from appearing
	 * during that first buffering.
	 */
	private var isInitialSeek = false
	private var initialPositionMs: Long = 0

	/**
	 * Zero until the player reports a size; used for the picture-in-picture aspect ratio and the
	 * fullscreen orientation choice.
	 */
	private var videoWidth = 0
	private var videoHeight = 0


	/**
	 * Horizontal swipe state: the position at swipe start and the target that is sought when the
	 * finger lifts.
	 */
	private var isSwipingToSeek = false
	private var startSwipePositionMs: Long = 0
	private var seekTargetMs: Long = 0

	/**
	 * Vertical swipe state; startSwipeVolume is the player volume at the moment the swipe locked
	 * onto the vertical axis.
	 */
	private var isSwipingVolume = false
	private var startSwipeVolume: Float = 1f

	private var isAutoPiPEnabled = false
	/**
	 * Where playerHost sat before picture-in-picture, including its original layout params,
	 * restored by handleExitPip.
	 */
	private var pipOriginParent: ViewGroup? = null
	private var pipOriginIndex: Int = -1
	private var pipOriginLayoutParams: ViewGroup.LayoutParams? = null
	private var pipFullscreenContainer: FrameLayout? = null
	/**
	 * Decor system UI flags saved on entering fullscreen and written back on exit.
	 */
	private var originalSystemUiVisibility = 0

	/**
	 * Read by the container's detach hook to keep the player alive during picture-in-picture; this
	 * class never writes it itself.
	 */
	internal var isCurrentlyInPip: Boolean = false

	/**
	 * True while the seek bar is dragged, which keeps progress updates from overwriting the
	 * dragged time and blocks auto-hide.
	 */
	private var isUserSeeking = false
	/**
	 * Pending seek target, the time after which it is checked again, and how often it was
	 * reissued; see resolveDisplayPosition.
	 */
	private var pendingSeekPositionMs: Long? = null
	private var pendingSeekDeadlineMs: Long = 0
	private var pendingSeekRetryCount = 0
	/**
	 * Reflection results cached by resolveSeekWithModeMethod; seekMethodResolved makes the lookup
	 * run only once, even when nothing is found.
	 */
	private var accurateSeekMode: Any? = null
	private var seekMethodResolved = false
	private var seekWithModeMethod: Method? = null
	/**
	 * Insertion-ordered, so the oldest fingerprint is the first removed when the set exceeds
	 * MAX_SEEN_DANMAKU.
	 */
	private val seenDanmakuFingerprints = linkedSetOf<String>()
	private var isDanmuEnabled = true
	/**
	 * Round-robin counter for danmaku lanes, taken modulo the lane count and reset when the
	 * overlay is cleared.
	 */
	private var danmakuLaneCursor = 0

	/**
	 * Atomic so release performs its teardown only once; the progress loop, hide task and surface
	 * callback check it to stop working afterwards.
	 */
	private val released = AtomicBoolean(false)

	private var enableDoubleTap = true
	private var enableSwipe = true
	private var enableVolumeSwipe = true

	private var loadingText = "加载中..."
	private var completeText = "视频播放完成"
	private var errorText = "视频播放失败，请稍后重试"

	var onPlaybackComplete: (() -> Unit)? = null
	var onErrorEvent: (() -> Unit)? = null
	var onLoopingStart: (() -> Unit)? = null
	var onSingleTapEvent: (() -> Unit)? = null
	var onDoubleTapEvent: (() -> Unit)? = null
	var onFirstFrame: (() -> Unit)? = null
	var onProgressUpdate: ((position: Long, duration: Long) -> Unit)? = null
	var onSpeedChange: ((speed: String) -> Unit)? = null
	var onExternalFullscreenRequest: ((fullscreen: Boolean) -> Unit)? = null

	/**
	 * Hides the bar only if nothing changed since it was scheduled: not released, a frame
	 * rendered, status still 3, and no drag or horizontal swipe in progress.
	 */
	private val hideControlsTask = Runnable {
		if (!released.get() && renderingStarted && player.playerStatus == 3 && !isUserSeeking && !isSwipingToSeek) {
			setControlsVisible(false)
		}
	}

	/**
	 * Refreshes progress every 500 ms by reposting itself; it stops when released or when
	 * removeCallbacks takes it off the handler.
	 */
	private val progressTask = object : Runnable {
		override fun run() {
			if (released.get()) {
				return
			}
			updateProgressUi()
			uiHandler.postDelayed(this, 500L)
		}
	}

	init {
		// The local cache lives in a private subfolder of the app cache, created on first use;
		// 10240 is passed unchanged to the global cache setting.
		val cacheDir = context.cacheDir.absolutePath + "/aliplay_cache"
		File(cacheDir).let { if (!it.exists()) it.mkdirs() }
		AliPlayerGlobalSettings.enableLocalCache(true, 10240, cacheDir)

		// currentUrl is still empty here, so this applies the non-artc buffer values, with caching
		// on unless live mode is set.
		applyPlayerConfig(currentUrl)
		player.enableHardwareDecoder(true)
		surfaceView.keepScreenOn = true

		// The container colour shows only where playerHost does not cover it, for example while
		// playerHost is moved out for fullscreen.
		container.setBackgroundColor(Color.parseColor("#333333"))
		playerHost.setBackgroundColor(Color.parseColor("#000000"))
		container.addView(playerHost, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		))

		playerHost.addView(surfaceView, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		))
		// The danmaku layer sits above the surface but below the status and control layers,
		// ignores touches, and stays gone until a fullscreen mode is active.
		danmakuLayer.clipChildren = true
		danmakuLayer.clipToPadding = true
		danmakuLayer.isClickable = false
		danmakuLayer.isFocusable = false
		danmakuLayer.visibility = View.GONE
		playerHost.addView(danmakuLayer, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		))

		// Full-size translucent overlay holding the spinner and message; setStatus shows it and
		// clearTransientStatus hides it.
		statusContainer.orientation = LinearLayout.VERTICAL
		statusContainer.gravity = Gravity.CENTER
		statusContainer.setBackgroundColor(Color.parseColor("#66000000"))

		loadingIndicator.isIndeterminate = true
		val loadingParams = LinearLayout.LayoutParams(dpToPx(48), dpToPx(48))
		loadingParams.bottomMargin = dpToPx(12)
		statusContainer.addView(loadingIndicator, loadingParams)

		statusView.text = loadingText
		statusView.setTextColor(Color.WHITE)
		statusView.textSize = 16f
		statusView.gravity = Gravity.CENTER
		statusContainer.addView(statusView, LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		))

		playerHost.addView(statusContainer, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		))

		// Hints are added after the status overlay and before the controls, so the control bar
		// draws on top of everything.
		buildSwipeHint(context)
		playerHost.addView(swipeHintContainer, FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		).apply { gravity = Gravity.CENTER })

		buildVolumeHint(context)
		playerHost.addView(volumeHintContainer, FrameLayout.LayoutParams(
			dpToPx(220),
			FrameLayout.LayoutParams.WRAP_CONTENT
		).apply { gravity = Gravity.CENTER })

		buildControls(context)
		playerHost.addView(
			controlsBar,
			FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			).apply { gravity = Gravity.BOTTOM }
		)

		// One detector handles taps, double taps and drags over playerHost; onDown returns true so
		// the detector keeps receiving the rest of each gesture.
		val gestureDetector = android.view.GestureDetector(context, object : android.view.GestureDetector.SimpleOnGestureListener() {
			override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
				// Single tap toggles the controls; the callback fires even before the first frame,
				// when the toggle itself does nothing.
				toggleControlsVisibility()
				onSingleTapEvent?.invoke()
				return true
			}

			override fun onDoubleTap(e: MotionEvent): Boolean {
				// Double tap pauses in status 3 and plays otherwise; the callback fires even when
				// this toggle is disabled.
				if (enableDoubleTap) {
					if (player.playerStatus == 3) {
						pause()
					} else {
						play()
					}
				}
				onDoubleTapEvent?.invoke()
				return true
			}

			override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
				// Deltas are measured from the gesture's first touch, not the previous event, so
				// each update recomputes the whole swipe.
				if (e1 == null) return false

				val deltaX = e2.x - e1.x
				val deltaY = e2.y - e1.y

				// The first movement past 20 px on one axis locks the gesture to seeking
				// (horizontal) or volume (vertical) until the finger lifts; a movement that is
				// still small or diagonal returns false and decides nothing yet.
				if (!isSwipingToSeek && !isSwipingVolume) {
					if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 20) {
						if (!enableSwipe) return false
						val duration = player.duration
						// Seeking needs a known duration; without it the horizontal swipe is not
						// started, and a later event may try again.
						if (duration <= 0) return false
						isSwipingToSeek = true
						startSwipePositionMs = player.currentPosition
						cancelAutoHideControls()
						swipeHintContainer.visibility = View.VISIBLE
					} else if (Math.abs(deltaY) > Math.abs(deltaX) && Math.abs(deltaY) > 20) {
						if (!enableVolumeSwipe) return false
						isSwipingVolume = true
						startSwipeVolume = player.volume
						cancelAutoHideControls()
						volumeHintContainer.visibility = View.VISIBLE
					} else {
						return false
					}
				}

				if (isSwipingToSeek) {
					val duration = player.duration
					val screenWidth = playerHost.width.toFloat()

					if (screenWidth > 0) {
						// A full-width swipe moves by at most three minutes or half the video,
						// whichever is smaller. Example: duration 600000 gives a range of 180000;
						// a 270 px swipe on a 1080 px host is a 0.25 ratio, so the target moves
						// 45000 ms from the start position.
						val maxSeekRange = Math.min(180000L, duration / 2)

						val swipeRatio = deltaX / screenWidth
						val seekOffset = (swipeRatio * maxSeekRange).toLong()

						seekTargetMs = startSwipePositionMs + seekOffset

						if (seekTargetMs < 0) seekTargetMs = 0
						if (seekTargetMs > duration) seekTargetMs = duration

						// Only the UI follows the swipe; the real seek happens once, on finger up.
						setControlsVisible(true)

						currentTimeView.text = formatTime(seekTargetMs)
						// Both bars use a 0..1000 scale: target 150000 of 600000 gives 250.
						seekBar.progress = (seekTargetMs * 1000 / duration).toInt()

						swipeHintTimeText.text = "${formatTime(seekTargetMs)} / ${formatTime(duration)}"
						swipeHintProgressBar.progress = (seekTargetMs * 1000 / duration).toInt()
					}
					return true
				}

				if (isSwipingVolume) {
					val screenHeight = playerHost.height.toFloat()
					if (screenHeight > 0) {
						// Volume spans 0 to 2.0 over a full-height swipe, and moving up raises it
						// because screen y grows downward.
						val maxVolume = 2.0f

						val volumeChange = -deltaY / screenHeight * maxVolume
						var newVolume = startSwipeVolume + volumeChange

						if (newVolume < 0) newVolume = 0f
						if (newVolume > maxVolume) newVolume = maxVolume

						player.setVolume(newVolume)

						// The percentage treats 2.0 as 100 on the 0..1000 bar. Example: starting
						// at 1.0 and swiping up 250 px on a 1000 px host adds 0.5, giving 1.5,
						// shown as 75% with the bar at 750.
						val volumePercent = (newVolume * 50).toInt()
						volumeHintText.text = "音量 ${volumePercent}%"
						volumeHintProgressBar.progress = volumePercent * 10
					}
					return true
				}
				return false
			}

			override fun onDown(e: MotionEvent): Boolean = true
		})

		// The gesture detector sees every event first; finger up or cancel then ends a swipe. The
		// listener always returns true, so playerHost consumes all touches.
		playerHost.setOnTouchListener { _, event ->
			gestureDetector.onTouchEvent(event)

			if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
				if (isSwipingToSeek) {
					isSwipingToSeek = false
					swipeHintContainer.visibility = View.GONE

					// Seeks to the last target computed in onScroll through seekTo, so the
					// pending-seek display logic applies.
					seekTo(seekTargetMs)
					scheduleAutoHideControls()
				}

				if (isSwipingVolume) {
					isSwipingVolume = false
					volumeHintContainer.visibility = View.GONE
					scheduleAutoHideControls()
				}
			}

			true
		}

		bindPlayerListeners()

		// The surface may appear before or after prepare, and both paths call tryStartPlayback;
		// destruction clears surfaceReady first, so a later start waits for a new surface.
		surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
			override fun surfaceCreated(holder: SurfaceHolder) {
				if (released.get()) {
					return
				}

				surfaceReady = true
				player.setSurface(holder.surface)
				tryStartPlayback("surfaceCreated")
			}

			override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
				if (released.get()) {
					return
				}

				player.surfaceChanged()
			}

			override fun surfaceDestroyed(holder: SurfaceHolder) {
				surfaceReady = false
				if (released.get()) {
					return
				}

				player.setSurface(null)
			}
		})
	}

	fun getPlayerView(): FrameLayout {
		return container
	}

	// artc:// streams use minimal buffering for low latency; live and rtmp sources skip the local cache.
	private fun applyPlayerConfig(url: String) {
		// Does nothing when getConfig returns no config; otherwise every call rewrites the buffer
		// settings from the URL scheme and the live flag, which is why setIsLive can simply run it
		// again.
		player.getConfig()?.let { config ->
			val lowerUrl = url.lowercase()
			val isArtc = lowerUrl.startsWith("artc://")

			if (!isArtc) {
				config.mStartBufferDuration = 100
				config.mHighBufferDuration = 3000
				config.mMaxBufferDuration = 50000
				config.mMaxDelayTime = 5000
			} else {
				config.mStartBufferDuration = 10
				config.mHighBufferDuration = 10
				config.mMaxDelayTime = 1000
			}

			config.mEnableLocalCache = !isLiveMode && !isArtc && !lowerUrl.startsWith("rtmp://")

			player.setConfig(config)
		}
	}

	/**
	 * Resets all per-source state, schedules the loading text after 500 ms, swaps the data source
	 * and prepares 50 ms later; the actual start waits for onPrepared and the surface. Returns
	 * false only for a blank URL, leaving the previous source untouched.
	 */
	fun load(url: String, autoplay: Boolean): Boolean {
		if (url.isBlank()) {
			setStatus("视频地址为空", false)
			return false
		}

		currentUrl = url
		applyPlayerConfig(url)

		pendingAutoplay = autoplay
		preparedReady = false
		renderingStarted = false
		isPlaybackCompleted = false
		isLoadingVisible = false
		isInitialSeek = false
		clearPendingSeek()
		videoWidth = 0
		videoHeight = 0
		// Speed returns to 1.0 for each new source; onPrepared reapplies currentSpeed to the
		// player.
		currentSpeed = 1.0f

		uiHandler.post {
			speedButton.text = "1.0x"
		}

		updatePlayPauseButton(false)
		setControlsVisible(true)
		setStatus(loadingText, true, 500L)

		val source = UrlSource()
		source.uri = url

		try {
			// Stops the previous source first; a failure here is ignored so loading continues.
			player.stop()
		} catch (_: Throwable) {
		}

		// Auto-play stays off in the player itself; starting goes through tryStartPlayback so the
		// surface and prepared gates are respected.
		player.setAutoPlay(false)
		player.setDataSource(source)

		// The start position is applied just before prepare. On success initialPositionMs is
		// cleared so onPrepared skips its fallback; if setStartTime throws, the value is kept and
		// onPrepared seeks to it instead.
		uiHandler.postDelayed({
			if (initialPositionMs > 0) {
				try {
					player.setStartTime(initialPositionMs, IPlayer.SeekMode.Inaccurate)
					isInitialSeek = true
					initialPositionMs = 0
				} catch (t: Throwable) {
					log("setStartTime 调用失败: ${t.message}")
				}
			}

			player.prepare()
		}, 50)

		return true
	}

	/**
	 * After completion, play rewinds to 0 and clears the completion message before starting. It
	 * marks autoplay as wanted, so if the gates are not met yet, the start happens later from
	 * onPrepared or surfaceCreated.
	 */
	fun play(): Boolean {
		if (currentUrl.isBlank()) {
			return false
		}

		if (isPlaybackCompleted) {
			invokePlayerSeek(0L)
			updateProgressUi()
			clearCompletionState()
		}

		pendingAutoplay = true
		// A stopped source (status 5) is prepared again; onPrepared then starts it.
		if (player.playerStatus == 5) {
			player.prepare()
		}
		tryStartPlayback("play")
		return true
	}

	fun pause(): Boolean {
		if (currentUrl.isBlank()) {
			return false
		}

		// Clearing pendingAutoplay keeps a later surfaceCreated or onPrepared from restarting
		// playback; the controls stay shown with auto-hide cancelled.
		pendingAutoplay = false
		isPlaybackCompleted = false
		player.pause()
		updatePlayPauseButton(false)
		uiHandler.removeCallbacks(progressTask)
		cancelAutoHideControls()
		setControlsVisible(true)
		return true
	}

	fun stop(): Boolean {
		if (currentUrl.isBlank()) {
			return false
		}

		// Prepared and first-frame flags are cleared, so a following play has to wait for
		// onPrepared before it can start.
		pendingAutoplay = false
		preparedReady = false
		renderingStarted = false
		isPlaybackCompleted = false
		clearPendingSeek()
		player.stop()
		updatePlayPauseButton(false)
		updateProgressUi()
		uiHandler.removeCallbacks(progressTask)
		cancelAutoHideControls()
		setControlsVisible(true)
		return true
	}

	fun seekTo(positionMs: Long): Boolean {
		if (currentUrl.isBlank()) {
			return false
		}

		// With a known duration the target is kept within 0..duration, e.g. 700000 on a 600000
		// video becomes 600000; with a duration of 0 or less only negative values are raised to 0.
		val duration = player.duration
		val clamped = if (duration > 0) {
			max(0L, min(positionMs, duration))
		} else {
			max(0L, positionMs)
		}

		// A seek after completion clears the completion message so the overlay does not stay over
		// resumed playback.
		if (isPlaybackCompleted) {
			clearCompletionState()
		}

		// The target is shown, then recorded before seeking, so progress updates during the seek
		// keep showing it.
		clearPendingSeek()
		updateProgressUi(clamped, duration)
		beginPendingSeek(clamped)
		invokePlayerSeek(clamped)

		// Restarts the 2.5 s hide timer if playback is running.
		scheduleAutoHideControls()
		return true
	}

	/**
	 * Status 3 decides the direction, the same test used by the double tap and the play button.
	 */
	fun togglePlayPause(): Boolean {
		return if (player.playerStatus == 3) {
			pause()
		} else {
			play()
		}
	}

	/**
	 * Runs once. Callbacks are dropped first so none reaches the caller during teardown; then auto
	 * picture-in-picture is turned off if this facade owns it, all queued UI work and danmaku are
	 * cleared, fullscreen is undone, and the player is stopped, detached and released, each step
	 * guarded so one failure does not skip the rest.
	 */
	fun release() {
		if (released.compareAndSet(false, true)) {
			cancelDelayedLoading()
			onPlaybackComplete = null
			onErrorEvent = null
			onLoopingStart = null
			onSingleTapEvent = null
			onDoubleTapEvent = null
			onFirstFrame = null
			onProgressUpdate = null
			onSpeedChange = null
			onExternalFullscreenRequest = null

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (activePipFacade?.get() == this) {
					val activity = container.context as? Activity
					if (activity != null) {
						try {
							val params = PictureInPictureParams.Builder().setAutoEnterEnabled(false).build()
							activity.setPictureInPictureParams(params)
						} catch (e: Exception) {
						}
					}
					activePipFacade = null
				}
			}

			pendingAutoplay = false
			preparedReady = false
			renderingStarted = false
			isPlaybackCompleted = false
			clearPendingSeek()
			currentUrl = ""

			cancelAutoHideControls()
			// Removes every pending runnable and message on the handler, including the progress
			// loop and any delayed loading text.
			uiHandler.removeCallbacksAndMessages(null)
			clearDanmakuViews()
			seenDanmakuFingerprints.clear()
			exitFullscreenIfNeeded()

			try {
				player.stop()
			} catch (_: Throwable) {
			}

			try {
				player.setSurface(null)
			} catch (_: Throwable) {
			}

			try {
				player.release()
			} catch (_: Throwable) {
			}
		}
	}

	/**
	 * Visibility setters are posted to the main thread; play, speed and fullscreen use INVISIBLE
	 * so neighbouring views keep their places, while the seek bar and time labels use GONE.
	 */
	fun setPlayButtonVisible(visible: Boolean) {
		uiHandler.post {
			playPauseButton.visibility = if (visible) View.VISIBLE else View.INVISIBLE
		}
	}

	fun setProgressBarVisible(visible: Boolean) {
		uiHandler.post {
			seekBar.visibility = if (visible) View.VISIBLE else View.GONE
		}
	}

	fun setProgressTextVisible(visible: Boolean) {
		uiHandler.post {
			val state = if (visible) View.VISIBLE else View.GONE
			currentTimeView.visibility = state
			totalTimeView.visibility = state
			timeDivider.visibility = state
		}
	}

	fun setSpeedButtonVisible(visible: Boolean) {
		uiHandler.post {
			speedButton.visibility = if (visible) View.VISIBLE else View.INVISIBLE
		}
	}

	fun setFullscreenButtonVisible(visible: Boolean) {
		uiHandler.post {
			fullscreenButton.visibility = if (visible) View.VISIBLE else View.INVISIBLE
		}
	}

	/**
	 * Turning external mode off also clears its active flag; the built-in fullscreen state is left
	 * as it is.
	 */
	fun setUseExternalFullscreen(enable: Boolean) {
		uiHandler.post {
			useExternalFullscreen = enable
			if (!enable) {
				externalFullscreenActive = false
			}
			updateFullscreenButtonIcon()
			updateDanmakuLayerState()
		}
	}

	fun setExternalFullscreenActive(active: Boolean) {
		uiHandler.post {
			externalFullscreenActive = active
			updateFullscreenButtonIcon()
			updateDanmakuLayerState()
		}
	}

	/**
	 * Disabling clears shown danmaku and forgets fingerprints, so enabling again starts with an
	 * empty seen set. Payloads arriving while disabled are dropped before parsing.
	 */
	fun setEnableDanmu(enabled: Boolean) {
		isDanmuEnabled = enabled
		if (!enabled) {
			uiHandler.post {
				clearDanmakuViews()
				seenDanmakuFingerprints.clear()
			}
		}
	}

	/**
	 * Parsing and display run on the main thread. Every new fingerprint is recorded even when no
	 * fullscreen mode is active, so such messages are never shown later; when active, only the
	 * last three unseen items appear. Example: a snapshot with ten new items shows items eight to
	 * ten.
	 */
	fun setDanmakuPayload(payload: String) {
		if (!isDanmuEnabled || payload.isBlank()) {
			return
		}

		uiHandler.post {
			val parsed = parseDanmakuPayload(payload)
			if (!parsed.isValid) {
				return@post
			}

			// An empty list payload acts as a reset of both the overlay and de-duplication.
			if (parsed.isEmptySnapshot) {
				clearDanmakuViews()
				seenDanmakuFingerprints.clear()
				return@post
			}

			val items = parsed.items
			if (items.isEmpty()) {
				return@post
			}

			val unseenItems = ArrayList<DanmakuItem>()
			for (item in items) {
				if (rememberDanmakuFingerprint(item.fingerprint)) {
					unseenItems.add(item)
				}
			}

			if (!isDanmakuFullscreenActive() || unseenItems.isEmpty()) {
				return@post
			}

			for (item in unseenItems.takeLast(MAX_DANMAKU_BATCH)) {
				showDanmaku(item)
			}
		}
	}

	fun setLoadingText(text: String) {
		loadingText = text
	}

	fun setCompleteText(text: String) {
		completeText = text
	}

	fun setErrorText(text: String) {
		errorText = text
	}

	/**
	 * Runs on the calling thread, unlike most setters. Hiding takes effect at once; showing again
	 * only applies while the controls are meant to be visible.
	 */
	fun setControlBarVisible(visible: Boolean) {
		showControlBar = visible
		if (!visible) {
			controlsBar.visibility = View.GONE
		} else if (controlsVisible) {
			controlsBar.visibility = View.VISIBLE
			controlsBar.alpha = 1f
		}
	}

	/**
	 * In external mode the view stays put and the request goes to onExternalFullscreenRequest;
	 * otherwise built-in fullscreen is entered only if not already active, since toggleFullscreen
	 * would leave it.
	 */
	fun enterFullScreen() {
		uiHandler.post {
			if (useExternalFullscreen) {
				requestExternalFullscreen(true)
				return@post
			}

			if (!isFullscreen) {
				toggleFullscreen(container.context)
			}
		}
	}

	fun exitFullScreen() {
		uiHandler.post {
			if (useExternalFullscreen) {
				requestExternalFullscreen(false)
				return@post
			}

			if (isFullscreen) {
				toggleFullscreen(container.context)
			}
		}
	}

	/**
	 * Local state is updated first, so the icon and danmaku layer reflect the request before the
	 * host reacts.
	 */
	private fun requestExternalFullscreen(active: Boolean) {
		externalFullscreenActive = active
		updateFullscreenButtonIcon()
		updateDanmakuLayerState()
		onExternalFullscreenRequest?.invoke(active)
	}

	private fun updateFullscreenButtonIcon() {
		val isFullscreenActive = if (useExternalFullscreen) externalFullscreenActive else isFullscreen
		applyImageButtonIcon(fullscreenButton, if (isFullscreenActive) R.drawable.quxiaoquanping else R.drawable.quanping)
	}

	fun setEnableDoubleTap(enable: Boolean) {
		enableDoubleTap = enable
	}

	fun setEnableSwipe(enable: Boolean) {
		enableSwipe = enable
	}

	fun setEnableVolumeSwipe(enable: Boolean) {
		enableVolumeSwipe = enable
	}

	fun setLoop(loop: Boolean) {
		player.isLoop = loop
	}

	/**
	 * Enabling makes this facade the shared owner, replacing any other instance; disabling clears
	 * the reference only when this facade holds it.
	 */
	fun setEnableAutoPiP(enable: Boolean) {
		isAutoPiPEnabled = enable
		if (enable) {
			activePipFacade = WeakReference(this)
		} else if (activePipFacade?.get() == this) {
			activePipFacade = null
		}
		updateAutoPiPParams()
	}

	/**
	 * Any other string, including contain, falls back to aspect fit.
	 */
	fun setObjectFit(mode: String) {
		val scaleMode = when (mode) {
			"cover" -> IPlayer.ScaleMode.SCALE_ASPECT_FILL
			"fill" -> IPlayer.ScaleMode.SCALE_TO_FILL
			else -> IPlayer.ScaleMode.SCALE_ASPECT_FIT
		}
		player.setScaleMode(scaleMode)
	}

	/**
	 * Pushes parameters when this facade owns picture-in-picture or no owner is alive. The aspect
	 * ratio comes from the video size, 16:9 before a size is known, and the hint is the
	 * container's on-screen rectangle when it has one. Below Android 12 nothing happens.
	 */
	private fun updateAutoPiPParams() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (activePipFacade?.get() != null && activePipFacade?.get() != this) {
				return
			}

			val activity = container.context as? Activity ?: return

			val aspectRatio = if (videoWidth > 0 && videoHeight > 0) {
				Rational(videoWidth, videoHeight)
			} else {
				Rational(16, 9)
			}

			val builder = PictureInPictureParams.Builder()
				.setAspectRatio(aspectRatio)
				.setAutoEnterEnabled(isAutoPiPEnabled)

			val rect = Rect()
			container.getGlobalVisibleRect(rect)
			if (rect.width() > 0 && rect.height() > 0) {
				builder.setSourceRectHint(rect)
			}

			try {
				activity.setPictureInPictureParams(builder.build())
			} catch (e: Exception) {
				log("更新自动画中画参数失败: ${e.message}, activity: ${activity.javaClass.name}")
			}
		}
	}

	/**
	 * Negative values become 0, which load treats as no start position; the value is consumed by
	 * the next load's prepare step.
	 */
	fun setInitialPosition(positionMs: Long) {
		initialPositionMs = max(0L, positionMs)
	}

	fun getCurrentPosition(): Long {
		return player.currentPosition
	}

	fun getDuration(): Long {
		return player.duration
	}

	/**
	 * Returned as text; false also while the video size is unknown.
	 */
	fun getIsLandscapeText(): String {
		return if (isLandscapeVideo()) "true" else "false"
	}

	/**
	 * Accepts speeds above 0 up to 3.0; others are logged and ignored. Unlike the speed menu, this
	 * does not call onSpeedChange.
	 */
	fun setSpeed(speed: Float) {
		try {
			if (speed <= 0 || speed > 3.0f) {
				log("倍速值无效，应在 0-3 之间: $speed")
				return
			}

			currentSpeed = speed
			player.setSpeed(speed)

			uiHandler.post {
				speedButton.text = "${currentSpeed}x"
			}

			log("倍速设置为: ${currentSpeed}x")
		} catch (t: Throwable) {
			log("设置倍速失败: ${t.message}")
		}
	}

	private fun bindPlayerListeners() {
		// onPrepared opens the prepared gate: it clears stale seek and loading state, reapplies
		// the chosen speed, performs the fallback start seek if setStartTime did not take, and
		// then tries to start.
		player.setOnPreparedListener(object : IPlayer.OnPreparedListener {
			override fun onPrepared() {
				preparedReady = true
				isPlaybackCompleted = false
				clearPendingSeek()
				clearTransientStatus()
				updateProgressUi()

				player.setSpeed(currentSpeed)

				// initialPositionMs is still non-zero here only if setStartTime threw in load;
				// otherwise it was reset there.
				if (initialPositionMs > 0) {
					log("setStartTime 未生效，使用备用方案 seek: ${initialPositionMs} 毫秒")
					isInitialSeek = true
					invokePlayerSeek(initialPositionMs)
					initialPositionMs = 0
				}

				tryStartPlayback("onPrepared")
			}
		})

		player.setOnRenderingStartListener(object : IPlayer.OnRenderingStartListener {
			// First frame: in status 3 the progress loop starts and the controls begin
			// auto-hiding; otherwise the controls stay visible.
			override fun onRenderingStart() {
				renderingStarted = true
				clearTransientStatus()
				onFirstFrame?.invoke()

				val isPlaying = player.playerStatus == 3
				updatePlayPauseButton(isPlaying)

				if (isPlaying) {
					// Removing before posting keeps a single progress loop running.
					uiHandler.removeCallbacks(progressTask)
					uiHandler.post(progressTask)
					scheduleAutoHideControls()
				} else {
					setControlsVisible(true)
				}
			}
		})

		player.setOnVideoSizeChangedListener(object : IPlayer.OnVideoSizeChangedListener {
			override fun onVideoSizeChanged(width: Int, height: Int) {
				// The size feeds the picture-in-picture aspect ratio and the fullscreen
				// orientation choice.
				videoWidth = width
				videoHeight = height
				updateAutoPiPParams()
			}
		})

		player.setOnErrorListener(object : IPlayer.OnErrorListener {
			override fun onError(errorInfo: ErrorInfo) {
				console.log("[axiang-aliplaye] 错误 code=${errorInfo.code} msg=${errorInfo.msg} extra=${errorInfo.extra}")
				// An error replaces any loading text with errorText and hides the spinner; the
				// controls stay visible so the user can retry.
				setStatus(errorText, false)
				statusView.visibility = View.VISIBLE
				updatePlayPauseButton(false)
				cancelAutoHideControls()
				setControlsVisible(true)
				onErrorEvent?.invoke()
			}
		})

		player.setOnStateChangedListener(object : IPlayer.OnStateChangedListener {
			override fun onStateChanged(newState: Int) {
				// Every state change refreshes the icon; entering status 3 restarts the progress
				// loop and hides any loading overlay.
				updatePlayPauseButton(newState == 3)
				if (newState == 3) {
					resumeProgressTracking()
					clearTransientStatus()
				}
			}
		})

		player.setOnSeekCompleteListener(object : IPlayer.OnSeekCompleteListener {
			override fun onSeekComplete() {
				isUserSeeking = false
				clearTransientStatus()
			}
		})

		player.setOnLoadingStatusListener(object : IPlayer.OnLoadingStatusListener {
			override fun onLoadingBegin() {
				// Loading text appears only after 500 ms, so short stalls never flash the overlay;
				// during the initial start-position buffering it is not shown at all.
				if (!isInitialSeek) {
					setStatus(loadingText, true, 500L)
				}
			}

			override fun onLoadingEnd() {
				// The end of the first buffering also ends the initial-seek suppression.
				isInitialSeek = false
				clearTransientStatus()
			}

			override fun onLoadingProgress(percent: Int, netSpeed: Float) {
			}
		})

		player.setOnCompletionListener(object : IPlayer.OnCompletionListener {
			override fun onCompletion() {
				log("视频播放完成")
				// Completion clears autoplay so a recreated surface does not restart playback,
				// stops the progress loop and keeps the controls up; play later rewinds because of
				// this flag.
				isPlaybackCompleted = true
				pendingAutoplay = false
				clearPendingSeek()
				setStatus(completeText, false)
				statusView.visibility = View.VISIBLE
				updatePlayPauseButton(false)
				updateProgressUi()
				uiHandler.removeCallbacks(progressTask)
				cancelAutoHideControls()
				setControlsVisible(true)
				onPlaybackComplete?.invoke()
			}
		})

		player.setOnInfoListener(object : IPlayer.OnInfoListener {
			override fun onInfo(infoBean: InfoBean) {
				// Position reports from the player drive the UI besides the 500 ms loop, and also
				// pass through resolveDisplayPosition.
				if (infoBean.code == InfoCode.CurrentPosition) {
					updateProgressUi(infoBean.extraValue, player.duration)
				} else if (infoBean.code == InfoCode.LoopingStart) {
					log("循环播放开始")
					onLoopingStart?.invoke()
				}
			}
		})
	}

	/**
	 * The single place where playback starts; it needs wanted autoplay, a ready surface and a
	 * prepared source. Example: if prepare finishes before the surface exists, this returns early
	 * and surfaceCreated later completes the start. Without autoplay it only shows the non-playing
	 * icon.
	 */
	private fun tryStartPlayback(from: String) {
		if (!pendingAutoplay) {
			updatePlayPauseButton(false)
			return
		}

		if (!surfaceReady || !preparedReady) {
			return
		}

		player.start()
		clearTransientStatus()
		resumeProgressTracking()
		updatePlayPauseButton(true)
		scheduleAutoHideControls()
	}

	/**
	 * Builds the centred time hint for horizontal swipes, hidden until a swipe locks on.
	 */
	private fun buildSwipeHint(context: Context) {
		swipeHintContainer.orientation = LinearLayout.VERTICAL
		swipeHintContainer.gravity = Gravity.CENTER

		swipeHintContainer.background = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = dpToPx(8).toFloat()
			setColor(Color.parseColor("#99000000"))
		}

		swipeHintContainer.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(16))
		swipeHintContainer.visibility = View.GONE

		swipeHintTimeText.setTextColor(Color.WHITE)
		swipeHintTimeText.textSize = 20f
		swipeHintTimeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
		swipeHintTimeText.gravity = Gravity.CENTER
		swipeHintTimeText.setPadding(0, 0, 0, dpToPx(8))

		// Same 0..1000 scale as the main seek bar.
		swipeHintProgressBar.max = 1000

		val swipeBackgroundDrawable = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = dpToPx(2).toFloat()
			setColor(Color.parseColor("#4DFFFFFF"))
		}

		val swipeProgressDrawable = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = dpToPx(2).toFloat()
			setColor(Color.parseColor("#FF5000"))
		}

		// The layer IDs tell the progress bar which layer is the track and which to clip by
		// progress, so the fill grows from the left.
		val swipeClipDrawable = ClipDrawable(swipeProgressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)

		val swipeLayerDrawable = LayerDrawable(arrayOf(swipeBackgroundDrawable, swipeClipDrawable))
		swipeLayerDrawable.setId(0, android.R.id.background)
		swipeLayerDrawable.setId(1, android.R.id.progress)
		swipeHintProgressBar.progressDrawable = swipeLayerDrawable
		// No thumb and disabled, so the hint only displays and cannot be dragged.
		swipeHintProgressBar.thumb = null

		// Bar height can only be set from Android 10 on; older versions keep the default height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			swipeHintProgressBar.maxHeight = dpToPx(4)
			swipeHintProgressBar.minHeight = dpToPx(4)
		}

		swipeHintProgressBar.isEnabled = false

		val progressParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)

		swipeHintContainer.addView(swipeHintTimeText, LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		))
		swipeHintContainer.addView(swipeHintProgressBar, progressParams)
	}

	/**
	 * Builds the volume hint with the same layered bar, wider and taller than the seek hint.
	 */
	private fun buildVolumeHint(context: Context) {
		volumeHintContainer.orientation = LinearLayout.VERTICAL
		volumeHintContainer.gravity = Gravity.CENTER

		volumeHintContainer.background = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = dpToPx(10).toFloat()
			setColor(Color.parseColor("#99000000"))
		}

		volumeHintContainer.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(20))
		volumeHintContainer.visibility = View.GONE

		volumeHintText.setTextColor(Color.WHITE)
		volumeHintText.textSize = 22f
		volumeHintText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
		volumeHintText.gravity = Gravity.CENTER
		volumeHintText.setPadding(0, 0, 0, dpToPx(12))

		volumeHintProgressBar.max = 1000

		val volumeBackgroundDrawable = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = dpToPx(3).toFloat()
			setColor(Color.parseColor("#4DFFFFFF"))
		}

		val volumeProgressDrawable = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = dpToPx(3).toFloat()
			setColor(Color.parseColor("#FF5000"))
		}

		val volumeClipDrawable = ClipDrawable(volumeProgressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)

		val volumeLayerDrawable = LayerDrawable(arrayOf(volumeBackgroundDrawable, volumeClipDrawable))
		volumeLayerDrawable.setId(0, android.R.id.background)
		volumeLayerDrawable.setId(1, android.R.id.progress)
		volumeHintProgressBar.progressDrawable = volumeLayerDrawable
		volumeHintProgressBar.thumb = null

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			volumeHintProgressBar.maxHeight = dpToPx(6)
			volumeHintProgressBar.minHeight = dpToPx(6)
		}

		volumeHintProgressBar.isEnabled = false

		val progressParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)

		volumeHintContainer.addView(volumeHintText, LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		))
		volumeHintContainer.addView(volumeHintProgressBar, progressParams)
	}

	/**
	 * Control bar: a row with play, current and total time, a weighted spacer, speed and
	 * fullscreen buttons, above a full-width seek bar, on a gradient that fades upward from black.
	 */
	private fun buildControls(context: Context) {
		controlsBar.orientation = LinearLayout.VERTICAL
		controlsBar.gravity = Gravity.BOTTOM

		controlsBar.background = GradientDrawable(
			GradientDrawable.Orientation.BOTTOM_TOP,
			intArrayOf(
				Color.parseColor("#FF000000"),
				Color.TRANSPARENT
			)
		)
		controlsBar.setPadding(0, dpToPx(8), 0, 0)

		val buttonBar = LinearLayout(context)
		buttonBar.orientation = LinearLayout.HORIZONTAL
		buttonBar.gravity = Gravity.CENTER_VERTICAL
		val buttonBarParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		buttonBarParams.bottomMargin = dpToPx(4)
		buttonBarParams.leftMargin = dpToPx(12)
		buttonBarParams.rightMargin = dpToPx(12)
		buttonBar.layoutParams = buttonBarParams

		val seekBarLayout = LinearLayout(context)
		seekBarLayout.orientation = LinearLayout.HORIZONTAL
		seekBarLayout.gravity = Gravity.CENTER_VERTICAL
		val seekBarLayoutParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		seekBarLayoutParams.leftMargin = dpToPx(12)
		seekBarLayoutParams.rightMargin = dpToPx(12)
		seekBarLayout.layoutParams = seekBarLayoutParams


		applyImageButtonIcon(playPauseButton, R.drawable.bofang)
		styleImageButton(playPauseButton)
		val playPauseParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24))
		// Same status-3 toggle as the double tap.
		playPauseButton.setOnClickListener {
			if (player.playerStatus == 3) {
				pause()
			} else {
				play()
			}
		}

		currentTimeView.text = "00:00"
		currentTimeView.setTextColor(Color.WHITE)
		currentTimeView.textSize = 13f
		currentTimeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
		currentTimeView.setPadding(dpToPx(12), 0, dpToPx(4), 0)
		currentTimeView.gravity = Gravity.CENTER
		currentTimeView.maxLines = 1
		currentTimeView.isSingleLine = true

		timeDivider.text = "/"
		timeDivider.setTextColor(Color.parseColor("#80FFFFFF"))
		timeDivider.textSize = 13f
		timeDivider.typeface = Typeface.MONOSPACE
		timeDivider.gravity = Gravity.CENTER
		timeDivider.setPadding(dpToPx(2), 0, dpToPx(4), 0)

		totalTimeView.text = "00:00"
		totalTimeView.setTextColor(Color.parseColor("#B3FFFFFF"))
		totalTimeView.textSize = 13f
		totalTimeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
		totalTimeView.setPadding(dpToPx(2), 0, 0, 0)
		totalTimeView.gravity = Gravity.CENTER
		totalTimeView.maxLines = 1
		totalTimeView.isSingleLine = true

		applyImageButtonIcon(fullscreenButton, R.drawable.quanping)
		styleImageButton(fullscreenButton)
		val fullscreenParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24))
		// Routes to the external callback or the built-in fullscreen depending on the mode.
		fullscreenButton.setOnClickListener {
			if (useExternalFullscreen) {
				requestExternalFullscreen(!externalFullscreenActive)
			} else {
				toggleFullscreen(context)
			}
		}

		styleActionButton(speedButton, "1.0x")
		val speedParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		speedParams.rightMargin = dpToPx(4)
		speedButton.setOnClickListener {
			showSpeedPopupMenu(context, speedButton)
		}

		// The seek bar works in thousandths of the duration; the layered drawable gives it a thin
		// track with a white fill.
		seekBar.max = 1000

		val seekBarBackgroundDrawable = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = dpToPx(2).toFloat()
			setColor(Color.parseColor("#4DFFFFFF"))
		}

		val progressDrawable = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = dpToPx(2).toFloat()
			setColor(Color.WHITE)
		}

		val clipDrawable = ClipDrawable(progressDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)

		val layerDrawable = LayerDrawable(arrayOf(seekBarBackgroundDrawable, clipDrawable))
		layerDrawable.setId(0, android.R.id.background)
		layerDrawable.setId(1, android.R.id.progress)
		seekBar.progressDrawable = layerDrawable

		seekBar.thumb.setTint(Color.WHITE)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			seekBar.maxHeight = dpToPx(2)
			seekBar.minHeight = dpToPx(2)
		}

		seekBar.setPadding(0, dpToPx(4), 0, dpToPx(2))
		seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			// During a drag only the time label follows the thumb: progress 250 on a 600000 ms
			// video shows 02:30.
			override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
				if (fromUser) {
					val duration = player.duration
					val target = if (duration > 0) duration * progress / 1000 else 0L
					currentTimeView.text = formatTime(target)
				}
			}

			override fun onStartTrackingTouch(seekBar: SeekBar) {
				isUserSeeking = true
				cancelAutoHideControls()
			}

			// Seeks on release: the loading text is scheduled after 500 ms and seekTo records the
			// pending target; nothing is sought while the duration is unknown.
			override fun onStopTrackingTouch(seekBar: SeekBar) {
				val duration = player.duration
				if (duration > 0) {
					val target = duration * seekBar.progress / 1000
					setStatus(loadingText, true, 500L)
					seekTo(target)
				}
				isUserSeeking = false
				scheduleAutoHideControls()
			}
		})
		val seekParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		// Zero-size view with weight 1 that pushes speed and fullscreen to the right end.
		val spacerParams = LinearLayout.LayoutParams(0, 0, 1f)
		val spacer = View(context)

		buttonBar.addView(playPauseButton, playPauseParams)
		buttonBar.addView(currentTimeView, LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		))
		buttonBar.addView(timeDivider, LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		))
		buttonBar.addView(totalTimeView, LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		))
		buttonBar.addView(spacer, spacerParams)
		buttonBar.addView(speedButton, speedParams)
		buttonBar.addView(fullscreenButton, fullscreenParams)

		seekBarLayout.addView(seekBar, seekParams)

		controlsBar.addView(buttonBar)
		controlsBar.addView(seekBarLayout)
	}

	/**
	 * Padding and corner radius here are raw pixels, not dp, and minimum sizes are zeroed so the
	 * button wraps its short label.
	 */
	private fun styleActionButton(button: Button, text: String) {
		button.text = text
		button.setTextColor(Color.WHITE)
		button.textSize = 13f
		button.minWidth = 0
		button.minimumWidth = 0
		button.minHeight = 0
		button.minimumHeight = 0
		button.setPadding(12, 8, 12, 8)
		button.background = GradientDrawable().apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = 6f
			setColor(Color.parseColor("#4D000000"))
			setStroke(1, Color.parseColor("#4DFFFFFF"))
		}
	}

	private fun styleImageButton(button: ImageButton) {
		button.setBackgroundColor(Color.TRANSPARENT)
		button.scaleType = ImageView.ScaleType.CENTER_INSIDE
		button.setPadding(0, 0, 0, 0)
		button.minimumWidth = 0
		button.minimumHeight = 0
		button.adjustViewBounds = true
	}

	/**
	 * Builds a focusable popup of fixed speeds, highlights the current one and shows it above the
	 * anchor. Picking a different speed updates the player, the label and onSpeedChange; auto-hide
	 * is paused while open and rescheduled on dismiss.
	 */
	private fun showSpeedPopupMenu(context: Context, anchorView: View) {
		val speeds = arrayOf("0.5x", "1.0x", "1.25x", "1.5x", "2.0x")
		val speedValues = arrayOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f)

		val menuContent = LinearLayout(context)
		menuContent.orientation = LinearLayout.VERTICAL
		menuContent.setBackgroundColor(Color.parseColor("#CC000000"))
		val popupWindow = PopupWindow(menuContent, 150, ViewGroup.LayoutParams.WRAP_CONTENT, true)

		popupWindow.isOutsideTouchable = true

		for (i in speeds.indices) {
			val item = TextView(context)
			item.text = speeds[i]
			// The highlight compares floats exactly, so a speed set through setSpeed that is not
			// in the list highlights nothing.
			item.setTextColor(if (currentSpeed == speedValues[i]) Color.parseColor("#FF5000") else Color.WHITE)
			item.textSize = 14f
			item.gravity = Gravity.CENTER
			item.setPadding(0, 20, 0, 20)

			item.setOnClickListener {
				val newSpeed = speedValues[i]
				if (newSpeed != currentSpeed) {
					currentSpeed = newSpeed
					player.setSpeed(currentSpeed)
					speedButton.text = "${currentSpeed}x"
					log("倍速切换为: ${currentSpeed}x")

					onSpeedChange?.invoke(currentSpeed.toString())
				}
				popupWindow.dismiss()
				scheduleAutoHideControls()
			}

			menuContent.addView(item)
		}

		cancelAutoHideControls()

		popupWindow.setOnDismissListener {
			scheduleAutoHideControls()
		}

		// Measured before showing so its height is known for the offset.
		menuContent.measure(
			View.MeasureSpec.UNSPECIFIED,
			View.MeasureSpec.UNSPECIFIED
		)

		// A negative y offset of menu height plus anchor height places the menu just above the
		// anchor instead of below it.
		popupWindow.showAsDropDown(anchorView, 0, -(menuContent.measuredHeight + anchorView.height))
	}

	/**
	 * Posted through the button, so the icon change always runs on the main thread whichever
	 * thread calls this.
	 */
	private fun updatePlayPauseButton(isPlaying: Boolean) {
		playPauseButton.post {
			if (isPlaying) {
				applyImageButtonIcon(playPauseButton, R.drawable.zanting)
			} else {
				applyImageButtonIcon(playPauseButton, R.drawable.bofang)
			}
		}
	}

	/**
	 * Starts a 1200 ms settle window from now for the given target and resets the retry count.
	 */
	private fun beginPendingSeek(targetMs: Long) {
		pendingSeekPositionMs = targetMs
		pendingSeekDeadlineMs = SystemClock.elapsedRealtime() + SEEK_SETTLE_WAIT_MS
		pendingSeekRetryCount = 0
	}

	private fun clearPendingSeek() {
		pendingSeekPositionMs = null
		pendingSeekDeadlineMs = 0
		pendingSeekRetryCount = 0
	}

	// Shows the seek target until the player reports a nearby position; retries the seek once if it does not settle in time.
	private fun resolveDisplayPosition(actualPosition: Long): Long {
		// Example: target 60000 and a report of 59000 are within 1500, so the pending seek clears.
		// A report of 10000 keeps 60000 on screen until 1200 ms pass; the seek is then reissued
		// once with a new window, and if it still has not settled after that, the real position is
		// shown.
		val pendingPosition = pendingSeekPositionMs ?: return actualPosition

		if (abs(actualPosition - pendingPosition) <= SEEK_SETTLE_TOLERANCE_MS) {
			clearPendingSeek()
			return actualPosition
		}

		val now = SystemClock.elapsedRealtime()
		if (now >= pendingSeekDeadlineMs) {
			if (pendingSeekRetryCount < MAX_SEEK_RETRY_COUNT) {
				pendingSeekRetryCount++
				pendingSeekDeadlineMs = now + SEEK_SETTLE_WAIT_MS
				invokePlayerSeek(pendingPosition)
				return pendingPosition
			}

			clearPendingSeek()
			return actualPosition
		}

		return pendingSeekPositionMs ?: actualPosition
	}

	/**
	 * Prefers the reflected seek with a mode constant; when no such overload or constant exists,
	 * or the call throws, it falls back to the plain seekTo.
	 */
	private fun invokePlayerSeek(positionMs: Long) {
		val method = resolveSeekWithModeMethod()
		val mode = accurateSeekMode

		if (method != null && mode != null) {
			try {
				method.invoke(player, positionMs, mode)
				return
			} catch (_: Throwable) {
			}
		}

		player.seekTo(positionMs)
	}

	// Looks up a seekTo(long, enum) overload by reflection and picks its accurate mode constant.
	private fun resolveSeekWithModeMethod(): Method? {
		// The result is cached after the first call, a null result included. The match is a public
		// seekTo(long, enum), and the constant is the first one whose uppercased name contains
		// ACCURATE; any reflection error leaves both fields null.
		if (seekMethodResolved) {
			return seekWithModeMethod
		}

		seekMethodResolved = true

		try {
			val method = player.javaClass.methods.firstOrNull { candidate ->
				candidate.name == "seekTo" &&
					candidate.parameterTypes.size == 2 &&
					candidate.parameterTypes[0] == java.lang.Long.TYPE &&
					candidate.parameterTypes[1].isEnum
			}

			seekWithModeMethod = method
			accurateSeekMode = method?.parameterTypes?.getOrNull(1)?.enumConstants?.firstOrNull {
				it.toString().uppercase().contains("ACCURATE")
			}
		} catch (_: Throwable) {
			seekWithModeMethod = null
			accurateSeekMode = null
		}

		return seekWithModeMethod
	}

	/**
	 * Computes a display position (pending seek target or real position), reports it to
	 * onProgressUpdate on the calling thread, and posts the label and bar changes. While the user
	 * drags or swipes, the current label and bar are left to the gesture; the total time always
	 * refreshes.
	 */
	private fun updateProgressUi(
		positionOverride: Long? = null,
		durationOverride: Long? = null
	) {
		val duration = durationOverride ?: player.duration
		val position = resolveDisplayPosition(positionOverride ?: player.currentPosition)

		onProgressUpdate?.invoke(position, duration)

		currentTimeView.post {
			totalTimeView.text = formatTime(duration)

			if (!isUserSeeking && !isSwipingToSeek) {
				currentTimeView.text = formatTime(position)
			}

			if (!isUserSeeking && !isSwipingToSeek && duration > 0) {
				// Example: 150000 of 600000 gives 250 on the 0..1000 bar.
				val progress = position * 1000 / duration
				seekBar.progress = progress.toInt()
			}
		}
	}

	/**
	 * Hours appear only when needed: 3725000 ms is 3725 s, giving 01:02:05, while 65000 gives
	 * 01:05. Zero or negative values show 00:00.
	 */
	private fun formatTime(valueMs: Long): String {
		if (valueMs <= 0L) {
			return "00:00"
		}

		val totalSeconds = valueMs / 1000
		val hours = totalSeconds / 3600
		val minutes = (totalSeconds % 3600) / 60
		val seconds = totalSeconds % 60

		return if (hours > 0) {
			String.format("%02d:%02d:%02d", hours, minutes, seconds)
		} else {
			String.format("%02d:%02d", minutes, seconds)
		}
	}

	/**
	 * Built-in fullscreen needs an Activity context and a playerHost with a parent, else nothing
	 * happens. playerHost moves from its parent into a black frame added over the decor view,
	 * system bars are hidden in sticky immersive mode with the old flags saved, and orientation
	 * locks to landscape only for a wider-than-tall video; an unknown size gets portrait.
	 */
	private fun toggleFullscreen(context: Context) {
		if (isFullscreen) {
			exitFullscreenIfNeeded()
			return
		}

		val activity = context as? Activity ?: return
		val originParent = playerHost.parent as? ViewGroup ?: return

		this.originParent = originParent
		originIndex = originParent.indexOfChild(playerHost)
		// The index is taken before removal so the host returns to the same slot.
		originParent.removeView(playerHost)
		playerHost.layoutParams = FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		)

		val decor = activity.window.decorView as ViewGroup
		val fullscreenContainer = FrameLayout(activity)
		fullscreenContainer.setBackgroundColor(Color.BLACK)
		fullscreenContainer.fitsSystemWindows = false
		fullscreenContainer.isClickable = true
		fullscreenContainer.isFocusable = true
		fullscreenContainer.addView(
			playerHost,
			FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
		)

		originalSystemUiVisibility = decor.systemUiVisibility
		decor.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			or View.SYSTEM_UI_FLAG_FULLSCREEN
			or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
		decor.addView(
			fullscreenContainer,
			FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
		)

		if (isLandscapeVideo()) {
			try {
				activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
			} catch (_: Exception) {
			}
		} else {
			try {
				activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
			} catch (_: Exception) {
			}
		}

		fullscreenContainerView = fullscreenContainer
		isFullscreen = true
		updateFullscreenButtonIcon()
		updateDanmakuLayerState()

		// Layout params are set again after the move has been laid out, and the surface is relaid
		// to match the new size.
		playerHost.post {
			playerHost.layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
			playerHost.requestLayout()
			surfaceView.layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
			surfaceView.requestLayout()
		}

		log("进入全屏")
		scheduleAutoHideControls()
	}

	/**
	 * Also called by release; does nothing while built-in fullscreen is off.
	 */
	private fun exitFullscreenIfNeeded() {
		if (!isFullscreen) {
			return
		}

		cancelAutoHideControls()
		restorePlayerHost()
	}

	private fun isLandscapeVideo(): Boolean {
		return videoWidth > 0 && videoHeight > 0 && videoWidth > videoHeight
	}

	/**
	 * Reverses toggleFullscreen: removes the frame from the decor, restores the saved system UI
	 * flags, and reinserts playerHost into its old parent, or into container when none was saved.
	 * An index beyond the parent's child count becomes an append. Orientation is unlocked, and the
	 * controls return to auto-hide in status 3 or stay shown otherwise.
	 */
	private fun restorePlayerHost() {
		val activity = container.context as? Activity
		val decor = activity?.window?.decorView as? ViewGroup
		val fullscreenContainer = fullscreenContainerView
		if (fullscreenContainer != null && decor != null) {
			decor.removeView(fullscreenContainer)
			decor.systemUiVisibility = originalSystemUiVisibility
		}

		(playerHost.parent as? ViewGroup)?.removeView(playerHost)
		playerHost.layoutParams = FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		)

		val targetParent = originParent ?: container
		val insertIndex = if (originIndex in 0..targetParent.childCount) {
			originIndex
		} else {
			targetParent.childCount
		}

		targetParent.addView(
			playerHost,
			insertIndex,
			FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)
		)

		originParent = null
		originIndex = -1
		fullscreenContainerView = null
		isFullscreen = false

		if (activity != null) {
			try {
				activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
			} catch (_: Exception) {
			}
		}

		updateFullscreenButtonIcon()
		updateDanmakuLayerState()
		log("退出全屏")

		if (player.playerStatus == 3) {
			scheduleAutoHideControls()
		} else {
			setControlsVisible(true)
		}
	}

	/**
	 * Ignored before the first frame, so the controls stay up while loading.
	 */
	private fun toggleControlsVisibility() {
		if (!renderingStarted) {
			return
		}

		val nextVisible = !controlsVisible
		setControlsVisible(nextVisible)

		if (nextVisible) {
			scheduleAutoHideControls()
		} else {
			cancelAutoHideControls()
		}
	}

	/**
	 * controlsVisible records the intent; the bar is shown only when showControlBar also allows
	 * it, and the view change is posted to the bar.
	 */
	private fun setControlsVisible(visible: Boolean) {
		controlsVisible = visible
		val finalVisible = visible && showControlBar
		controlsBar.post {
			controlsBar.alpha = if (finalVisible) 1f else 0f
			controlsBar.visibility = if (finalVisible) View.VISIBLE else View.GONE
		}
	}

	/**
	 * Any earlier timer is cancelled first, so at most one hide is pending; it is armed only while
	 * rendering in status 3 and not during a volume swipe.
	 */
	private fun scheduleAutoHideControls() {
		cancelAutoHideControls()

		if (renderingStarted && player.playerStatus == 3 && !isSwipingVolume) {
			uiHandler.postDelayed(hideControlsTask, 2500L)
		}
	}

	private fun cancelAutoHideControls() {
		uiHandler.removeCallbacks(hideControlsTask)
	}

	/**
	 * Danmaku shows only in built-in fullscreen or in active external fullscreen.
	 */
	private fun isDanmakuFullscreenActive(): Boolean {
		return isFullscreen || (useExternalFullscreen && externalFullscreenActive)
	}

	/**
	 * Leaving fullscreen removes all floating danmaku, but fingerprints are kept.
	 */
	private fun updateDanmakuLayerState() {
		val isActive = isDanmakuFullscreenActive()
		danmakuLayer.visibility = if (isActive) View.VISIBLE else View.GONE
		if (!isActive) {
			clearDanmakuViews()
		}
	}

	/**
	 * Animations are cancelled before the views are removed, and the lane cursor resets so the
	 * next item uses the top lane.
	 */
	private fun clearDanmakuViews() {
		for (index in danmakuLayer.childCount - 1 downTo 0) {
			danmakuLayer.getChildAt(index).animate().cancel()
		}
		danmakuLayer.removeAllViews()
		danmakuLaneCursor = 0
	}

	/**
	 * Accepts four shapes: a JSON array; plain text not starting with a brace, shown as one white
	 * item; an object holding a list under messages, items, list or danmaku, checked in that
	 * order; or a single message object. A parse error gives an invalid result that the caller
	 * ignores.
	 */
	private fun parseDanmakuPayload(payload: String): DanmakuPayloadResult {
		try {
			val trimmed = payload.trim()
			if (trimmed.startsWith("[")) {
				val array = JSONArray(trimmed)
				return DanmakuPayloadResult(
					items = parseDanmakuArray(array),
					isValid = true,
					isEmptySnapshot = array.length() == 0
				)
			}

			// Text whose first character is neither bracket nor brace is shown verbatim; its
			// fingerprint is the text itself, so the same text repeated is shown only once while
			// remembered.
			if (!trimmed.startsWith("{")) {
				return DanmakuPayloadResult(
					items = listOf(
						DanmakuItem(
							fingerprint = "text:$trimmed",
							name = "",
							text = trimmed,
							color = Color.WHITE,
							fontSizeSp = 15f,
							durationMs = null
						)
					),
					isValid = true
				)
			}

			val json = JSONObject(trimmed)
			val messages = json.optJSONArray("messages")
				?: json.optJSONArray("items")
				?: json.optJSONArray("list")
				?: json.optJSONArray("danmaku")
			if (messages != null) {
				return DanmakuPayloadResult(
					items = parseDanmakuArray(messages),
					isValid = true,
					isEmptySnapshot = messages.length() == 0
				)
			}

			// A single object with neither text nor name gives an empty item list, which the
			// caller ignores.
			return DanmakuPayloadResult(
				items = listOfNotNull(parseDanmakuObject(json)),
				isValid = true
			)
		} catch (t: Throwable) {
			log("弹幕 JSON 解析失败: ${t.message}")
			return DanmakuPayloadResult(
				items = emptyList(),
				isValid = false
			)
		}
	}

	/**
	 * Object entries go through parseDanmakuObject, non-blank strings become white 15 sp items,
	 * and other element types are skipped.
	 */
	private fun parseDanmakuArray(array: JSONArray): List<DanmakuItem> {
		val result = mutableListOf<DanmakuItem>()
		for (index in 0 until array.length()) {
			when (val item = array.opt(index)) {
				is JSONObject -> parseDanmakuObject(item)?.let { result.add(it) }
				is String -> if (item.isNotBlank()) {
					result.add(
						DanmakuItem(
							fingerprint = "text:$item",
							name = "",
							text = item,
							color = Color.WHITE,
							fontSizeSp = 15f,
							durationMs = null
						)
					)
				}
			}
		}
		return result
	}

	/**
	 * Each field is looked up under several alternative keys and the first non-blank value wins.
	 * The fingerprint prefers a stable id; otherwise it combines name, text and timestamp, so two
	 * identical messages without id or time collapse into one.
	 */
	private fun parseDanmakuObject(json: JSONObject): DanmakuItem? {
		val text = firstNonBlank(
			json,
			"text",
			"chatContent",
			"chat_content",
			"content",
			"message",
			"msg"
		)
		val name = firstNonBlank(
			json,
			"name",
			"senderNick",
			"sender_nick",
			"displayName",
			"nickname",
			"virtualUserName",
			"senderId",
			"userName",
			"username"
		)
		// A message needs text or a name; a name alone still shows as the name plus the separator.
		if (text.isBlank() && name.isBlank()) {
			return null
		}

		val stableId = firstNonBlank(
			json,
			"key",
			"messageClientId",
			"message_client_id",
			"chatId",
			"chat_id",
			"id",
			"messageId",
			"msgId"
		)
		val timestamp = firstNonBlank(json, "timestamp", "time", "createdAt", "createTime")
		val fingerprint = if (stableId.isNotBlank()) "id:$stableId" else "content:$name|$text|$timestamp"
		val color = parseDanmakuColor(firstNonBlank(json, "color", "textColor"))
		// A missing or non-numeric fontSize gives 15; results are kept within 12..28 sp.
		val fontSizeSp = json.optDouble("fontSize", 15.0).toFloat().coerceIn(12f, 28f)
		// Values up to 30 are treated as seconds, larger ones as milliseconds.
		val duration = when {
			// durationMs wins over duration when present, even if it is not positive, which leaves
			// the duration unset. Examples: 5 becomes 5000 ms; 1 becomes 1000 and is raised to
			// 3000; 40 counts as milliseconds and is raised to 3000; 20000 is capped at 15000.
			json.has("durationMs") -> json.optLong("durationMs", 0).takeIf { it > 0 }
			json.has("duration") -> json.optLong("duration", 0).takeIf { it > 0 }
			else -> null
		}?.let { raw ->
			if (raw <= 30) (raw * 1000).coerceIn(3000, 15000) else raw.coerceIn(3000, 15000)
		}

		return DanmakuItem(
			fingerprint = fingerprint,
			name = name,
			text = text,
			color = color,
			fontSizeSp = fontSizeSp,
			durationMs = duration
		)
	}

	/**
	 * org.json's optString turns numbers into text, so a numeric id 42 yields "42"; explicit nulls
	 * and whitespace-only values are skipped, and an empty result means no key matched.
	 */
	private fun firstNonBlank(json: JSONObject, vararg keys: String): String {
		for (key in keys) {
			if (!json.has(key) || json.isNull(key)) {
				continue
			}

			val value = json.optString(key, "").trim()
			if (value.isNotEmpty()) {
				return value
			}
		}
		return ""
	}

	/**
	 * Any value Color.parseColor rejects falls back to white instead of failing the item.
	 */
	private fun parseDanmakuColor(value: String): Int {
		if (value.isBlank()) {
			return Color.WHITE
		}

		return try {
			Color.parseColor(value)
		} catch (_: Throwable) {
			Color.WHITE
		}
	}

	/**
	 * Returns true only for a fingerprint not seen before. After adding, the oldest entries are
	 * evicted until 300 remain, keeping the set bounded.
	 */
	private fun rememberDanmakuFingerprint(fingerprint: String): Boolean {
		if (!seenDanmakuFingerprints.add(fingerprint)) {
			return false
		}

		while (seenDanmakuFingerprints.size > MAX_SEEN_DANMAKU) {
			val iterator = seenDanmakuFingerprints.iterator()
			if (!iterator.hasNext()) {
				break
			}
			iterator.next()
			iterator.remove()
		}

		return true
	}

	/**
	 * Adds one scrolling line: evicts the oldest views at the cap, picks a lane, adds the view
	 * invisibly so it can be measured, then on the next frame slides it linearly from past the
	 * right edge to fully off the left edge and removes it when the slide ends.
	 */
	private fun showDanmaku(item: DanmakuItem) {
		if (!isDanmakuFullscreenActive()) {
			return
		}

		while (danmakuLayer.childCount >= MAX_ACTIVE_DANMAKU) {
			val old = danmakuLayer.getChildAt(0)
			old.animate().cancel()
			danmakuLayer.removeView(old)
		}

		val dm = TextView(container.context)
		val content = if (item.name.isBlank()) {
			item.text
		} else {
			"${item.name}：${item.text}"
		}
		if (item.name.isBlank()) {
			dm.text = content
		} else {
			val spannable = SpannableString(content)
			// Colours the name and the separator character after it; the rest keeps the item
			// colour.
			spannable.setSpan(
				ForegroundColorSpan(Color.parseColor("#FFD54F")),
				0,
				item.name.length + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			)
			dm.text = spannable
		}
		dm.setTextColor(item.color)
		dm.textSize = item.fontSizeSp
		dm.gravity = Gravity.CENTER_VERTICAL
		dm.isSingleLine = true
		dm.includeFontPadding = false
		dm.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2))
		dm.isClickable = false
		dm.isFocusable = false
		dm.setShadowLayer(8f, 3f, 3f, Color.parseColor("#FF000000"))

		val laneHeight = dpToPx(28)
		val topPadding = dpToPx(20)
		// Lanes use 45% of the layer height, 28 dp each, with 1 to 3 lanes. Example: a 1000 px
		// layer at density 2 has 56 px lanes; 450 / 56 gives 8, capped to 3. A layer not yet laid
		// out still gets one lane.
		val laneCount = ((danmakuLayer.height * 0.45).toInt()
			.coerceAtLeast(laneHeight) / laneHeight)
			.coerceAtLeast(1)
			.coerceAtMost(3)
		// Items rotate through lanes: with three lanes, cursor values 0, 1, 2, 3 map to lanes 0,
		// 1, 2, 0.
		val lane = (danmakuLaneCursor++) % laneCount

		val params = FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		)
		params.topMargin = topPadding + lane * laneHeight
		dm.visibility = View.INVISIBLE
		danmakuLayer.addView(dm, params)
		danmakuLayer.visibility = View.VISIBLE

		dm.post {
			// The check repeats after posting, since fullscreen may have ended or the overlay been
			// cleared in between.
			if (!isDanmakuFullscreenActive() || dm.parent !== danmakuLayer) {
				danmakuLayer.removeView(dm)
				return@post
			}

			dm.visibility = View.VISIBLE

			// Speed is about 110 dp per second, kept within 5..12 s unless the item sets its own
			// duration. Example: start 1128 px, text width 200 px, density 2 gives 1328 px at 220
			// px/s, about 6036 ms.
			val startX = danmakuLayer.width.coerceAtLeast(playerHost.width) + dpToPx(24)
			val endX = -dm.measuredWidth
			val distance = startX - endX
			val duration = ((distance / (110f * container.resources.displayMetrics.density)) * 1000L)
				.toLong()
				.coerceIn(5000L, 12000L)

			dm.translationX = startX.toFloat()
			dm.animate()
				.translationX(endX.toFloat())
				.setDuration(item.durationMs ?: duration)
				.setInterpolator(LinearInterpolator())
				.withEndAction {
					if (dm.parent === danmakuLayer) {
						danmakuLayer.removeView(dm)
					}
				}
				.start()
		}
	}

	/**
	 * Drops a loading message that is still waiting for its delay.
	 */
	private fun cancelDelayedLoading() {
		loadingRunnable?.let { uiHandler.removeCallbacks(it) }
		loadingRunnable = null
	}

	/**
	 * Each call first cancels the previous delayed message. With a delay the message is queued and
	 * clearTransientStatus can cancel it before it appears; without one it is posted to the status
	 * view at once.
	 */
	private fun setStatus(message: String, showLoading: Boolean = true, delayMs: Long = 0L) {
		cancelDelayedLoading()
		val action = Runnable {
			statusView.post {
				statusView.text = message
				loadingIndicator.visibility = if (showLoading) View.VISIBLE else View.GONE
				if (!isLoadingVisible) {
					statusContainer.visibility = View.VISIBLE
					isLoadingVisible = true
				}
			}
		}
		if (delayMs > 0L) {
			loadingRunnable = action
			uiHandler.postDelayed(action, delayMs)
		} else {
			action.run()
		}
	}

	private fun clearCompletionState() {
		isPlaybackCompleted = false
		clearTransientStatus()
	}

	/**
	 * Hides the overlay and cancels any pending delayed message, so a loading phase shorter than
	 * 500 ms shows nothing.
	 */
	private fun clearTransientStatus() {
		cancelDelayedLoading()
		statusView.post {
			statusContainer.visibility = View.GONE
			isLoadingVisible = false
		}
	}

	private fun resumeProgressTracking() {
		uiHandler.removeCallbacks(progressTask)
		uiHandler.post(progressTask)
	}

	private fun log(message: String) {
		console.log("[axiang-aliplaye] $message")
	}

	/**
	 * Icons are always tinted white, whatever the drawable's own colours.
	 */
	private fun applyImageButtonIcon(button: ImageButton, resId: Int) {
		button.setImageResource(resId)
		button.setColorFilter(Color.WHITE)
	}

	/**
	 * Manual picture-in-picture: claims shared ownership, then on Android 8 and later enters with
	 * the video aspect ratio (16:9 before a size is known) and the container rectangle as hint,
	 * also turning on auto-enter on Android 12 and later. Controls and status are hidden once
	 * entry succeeds; a failure is only logged.
	 */
	fun enterPiPMode() {
		activePipFacade = WeakReference(this)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val activity = container.context as? Activity ?: return

			val aspectRatio = if (videoWidth > 0 && videoHeight > 0) {
				Rational(videoWidth, videoHeight)
			} else {
				Rational(16, 9)
			}

			val builder = PictureInPictureParams.Builder()
				.setAspectRatio(aspectRatio)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				builder.setAutoEnterEnabled(true)
			}

			val rect = Rect()
			container.getGlobalVisibleRect(rect)
			if (rect.width() > 0 && rect.height() > 0) {
				builder.setSourceRectHint(rect)
			}

			try {
				activity.enterPictureInPictureMode(builder.build())
				uiHandler.post {
					setControlsVisible(false)
					statusContainer.visibility = View.GONE
				}
			} catch (e: Exception) {
				log("进入画中画失败: ${e.message}, activity: ${activity.javaClass.name}")
			}
		} else {
			log("当前系统版本不支持画中画")
		}
	}

	/**
	 * One parsed colour goes to the container, playerHost and the player's video background; an
	 * unparsable string changes nothing.
	 */
	fun setBgColor(color: String) {
		try {
			val colorInt = Color.parseColor(color)
			container.setBackgroundColor(colorInt)
			playerHost.setBackgroundColor(colorInt)
			player.setVideoBackgroundColor(colorInt)
		} catch (e: Exception) {
			log("Invalid color format: $color")
		}
	}

	/**
	 * Reapplies the config only for an already loaded URL; otherwise the next load applies it with
	 * the new flag.
	 */
	fun setIsLive(isLive: Boolean) {
		isLiveMode = isLive
		if (currentUrl.isNotBlank()) {
			applyPlayerConfig(currentUrl)
		}
	}

	/**
	 * Truncates toward zero: 48 dp at density 2.75 gives 132 px.
	 */
	private fun dpToPx(value: Int): Int {
		return (value * container.resources.displayMetrics.density).toInt()
	}


	/**
	 * Moves playerHost into a black full-window frame on the decor view so the video alone fills
	 * the picture-in-picture window, saving its parent, index and layout params. With no Activity,
	 * or with playerHost already directly on the decor, it stays put; controls and status are
	 * hidden in every case.
	 */
	internal fun handleEnterPip() {
		val activity = container.context as? Activity
		val decor = activity?.window?.decorView as? ViewGroup
		val originParent = playerHost.parent as? ViewGroup

		if (decor != null && originParent != null && originParent != decor) {
			pipOriginParent = originParent
			pipOriginIndex = originParent.indexOfChild(playerHost)
			pipOriginLayoutParams = playerHost.layoutParams

			originParent.removeView(playerHost)
			playerHost.layoutParams = FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			)

			val pipContainer = FrameLayout(activity as Context)

			pipContainer.setBackgroundColor(Color.BLACK)
			pipContainer.addView(playerHost, FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			))

			decor.addView(pipContainer, FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			))
			pipFullscreenContainer = pipContainer
		}

		uiHandler.post {
			setControlsVisible(false)
			statusContainer.visibility = View.GONE
		}
	}

	/**
	 * Undoes handleEnterPip when a saved parent and frame exist, restoring the original index
	 * (append if out of range) and layout params. Afterwards the controls resume auto-hide in
	 * status 3 or stay shown otherwise.
	 */
	internal fun handleExitPip() {
		val activity = container.context as? Activity
		val decor = activity?.window?.decorView as? ViewGroup

		val pipContainer = pipFullscreenContainer
		val originParent = pipOriginParent

		if (decor != null && pipContainer != null && originParent != null) {
			decor.removeView(pipContainer)

			pipContainer.removeView(playerHost)

			val targetIndex = if (pipOriginIndex >= 0 && pipOriginIndex <= originParent.childCount) pipOriginIndex else originParent.childCount
			if (pipOriginLayoutParams != null) {
				playerHost.layoutParams = pipOriginLayoutParams
				originParent.addView(playerHost, targetIndex, pipOriginLayoutParams)
			} else {
				originParent.addView(playerHost, targetIndex)
			}

			pipOriginParent = null
			pipOriginIndex = -1
			pipOriginLayoutParams = null
			pipFullscreenContainer = null
		}

		uiHandler.post {
			if (player.playerStatus == 3) {
				scheduleAutoHideControls()
			} else {
				setControlsVisible(true)
			}
		}
	}
}
