package cn.renririo.mobile.example

import android.app.Activity
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.taobao.weex.ui.component.WXComponentProp
import io.dcloud.feature.uniapp.UniSDKInstance
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.axiangAliplaye.AxiangAliplayeComponent
import java.time.Duration

/**
 * Plays the uni-app host page's part under Robolectric: it creates the player component as the
 * runtime does, sets its props through their @WXComponentProp setters, mounts it in an activity
 * and hands every emitted event to [onEvent].
 */
class ExampleHost(onEvent: (event: String, payload: Any?) -> Unit) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val component = AxiangAliplayeComponent(UniSDKInstance(activity, onEvent), null, null)
    lateinit var view: FrameLayout

    init {
        component.`$init`()
    }

    fun set(prop: String, value: Any) {
        component.javaClass.methods
            .first { it.getAnnotation(WXComponentProp::class.java)?.name == prop }
            .invoke(component, value)
    }

    /** NVLoad, the view into the page, NVLoaded, then the surface that Android creates on layout. */
    fun mount() {
        view = component.NVLoad()
        activity.setContentView(view, ViewGroup.LayoutParams(640, 360))
        component.NVLoaded()
        run(0)
        val surfaceView = findAll(view, SurfaceView::class.java).first()
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    /** Lets the main looper's clock run. */
    fun run(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    companion object {
        /** Registers media of that length with the shadow MediaPlayer, the device's stand-in. */
        fun addMedia(url: String, lengthMs: Int, prepareDelayMs: Int = 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(lengthMs, prepareDelayMs))
        }

        fun <V : View> findAll(root: View, type: Class<V>): List<V> {
            val found = ArrayList<V>()
            if (type.isInstance(root)) found.add(type.cast(root))
            if (root is ViewGroup) for (i in 0 until root.childCount) found += findAll(root.getChildAt(i), type)
            return found
        }
    }
}
