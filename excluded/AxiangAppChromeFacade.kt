/*
 * Forwards page-level system-bar and layout ("chrome") requests for home, video, light, immersive
 * and fullscreen pages to AppChromeHelper, each carrying a possibly-null Context. Restore,
 * fullscreen, inset and watcher entry points first resolve an Activity, and most return silently
 * with no log when none is found. They try the Context's own wrapper chain first, then a
 * reflective scan of the process's activity records. The cancel entry points and
 * setFullscreenTitle ignore the Context and forward at once, so they work even when no Activity
 * can be resolved.
 */
package uts.sdk.modules.axiangAliplaye

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import kotlin.jvm.JvmStatic

object AxiangAppChromeFacade {
    private const val TAG = "AxiangAppChrome"

    /** 首页：恢复宿主 APP chrome */
    @JvmStatic
    fun restoreHostAppChrome(context: Context?) {
        // Resolution order: the Context's Activity wins, and the reflective lookup runs only when
        // the Context is null or not backed by an Activity. If both fail, the call does nothing
        // and logs nothing.
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        AppChromeHelper.restoreForHome(activity)
        Log.i(TAG, "restoreHostAppChrome")
    }

    /** 视频页：恢复插件页 chrome */
    @JvmStatic
    fun restoreVideoAppChrome(context: Context?, darkIcons: Boolean) {
        // Unlike the other restores, a missing Activity does not simply return here; it still
        // cancels any pending home restore through AppChromeHelper.
        val activity = findActivity(context) ?: findResumedActivity()
        if (activity != null) {
            AppChromeHelper.restoreForVideoPage(activity, darkIcons)
            Log.i(TAG, "restoreVideoAppChrome")
        } else {
            AppChromeHelper.cancelPendingHomeRestore()
        }
    }

    /** 取消待执行的首页 chrome 恢复 */
    @JvmStatic
    fun cancelPendingHomeRestore(context: Context?) {
        // The context argument is unused; cancellation is forwarded without looking up an
        // Activity.
        AppChromeHelper.cancelPendingHomeRestore()
    }

    /** 取消待执行的播放页 chrome 恢复 */
    @JvmStatic
    fun cancelPendingVideoRestore(context: Context?) {
        AppChromeHelper.cancelPendingVideoRestore()
    }

    /** 取消待执行的视频页 chrome 恢复 */
    @JvmStatic
    fun cancelPendingVideoPageRestore(context: Context?) {
        AppChromeHelper.cancelPendingVideoPageRestore()
    }

    /** 恢复浅色沉浸式 chrome */
    @JvmStatic
    fun restoreImmersiveLightAppChrome(context: Context?) {
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        AppChromeHelper.restoreForImmersiveLightPage(activity)
        Log.i(TAG, "restoreImmersiveLightAppChrome")
    }

    /** 其它宿主首页：恢复宿主 chrome */
    @JvmStatic
    fun restoreOtherHomePageChrome(context: Context?) {
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        AppChromeHelper.restoreForOtherHomePage(activity)
        Log.i(TAG, "restoreOtherHomePageChrome")
    }

    /**
     * Like the other cancel methods, this ignores the context and forwards directly.
     */
    @JvmStatic
    fun cancelPendingOtherHomeRestore(context: Context?) {
        AppChromeHelper.cancelPendingOtherHomeRestore()
    }

    /** 浅色页面：恢复 chrome */
    @JvmStatic
    fun restoreLightPageChrome(context: Context?) {
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        AppChromeHelper.restoreForLightPage(activity)
        Log.i(TAG, "restoreLightPageChrome")
    }

    @JvmStatic
    fun cancelPendingLightPageRestore(context: Context?) {
        AppChromeHelper.cancelPendingLightPageRestore()
    }

    @JvmStatic
    fun cancelPendingImmersiveLightRestore(context: Context?) {
        AppChromeHelper.cancelPendingImmersiveLightRestore()
    }

    @JvmStatic
    fun setFullscreenTitle(title: String?) {
        AppChromeHelper.setFullscreenTitle(title)
    }

    /** 原生插件进入沉浸式全屏 */
    @JvmStatic
    fun enterNativeVideoFullscreen(context: Context?) {
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        AppChromeHelper.enterImmersiveFullscreen(activity)
        Log.i(TAG, "enterNativeVideoFullscreen")
    }

    /** 将全屏播放器的单击转交给 AppChromeHelper */
    @JvmStatic
    fun notifyFullscreenSingleTap(context: Context?) {
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        // The cast only widens the resolved Activity so it is passed to the helper as a plain
        // Context.
        AppChromeHelper.onFullscreenPlayerSingleTap(activity as Context)
    }

    /** 原生插件退出沉浸式全屏 */
    @JvmStatic
    fun exitNativeVideoFullscreen(context: Context?) {
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        AppChromeHelper.exitImmersiveFullscreen(activity)
        Log.i(TAG, "exitNativeVideoFullscreen")
    }

    /** 退出全屏后恢复视频页 chrome */
    @JvmStatic
    fun restoreVideoPageAfterFullscreen(context: Context?, darkIcons: Boolean) {
        // With no Activity this call has no effect at all; nothing is cancelled, unlike
        // restoreVideoAppChrome.
        val activity = findActivity(context) ?: findResumedActivity()
        if (activity != null) {
            AppChromeHelper.restoreForVideoPageAfterFullscreen(activity, darkIcons)
            Log.i(TAG, "restoreVideoPageAfterFullscreen")
        }
    }

    @JvmStatic
    fun fixHomeLayoutInsets(context: Context?) {
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        AppChromeHelper.fixHomeLayoutInsets(activity)
        Log.i(TAG, "fixHomeLayoutInsets")
    }

    /** 安装状态栏添加监听 */
    @JvmStatic
    fun installStatusBarAddWatcher(context: Context?) {
        val activity = findActivity(context) ?: findResumedActivity() ?: return
        AppChromeHelper.installStatusBarAddWatcher(activity)
    }

    /**
     * Walks ContextWrapper.baseContext links until an Activity appears. For example, a theme
     * wrapper around an Activity returns that Activity after one step. A chain that ends in a
     * non-wrapper, non-Activity context yields null.
     */
    private fun findActivity(context: Context?): Activity? {
        var ctx: Context? = context
        while (ctx != null) {
            if (ctx is Activity) return ctx
            ctx = if (ctx is ContextWrapper) ctx.baseContext else null
        }
        return null
    }

    /**
     * Reads the process's ActivityThread and its private mActivities map by reflection. It returns
     * the first activity whose record is not paused and that is neither finishing nor destroyed.
     * Failing that, it returns the first surviving activity in the map's iteration order.
     */
    private fun findResumedActivity(): Activity? {
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentActivityThread = activityThreadClass.getMethod("currentActivityThread")
            val activityThread = currentActivityThread.invoke(null) ?: return null
            val mActivitiesField = activityThreadClass.getDeclaredField("mActivities")
            mActivitiesField.isAccessible = true
            // If the field does not hold a Map, the lookup gives up and returns null.
            val activities = mActivitiesField.get(activityThread) as? Map<*, *> ?: return null
            var fallback: Activity? = null
            for (record in activities.values) {
                val recordClass = record!!.javaClass
                val activityField = recordClass.getDeclaredField("activity")
                activityField.isAccessible = true
                val activity = activityField.get(record) as? Activity ?: continue
                if (activity.isFinishing) continue
                try {
                    // Errors from isDestroyed are swallowed, so that activity stays a candidate.
                    if (activity.isDestroyed) continue
                } catch (_: Throwable) {
                }
                val pausedField = recordClass.getDeclaredField("paused")
                pausedField.isAccessible = true
                // Example: if record A is paused and record B is not, A becomes the fallback and B
                // is returned. If both are paused, A is returned at the end.
                if (!pausedField.getBoolean(record)) return activity
                // 没有未暂停的 Activity 时，以第一个未 finishing 的作兜底
                if (fallback == null) fallback = activity
            }
            return fallback
        } catch (_: Throwable) {
        }
        // Any Throwable during the scan, including a missing field on one record, discards a
        // fallback already found and ends here with null.
        return null
    }
}
