/*
 * Gives each player test a freshly mounted component, the MediaPlayer behind it and its
 * Robolectric shadow, and named access to the player's views. createHost registers two clips of 60
 * s and 30 s and records every emitted event; mount then sets the props, plays the chosen clip and
 * runs the clock 200 ms.
 */
package uts.sdk.modules.axiangAliplaye

import android.media.MediaPlayer
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import cn.renririo.mobile.example.ExampleHost
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** Mounts the component in an activity through the example host and records what it emits. */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerTestBase {
    val url = "https://media.test/one.mp4"
    val otherUrl = "https://media.test/two.mp4"
    /**
     * Each emitted event name with its payload, in order; tests clear it to look only at later
     * events.
     */
    val events = ArrayList<Pair<String, Any?>>()
    lateinit var host: ExampleHost
    lateinit var mediaPlayer: MediaPlayer
    lateinit var shadowPlayer: ShadowMediaPlayer
    lateinit var playerHost: FrameLayout

    val component get() = host.component
    /**
     * The view getters depend on the child order of the player's layout, so each index must follow
     * any change to it.
     */
    val danmakuLayer get() = playerHost.getChildAt(1) as FrameLayout
    val statusOverlay get() = playerHost.getChildAt(2) as LinearLayout
    val statusText get() = statusOverlay.getChildAt(1) as TextView
    val controlsBar get() = playerHost.getChildAt(5) as LinearLayout
    private val buttonBar get() = controlsBar.getChildAt(0) as LinearLayout
    val playButton get() = buttonBar.getChildAt(0) as ImageButton
    val currentTime get() = buttonBar.getChildAt(1) as TextView
    val totalTime get() = buttonBar.getChildAt(3) as TextView
    val speedButton get() = buttonBar.getChildAt(5) as Button
    val fullscreenButton get() = buttonBar.getChildAt(6) as ImageButton
    val seekBar get() = (controlsBar.getChildAt(1) as LinearLayout).getChildAt(0) as SeekBar

    @Before
    fun createHost() {
        // The listener keeps the MediaPlayer created last, so after a reload these fields refer to
        // the newest player.
        ShadowMediaPlayer.setCreateListener { player, shadow ->
            mediaPlayer = player
            shadowPlayer = shadow
        }
        ExampleHost.addMedia(url, 60_000)
        ExampleHost.addMedia(otherUrl, 30_000)
        host = ExampleHost { event, payload -> events += event to payload }
    }

    /** Sets the props, then videoUrl, mounts and lets the video start. */
    fun mount(vararg props: Pair<String, Any>, videoUrl: String = url) {
        props.forEach { host.set(it.first, it.second) }
        host.set("videoUrl", videoUrl)
        host.mount()
        playerHost = host.view.getChildAt(0) as FrameLayout
        // The 200 ms run gives the registered clips time to prepare and start.
        host.run(200)
    }

    fun names() = events.map { it.first }

    fun positions() = events.filter { it.first == "progress-update" }
        .map { (it.second as Map<*, *>)["position"].toString().toLong() }

    fun position() = component.getCurrentPosition().toLong()

    /** Clears the recorded events, runs the action and returns the events that it emitted at once. */
    fun emitted(action: () -> Unit): List<String> {
        // The clock is not run, so only events emitted during the action itself are counted.
        events.clear()
        action()
        return names()
    }
}
