/*
 * Wraps an AxiangAliplayeFacade in a uni-app UTS component so that page props, JS method calls and
 * player events pass between the page and the native player view. NVLoad builds the facade, pushes
 * every current prop value into it, routes its callbacks through safeEmit and returns its view.
 * NVLoaded then loads whichever URL was parked in mPendingUrl. Later prop writes arrive through
 * the componentSet* entry points, which store the field and dispatch to the matching $watch
 * handler registered in $init, and those handlers forward the value to the facade. The unload
 * hooks clear mIsAlive, detach the callbacks and stop or release the facade; facade calls go
 * through a null-safe reference, so calls made before load or after release do nothing.
 */
package uts.sdk.modules.axiangAliplaye

import android.widget.FrameLayout

import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.ui.component.WXComponentProp

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.Map
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.component.UTSComponent

/**
 * 阿里云播放器组件
 */

open class AxiangAliplayeComponent(
    instance: UniSDKInstance?,
    parent: AbsVContainer<*>?,
    componentData: AbsComponentData<*>?,
) : UTSComponent<FrameLayout>(instance, parent, componentData) {

    /**
     * Created in NVLoad and set back to null by NVUnloaded or unmounted. Every use goes through
     * ?., so JS methods and watchers called outside that window do nothing, and the getters fall
     * back to 0 or "false".
     */
    private var mNativePlayer: AxiangAliplayeFacade? = null
    /**
     * Becomes true on the first non-empty videoUrl seen by its watcher and is never reset, so that
     * watcher's first branch runs at most once. After that, a new value loads only when it differs
     * from the previous one.
     */
    private var mVideoUrlLoaded = false
    /**
     * Set once the initialPosition watcher has applied a value. Together with the old value, it
     * lets that watcher skip a dispatch that repeats the same number.
     */
    private var mInitialPositionSet = false
    // =====================
    // Props
    // =====================

    /**  播放地址 */
    open var videoUrl: String = ""

    /** 播放地址 */
    open var videourl: String = ""

    /** 是否自动播放 */
    open var autoplay: Boolean = true

    /** 控制播放 */
    open var control: String = ""

    /** 跳转秒数 */
    open var seekToSeconds: Number = -1

    /** 跳转秒数 */
    open var seektoseconds: Number = -1

    /** 是否显示播放按钮 */
    open var showPlayButton: Boolean = true

    /** 是否显示进度条 */
    open var showProgressBar: Boolean = true

    /** 是否显示进度文字 */
    open var showProgressText: Boolean = true

    /** 加载文字 */
    open var loadingText: String = "加载中..."

    /** 完成文字 */
    open var completeText: String = "视频播放完成"

    /** 错误文字 */
    open var errorText: String = "视频播放失败，请稍后重试"

    /** 是否显示倍速按钮 */
    open var showSpeedButton: Boolean = true

    /** 是否显示全屏按钮 */
    open var showFullscreenButton: Boolean = true

    /** 是否使用外部全屏 */
    open var useExternalFullscreen: Boolean = false

    /** 外部全屏是否激活 */
    open var externalFullscreenActive: Boolean = false

    /** 是否显示控制栏 */
    open var showControlBar: Boolean = true

    /** 是否启用双击 */
    open var enableDoubleTap: Boolean = true

    /** 是否启用滑动调节进度 */
    open var enableSwipe: Boolean = true

    /** 是否启用滑动调节音量 */
    open var enableVolumeSwipe: Boolean = true

    /** 是否循环播放 */
    open var loop: Boolean = false

    /** 指定播放位置，单位秒 */
    open var initialPosition: Number = 0

    /** 是否启用自动进入画中画 */
    open var enableAutoPiP: Boolean = false

    /** 是否直播 */
    open var isLive: Boolean = false

    /** 视图填充模式 */
    open var objectFit: String = "contain"

    /** 是否显示弹幕 */
    open var enableDanmu: Boolean = true

    /** 弹幕负载 */
    open var danmakuPayload: String = "[]"

    /** 背景色 */
    open var bgColor: String = "#000000"

    // =====================
    // 内部状态
    // =====================

    /** 上次跳转的秒数（防止重复触发） */
    private var mLastSeekToSeconds: Number = -1
    /** 待加载的 URL（播放器尚未就绪时暂存） */
    private var mPendingUrl: String = ""
    /** 组件是否存活（销毁后设为 false，不再发射事件） */
    private var mIsAlive: Boolean = true

    // =====================
    // 生命周期
    // =====================

    override fun NVLoad(): FrameLayout {
        // Set before any callback is wired so that events from the new facade are emitted; all
        // three unload hooks set it back to false.
        mIsAlive = true
        // `$androidContext` is forced non-null with !!, so NVLoad throws if it runs before the
        // host has supplied a context.
        val facade = AxiangAliplayeFacade(`$androidContext`!!)
        mNativePlayer = facade

        // 应用属性值
        facade.setPlayButtonVisible(showPlayButton)
        // Watch handlers that fire before this point find mNativePlayer null and drop their value,
        // so the current field of every prop is pushed into the facade here using the same setters
        // those handlers call.
        facade.setProgressBarVisible(showProgressBar)
        facade.setProgressTextVisible(showProgressText)
        facade.setLoadingText(loadingText)
        facade.setCompleteText(completeText)
        facade.setErrorText(errorText)
        facade.setSpeedButtonVisible(showSpeedButton)
        facade.setFullscreenButtonVisible(showFullscreenButton)
        facade.setUseExternalFullscreen(useExternalFullscreen)
        facade.setExternalFullscreenActive(externalFullscreenActive)
        facade.setControlBarVisible(showControlBar)
        facade.setEnableDoubleTap(enableDoubleTap)
        facade.setEnableSwipe(enableSwipe)
        facade.setEnableVolumeSwipe(enableVolumeSwipe)
        facade.setLoop(loop)
        facade.setEnableAutoPiP(enableAutoPiP)
        facade.setObjectFit(objectFit)
        facade.setEnableDanmu(enableDanmu)
        // An empty payload is skipped, matching the danmakuPayload watcher; the default is the
        // string "[]", which is sent.
        if (danmakuPayload != "") facade.setDanmakuPayload(danmakuPayload)
        facade.setBgColor(bgColor)
        facade.setIsLive(isLive)

        // 如果有初始 videoUrl 或 videourl，记录为待加载 URL（在 NVLoaded 中加载）
        val initUrl = getResolvedVideoUrl()
        // The URL is only parked here, not loaded; NVLoaded loads it after the view has been
        // returned. videoUrl wins over videourl, e.g. videoUrl "" with videourl "a.mp4" parks
        // "a.mp4".
        if (initUrl != "") {
            mPendingUrl = initUrl
        }

        // 设置回调，使用 safeEmit 保证组件销毁后不再发射事件
        facade.onPlaybackComplete = { safeEmit("playbackComplete") }
        // Each callback emits through safeEmit, so nothing reaches the page once mIsAlive is
        // false. These nine assignments are exactly the ones detachNativeCallbacks clears.
        facade.onErrorEvent = { safeEmit("error") }
        facade.onLoopingStart = { safeEmit("loopingStart") }
        facade.onSingleTapEvent = { safeEmit("singleTap") }
        facade.onDoubleTapEvent = { safeEmit("doubleTap") }
        // On the first frame the landscape state is sent as well. It is read through mNativePlayer
        // rather than the captured facade, so it falls back to "false" once the reference has been
        // cleared.
        facade.onFirstFrame = {
            safeEmit("firstFrame")
            val landscapeMap = Map<String, Any>()
            landscapeMap.set("value", mNativePlayer?.getIsLandscapeText() ?: "false")
            safeEmit("landscape-update", landscapeMap)
        }
        // Position and duration are sent as base-10 strings, e.g. 12500 becomes "12500". Every
        // progress tick also re-sends landscape-update, so the page receives the orientation text
        // at the progress rate.
        facade.onProgressUpdate = { position, duration ->
            val data = Map<String, Any>()
            data.set("position", position.toString(10))
            data.set("duration", duration.toString(10))
            safeEmit("progress-update", data)
            val landscapeMap = Map<String, Any>()
            landscapeMap.set("value", mNativePlayer?.getIsLandscapeText() ?: "false")
            safeEmit("landscape-update", landscapeMap)
        }
        // The rate from the facade is passed through unchanged under the key rate.
        facade.onSpeedChange = { speed ->
            val speedData = Map<String, Any>()
            speedData.set("rate", speed)
            safeEmit("speed-change", speedData)
        }
        // Reports a fullscreen request to the page with the entering flag from the facade and the
        // current landscape text, which is "false" if no player is held.
        facade.onExternalFullscreenRequest = { entering ->
            val fsData = Map<String, Any>()
            fsData.set("entering", entering)
            fsData.set("isLandscape", mNativePlayer?.getIsLandscapeText() ?: "false")
            safeEmit("fullscreen-request", fsData)
        }

        // 返回播放器视图
        return facade.getPlayerView()
    }

    /**
     * Runs after NVLoad has returned the view. It loads the URL parked by NVLoad, or by a watcher
     * that fired while no player existed, then clears mPendingUrl so that URL loads only once.
     */
    override fun NVLoaded() {
        // 加载待加载的视频地址
        if (mPendingUrl != "" && mNativePlayer != null) {
            // initialPosition is in seconds and is turned into a whole millisecond count before
            // loading, e.g. 2.5 gives 2500 and 1.2345 gives 1234 after toLong truncates. Zero or
            // negative values send nothing.
            if (initialPosition > 0) {
                mNativePlayer?.setInitialPosition((initialPosition * 1000).toLong())
            }
            // The autoplay prop decides whether playback starts on this load.
            mNativePlayer?.load(mPendingUrl, autoplay)
            mPendingUrl = ""
        }
    }

    /**
     * Left empty, so layout passes need no action from this component.
     */
    override fun NVLayouted() {
        // 布局完成后可在此进行尺寸相关调整
    }

    /**
     * 销毁前先 detach 回调并停止播放。
     */
    override fun NVBeforeUnload() {
        // All three teardown hooks use the same order: stop emitting, clear the callbacks, then
        // act on the player. This hook only stops playback and keeps the facade for NVUnloaded or
        // unmounted to release.
        mIsAlive = false
        detachNativeCallbacks()
        mNativePlayer?.stop()
    }

    override fun NVUnloaded() {
        mIsAlive = false
        detachNativeCallbacks()
        // Release is followed by nulling the reference, so later JS calls and the unmounted hook
        // see no player.
        mNativePlayer?.release()
        mNativePlayer = null
    }

    override fun unmounted() {
        // Repeats the NVUnloaded steps. If NVUnloaded has already run, detachNativeCallbacks
        // returns early and the release branch is skipped because the reference is null.
        mIsAlive = false
        detachNativeCallbacks()
        if (mNativePlayer != null) {
            mNativePlayer?.release()
            mNativePlayer = null
        }
    }

    // =====================
    // 内部工具
    // =====================

    /**
     * 安全发射事件：如果组件已被销毁则跳过。
     */
    open fun safeEmit(eventName: String, payload: Any? = null) {
        // Once any unload hook has cleared mIsAlive, every event is dropped here.
        if (!mIsAlive) return
        // A null payload selects the one-argument $emit, so events such as firstFrame and error
        // carry no data.
        if (payload != null) {
            `$emit`(eventName, payload)
        } else {
            `$emit`(eventName)
        }
    }

    /**
     * 清除所有 native 回调，防止组件销毁后 native 事件继续触发 emit。
     */
    open fun detachNativeCallbacks() {
        // Returns early when no player is held, which turns repeated calls from the teardown hooks
        // into no-ops after release.
        val player = mNativePlayer ?: return
        player.onPlaybackComplete = null
        player.onErrorEvent = null
        player.onLoopingStart = null
        player.onSingleTapEvent = null
        player.onDoubleTapEvent = null
        player.onFirstFrame = null
        player.onProgressUpdate = null
        player.onSpeedChange = null
        player.onExternalFullscreenRequest = null
    }

    // =====================
    // 方法
    // =====================

    /** 切换视频 */
    @JSMethod(uiThread = false)
    open fun switchVideo(url: String) {
        // Loads at once with the current autoplay prop. Unlike loadSource and the URL watchers, it
        // does not apply initialPosition or change the live flag, and with no player the URL is
        // dropped, not parked.
        if (mNativePlayer != null) {
            mNativePlayer?.load(url, autoplay)
        }
    }

    /**
     * 加载音视频地址
     * @param url 音视频 URL
     * @param autoplay 是否自动播放
     * @param isLiveArg 是否直播（1=直播，其他值=点播，不传/-1时沿用 isLive 属性值）
     */
    @JSMethod(uiThread = false)
    open fun loadSource(url: String, autoplay: Boolean, isLiveArg: Number = -1) {
        if (mNativePlayer != null) {
            // The -1 default keeps the isLive prop; any other value means live only when it equals
            // 1. For example, 1 gives true, 0 or 2 give false, and -1 gives this.isLive. The
            // autoplay parameter shadows the prop of the same name.
            val liveFlag = if (!isLiveArg.numberEquals(-1)) isLiveArg.numberEquals(1) else this.isLive
            mNativePlayer?.setIsLive(liveFlag)
            // The live flag and the initialPosition prop are both pushed before load is called,
            // using the same seconds-to-milliseconds step as NVLoaded.
            if (initialPosition > 0) {
                mNativePlayer?.setInitialPosition((initialPosition * 1000).toLong())
            }
            mNativePlayer?.load(url, autoplay)
        }
    }

    /** 播放 */
    @JSMethod(uiThread = false)
    open fun play() {
        mNativePlayer?.play()
    }

    /** 暂停 */
    @JSMethod(uiThread = false)
    open fun pause() {
        mNativePlayer?.pause()
    }

    /** 播放/暂停 */
    @JSMethod(uiThread = false)
    open fun togglePlayPause() {
        mNativePlayer?.togglePlayPause()
    }

    /** 进入全屏 */
    @JSMethod(uiThread = false)
    open fun enterFullScreen() {
        mNativePlayer?.enterFullScreen()
    }

    /** 退出全屏 */
    @JSMethod(uiThread = false)
    open fun exitFullScreen() {
        mNativePlayer?.exitFullScreen()
    }

    // =====================
    // 模块内部 API — 播放控制
    // =====================

    /** 播放视频（play 别名） */
    @JSMethod(uiThread = false)
    open fun playVideo() {
        // These aliases call the open play and pause methods, so a subclass that overrides those
        // also changes the aliases.
        play()
    }

    /** 暂停视频（pause 别名） */
    @JSMethod(uiThread = false)
    open fun pauseVideo() {
        pause()
    }

    /** 停止视频播放 */
    @JSMethod(uiThread = false)
    open fun stopVideo() {
        mNativePlayer?.stop()
    }

    /** 跳转到指定位置（秒） */
    @JSMethod(uiThread = false)
    open fun seekTo(seconds: Number) {
        // Seconds are scaled to milliseconds and truncated, e.g. 3.75 becomes 3750. This path
        // leaves mLastSeekToSeconds untouched, so the duplicate check in the seek watchers
        // compares only against values set through props.
        mNativePlayer?.seekTo((seconds * 1000).toLong())
    }

    /** 跳转到指定位置（别名，秒） */
    @JSMethod(uiThread = false)
    open fun seekVideo(positionSeconds: Number) {
        seekTo(positionSeconds)
    }

    /**
     * 返回解析后的视频地址，优先返回 videoUrl，如果为空则返回 videourl
     */
    open fun getResolvedVideoUrl(): String {
        // An empty videoUrl falls back to videourl, which may itself be empty; NVLoad treats an
        // empty result as no URL.
        return if (videoUrl != "") videoUrl else videourl
    }

    // =====================
    // 模块内部 API — 状态查询
    // =====================

    /** 获取当前播放位置 */
    @JSMethod(uiThread = false)
    open fun getCurrentPosition(): Number {
        // Returns 0 when no player is held, so a caller cannot tell an unloaded player from
        // position 0.
        return mNativePlayer?.getCurrentPosition() ?: 0
    }

    /** 获取视频总时长 */
    @JSMethod(uiThread = false)
    open fun getDuration(): Number {
        // Returns 0 when no player is held, the same fallback as getCurrentPosition.
        return mNativePlayer?.getDuration() ?: 0
    }

    /** 获取当前是否为横屏模式 */
    @JSMethod(uiThread = false)
    open fun isLandscape(): String {
        // The landscape state is returned as text, "false" when no player is held;
        // getIsLandscapeText below returns the same value.
        return mNativePlayer?.getIsLandscapeText() ?: "false"
    }

    /** 获取当前是否为横屏模式（与 isLandscape 相同，保留兼容性） */
    @JSMethod(uiThread = false)
    open fun getIsLandscapeText(): String {
        return mNativePlayer?.getIsLandscapeText() ?: "false"
    }

    // =====================
    // 模块内部 API — 配置
    // =====================

    /**
     * 设置起始播放位置（秒）
     */
    @JSMethod(uiThread = false)
    open fun setStartPosition(positionSeconds: Number) {
        // Does not change the initialPosition prop. Loads that run after this call therefore
        // reapply that prop's value when it is above zero.
        mNativePlayer?.setInitialPosition((positionSeconds * 1000).toLong())
    }

    /** 设置播放速度 */
    @JSMethod(uiThread = false)
    open fun setSpeed(speed: Number) {
        // The Number is narrowed to Float for the facade.
        mNativePlayer?.setSpeed(speed.toFloat())
    }

    /** 推送弹幕 */
    @JSMethod(uiThread = false)
    open fun pushDanmaku(payload: String) {
        // Unlike the danmakuPayload prop path, the payload is passed on even when it is empty.
        mNativePlayer?.setDanmakuPayload(payload)
    }

    /** 进入画中画模式 */
    @JSMethod(uiThread = false)
    open fun enterPiPMode() {
        mNativePlayer?.enterPiPMode()
    }

    // =====================
    // 属性变化监听（收到新值时主动执行对应操作）
    // =====================

    override fun `$init`() {
        // videoUrl 变化 → 加载新视频
        `$watch`("videoUrl", { newUrl: String, oldUrl: String ->
            if (newUrl != "" && !mVideoUrlLoaded) {
                // 初始化时首次设置 videoUrl，直接加载并标记
                mVideoUrlLoaded = true
                // On the first non-empty videoUrl, the URL loads now if the facade exists;
                // otherwise it is parked in mPendingUrl for NVLoaded. This branch ignores oldUrl,
                // so the first value loads even when it equals the old one.
                if (mNativePlayer != null) {
                    if (initialPosition > 0) {
                        mNativePlayer?.setInitialPosition((initialPosition * 1000).toLong())
                    }
                    mNativePlayer?.load(newUrl, autoplay)
                } else {
                    mPendingUrl = newUrl
                }
            } else if (newUrl != "" && newUrl != oldUrl) {
                // 后续 videoUrl 变化 → 加载新视频
                if (mNativePlayer != null) {
                    // A later videoUrl value loads only when it differs from the previous one and
                    // a player exists. With no player, it is not parked.
                    if (initialPosition > 0) {
                        mNativePlayer?.setInitialPosition((initialPosition * 1000).toLong())
                    }
                    mNativePlayer?.load(newUrl, autoplay)
                }
            }
        })

        // videourl 变化 → 加载新视频（当 videoUrl 为空时生效）
        `$watch`("videourl", { newUrl: String, oldUrl: String ->
            if (newUrl != "" && newUrl != oldUrl && videoUrl == "") {
                // videourl acts only while videoUrl is empty, keeping the precedence of
                // getResolvedVideoUrl. For example, with videoUrl "a" set, changing videourl to
                // "b" does nothing.
                if (mNativePlayer != null) {
                    if (initialPosition > 0) {
                        mNativePlayer?.setInitialPosition((initialPosition * 1000).toLong())
                    }
                    mNativePlayer?.load(newUrl, autoplay)
                } else {
                    mPendingUrl = newUrl
                }
            }
        })

        // control 变化 → 执行 play / pause / stop
        `$watch`("control", { action: String ->
            when (action) {
                "play" -> mNativePlayer?.play()
                "pause" -> mNativePlayer?.pause()
                "stop" -> mNativePlayer?.stop()
                else -> {}
            }
        })

        // autoplay 变化 → 立即播放或暂停
        `$watch`("autoplay", { value: Boolean ->
            if (value) {
                // A change to autoplay acts on current playback right away, not only on the next
                // load: true plays and false pauses.
                mNativePlayer?.play()
            } else {
                mNativePlayer?.pause()
            }
        })

        // seekToSeconds 变化 → 跳转到指定秒数
        `$watch`("seekToSeconds", { seconds: Number ->
            if (seconds >= 0 && !seconds.numberEquals(mLastSeekToSeconds)) {
                // mLastSeekToSeconds is shared by both seek props, so a value one of them has just
                // used is skipped when the other repeats it. Negative values, including the -1
                // default, never seek. For example, 30 seeks to 30000, a second 30 is skipped, and
                // 45 seeks again.
                mLastSeekToSeconds = seconds
                mNativePlayer?.seekTo((seconds * 1000).toLong())
            }
        })

        // seektoseconds 变化 → 跳转到指定秒数（别名）
        `$watch`("seektoseconds", { seconds: Number ->
            if (seconds >= 0 && !seconds.numberEquals(mLastSeekToSeconds)) {
                // Alias of seekToSeconds, with the same check against the shared last value.
                mLastSeekToSeconds = seconds
                mNativePlayer?.seekTo((seconds * 1000).toLong())
            }
        })

        // showPlayButton 变化 → 显示/隐藏播放按钮
        `$watch`("showPlayButton", { value: Boolean ->
            mNativePlayer?.setPlayButtonVisible(value)
        })

        // showProgressBar 变化 → 显示/隐藏进度条
        `$watch`("showProgressBar", { value: Boolean ->
            mNativePlayer?.setProgressBarVisible(value)
        })

        // showProgressText 变化 → 显示/隐藏进度文字
        `$watch`("showProgressText", { value: Boolean ->
            mNativePlayer?.setProgressTextVisible(value)
        })

        // loadingText 变化 → 更新加载文字
        `$watch`("loadingText", { value: String ->
            mNativePlayer?.setLoadingText(value)
        })

        // completeText 变化 → 更新完成文字
        `$watch`("completeText", { value: String ->
            mNativePlayer?.setCompleteText(value)
        })

        // errorText 变化 → 更新错误文字
        `$watch`("errorText", { value: String ->
            mNativePlayer?.setErrorText(value)
        })

        // showSpeedButton 变化 → 显示/隐藏倍速按钮
        `$watch`("showSpeedButton", { value: Boolean ->
            mNativePlayer?.setSpeedButtonVisible(value)
        })

        // showFullscreenButton 变化 → 显示/隐藏全屏按钮
        `$watch`("showFullscreenButton", { value: Boolean ->
            mNativePlayer?.setFullscreenButtonVisible(value)
        })

        // useExternalFullscreen 变化 → 是否使用外部全屏
        `$watch`("useExternalFullscreen", { value: Boolean ->
            mNativePlayer?.setUseExternalFullscreen(value)
        })

        // externalFullscreenActive 变化 → 外部全屏是否激活
        `$watch`("externalFullscreenActive", { value: Boolean ->
            mNativePlayer?.setExternalFullscreenActive(value)
        })

        // showControlBar 变化 → 显示/隐藏控制栏
        `$watch`("showControlBar", { value: Boolean ->
            mNativePlayer?.setControlBarVisible(value)
        })

        // enableDoubleTap 变化 → 是否启用双击
        `$watch`("enableDoubleTap", { value: Boolean ->
            mNativePlayer?.setEnableDoubleTap(value)
        })

        // enableSwipe 变化 → 是否启用滑动调节进度
        `$watch`("enableSwipe", { value: Boolean ->
            mNativePlayer?.setEnableSwipe(value)
        })

        // enableVolumeSwipe 变化 → 是否启用滑动调节音量
        `$watch`("enableVolumeSwipe", { value: Boolean ->
            mNativePlayer?.setEnableVolumeSwipe(value)
        })

        // loop 变化 → 是否循环播放
        `$watch`("loop", { value: Boolean ->
            mNativePlayer?.setLoop(value)
        })

        // initialPosition 变化 → 指定播放位置（值大于 0 时生效）
        `$watch`("initialPosition", { newValue: Number, oldValue: Number ->
            if (newValue > 0 && mNativePlayer != null && !(mInitialPositionSet && newValue.numberEquals(oldValue))) {
                // Applied when the value is above 0 and a player exists, skipping only a repeat of
                // the old value after one has been applied. For example, 5 applies, 5 again with
                // old value 5 is skipped, and 8 applies. Values set before NVLoad reach the player
                // through NVLoaded and the load paths instead.
                mInitialPositionSet = true
                mNativePlayer?.setInitialPosition((newValue * 1000).toLong())
            }
        })

        // enableAutoPiP 变化 → 是否启用自动进入画中画
        `$watch`("enableAutoPiP", { value: Boolean ->
            mNativePlayer?.setEnableAutoPiP(value)
        })

        // objectFit 变化 → 视图填充模式切换
        `$watch`("objectFit", { value: String ->
            mNativePlayer?.setObjectFit(value)
        })

        // enableDanmu 变化 → 是否显示弹幕
        `$watch`("enableDanmu", { value: Boolean ->
            mNativePlayer?.setEnableDanmu(value)
        })

        // danmakuPayload 变化 → 更新弹幕负载
        `$watch`("danmakuPayload", { value: String ->
            if (value != "") mNativePlayer?.setDanmakuPayload(value)
        })

        // bgColor 变化 → 更新背景色
        `$watch`("bgColor", { value: String ->
            mNativePlayer?.setBgColor(value)
        })

        // isLive 变化 → 切换直播/点播模式
        `$watch`("isLive", { value: Boolean ->
            mNativePlayer?.setIsLive(value)
        })
    }

    // =====================
    // 属性设置入口（写入属性并分发给对应监听）
    // =====================

    @WXComponentProp(name = "videoUrl")
    open fun componentSetVideoUrl(value: String) {
        // Each setter assigns the field before dispatching, so watchers that read other props,
        // such as the videourl watcher checking videoUrl, see the updated values.
        this.videoUrl = value
        `$componentWatchDispatch`("videoUrl", value)
    }

    @WXComponentProp(name = "videourl")
    open fun componentSetVideourl(value: String) {
        this.videourl = value
        `$componentWatchDispatch`("videourl", value)
    }

    /**
     * The stored value is used by later loads, and its watcher also plays or pauses immediately.
     */
    @WXComponentProp(name = "autoplay")
    open fun componentSetAutoplay(value: Boolean) {
        this.autoplay = value
        `$componentWatchDispatch`("autoplay", value)
    }

    /**
     * Only "play", "pause" and "stop" reach the player; other strings are stored and ignored by
     * the watcher.
     */
    @WXComponentProp(name = "control")
    open fun componentSetControl(value: String) {
        this.control = value
        `$componentWatchDispatch`("control", value)
    }

    /**
     * Negative values are stored, but the watcher ignores them.
     */
    @WXComponentProp(name = "seekToSeconds")
    open fun componentSetSeekToSeconds(value: Number) {
        this.seekToSeconds = value
        `$componentWatchDispatch`("seekToSeconds", value)
    }

    @WXComponentProp(name = "seektoseconds")
    open fun componentSetSeektoseconds(value: Number) {
        this.seektoseconds = value
        `$componentWatchDispatch`("seektoseconds", value)
    }

    @WXComponentProp(name = "showPlayButton")
    open fun componentSetShowPlayButton(value: Boolean) {
        this.showPlayButton = value
        `$componentWatchDispatch`("showPlayButton", value)
    }

    @WXComponentProp(name = "showProgressBar")
    open fun componentSetShowProgressBar(value: Boolean) {
        this.showProgressBar = value
        `$componentWatchDispatch`("showProgressBar", value)
    }

    @WXComponentProp(name = "showProgressText")
    open fun componentSetShowProgressText(value: Boolean) {
        this.showProgressText = value
        `$componentWatchDispatch`("showProgressText", value)
    }

    @WXComponentProp(name = "loadingText")
    open fun componentSetLoadingText(value: String) {
        this.loadingText = value
        `$componentWatchDispatch`("loadingText", value)
    }

    @WXComponentProp(name = "completeText")
    open fun componentSetCompleteText(value: String) {
        this.completeText = value
        `$componentWatchDispatch`("completeText", value)
    }

    @WXComponentProp(name = "errorText")
    open fun componentSetErrorText(value: String) {
        this.errorText = value
        `$componentWatchDispatch`("errorText", value)
    }

    @WXComponentProp(name = "showSpeedButton")
    open fun componentSetShowSpeedButton(value: Boolean) {
        this.showSpeedButton = value
        `$componentWatchDispatch`("showSpeedButton", value)
    }

    @WXComponentProp(name = "showFullscreenButton")
    open fun componentSetShowFullscreenButton(value: Boolean) {
        this.showFullscreenButton = value
        `$componentWatchDispatch`("showFullscreenButton", value)
    }

    @WXComponentProp(name = "useExternalFullscreen")
    open fun componentSetUseExternalFullscreen(value: Boolean) {
        this.useExternalFullscreen = value
        `$componentWatchDispatch`("useExternalFullscreen", value)
    }

    @WXComponentProp(name = "externalFullscreenActive")
    open fun componentSetExternalFullscreenActive(value: Boolean) {
        this.externalFullscreenActive = value
        `$componentWatchDispatch`("externalFullscreenActive", value)
    }

    @WXComponentProp(name = "showControlBar")
    open fun componentSetShowControlBar(value: Boolean) {
        this.showControlBar = value
        `$componentWatchDispatch`("showControlBar", value)
    }

    @WXComponentProp(name = "enableDoubleTap")
    open fun componentSetEnableDoubleTap(value: Boolean) {
        this.enableDoubleTap = value
        `$componentWatchDispatch`("enableDoubleTap", value)
    }

    @WXComponentProp(name = "enableSwipe")
    open fun componentSetEnableSwipe(value: Boolean) {
        this.enableSwipe = value
        `$componentWatchDispatch`("enableSwipe", value)
    }

    @WXComponentProp(name = "enableVolumeSwipe")
    open fun componentSetEnableVolumeSwipe(value: Boolean) {
        this.enableVolumeSwipe = value
        `$componentWatchDispatch`("enableVolumeSwipe", value)
    }

    @WXComponentProp(name = "loop")
    open fun componentSetLoop(value: Boolean) {
        this.loop = value
        `$componentWatchDispatch`("loop", value)
    }

    /**
     * Stored even when no player exists, so NVLoaded and the load paths can read it later.
     */
    @WXComponentProp(name = "initialPosition")
    open fun componentSetInitialPosition(value: Number) {
        this.initialPosition = value
        `$componentWatchDispatch`("initialPosition", value)
    }

    @WXComponentProp(name = "enableAutoPiP")
    open fun componentSetEnableAutoPiP(value: Boolean) {
        this.enableAutoPiP = value
        `$componentWatchDispatch`("enableAutoPiP", value)
    }

    /**
     * Stored so that loadSource called with isLiveArg -1 falls back to it.
     */
    @WXComponentProp(name = "isLive")
    open fun componentSetIsLive(value: Boolean) {
        this.isLive = value
        `$componentWatchDispatch`("isLive", value)
    }

    @WXComponentProp(name = "objectFit")
    open fun componentSetObjectFit(value: String) {
        this.objectFit = value
        `$componentWatchDispatch`("objectFit", value)
    }

    @WXComponentProp(name = "enableDanmu")
    open fun componentSetEnableDanmu(value: Boolean) {
        this.enableDanmu = value
        `$componentWatchDispatch`("enableDanmu", value)
    }

    /**
     * An empty string is stored, but both the watcher and NVLoad skip sending it.
     */
    @WXComponentProp(name = "danmakuPayload")
    open fun componentSetDanmakuPayload(value: String) {
        this.danmakuPayload = value
        `$componentWatchDispatch`("danmakuPayload", value)
    }

    @WXComponentProp(name = "bgColor")
    open fun componentSetBgColor(value: String) {
        this.bgColor = value
        `$componentWatchDispatch`("bgColor", value)
    }
}
