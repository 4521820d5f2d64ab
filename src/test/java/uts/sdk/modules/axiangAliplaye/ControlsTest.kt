/*
 * Drives the player's on-screen controls as a user would and checks what the component does: the
 * play button and its icon, the seek bar, the speed popup, the status overlay for completion,
 * errors and loading, taps and swipes on the player, and moving the player into the window for
 * fullscreen and picture-in-picture. Each test mounts through PlayerTestBase, which plays a 60 s
 * clip in a 640 by 360 page, so pixel distances and per-mille progress turn into times from those
 * sizes. Time passes only through host.run, so each assertion about timers, gestures or posted
 * work follows a run of the clock.
 */
package uts.sdk.modules.axiangAliplaye

import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.renririo.mobile.example.ExampleHost
import io.dcloud.uni_modules.axiangAliplaye.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class ControlsTest : PlayerTestBase() {
    @Test
    fun playButtonSeekBarAndAutoHide() {
        mount()
        // While the clip plays the button shows zanting; a click pauses it and switches the icon
        // to bofang, and a second click resumes playback.
        assertEquals(R.drawable.zanting, shadowOf(playButton.drawable).createdFromResId)
        playButton.performClick()
        host.run(0)
        assertFalse(mediaPlayer.isPlaying)
        assertEquals(R.drawable.bofang, shadowOf(playButton.drawable).createdFromResId)
        playButton.performClick()
        assertTrue(mediaPlayer.isPlaying)

        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        // The bar counts per mille, so 500 of the 60 000 ms clip is a seek to 30 000 ms, and the
        // 100 ms run afterwards keeps the position inside 30 000..31 000.
        seekBar.progress = 500
        listener.onStopTrackingTouch(seekBar)
        host.run(100)
        assertTrue(position() in 30_000..31_000)

        assertEquals(View.VISIBLE, controlsBar.visibility)
        // The bar is still shown 100 ms after the seek interaction and is gone 2 700 ms after it.
        host.run(2600)
        assertEquals(View.GONE, controlsBar.visibility)
    }

    @Test
    fun speedPopupChangesSpeed() {
        mount()
        speedButton.performClick()
        // The speed choices come as TextViews in the LinearLayout that is the content of the last
        // popup window opened.
        val menu = shadowOf(host.activity.application).latestPopupWindow.contentView as LinearLayout
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "1.5x" }.performClick()
        assertEquals("1.5x", speedButton.text)
        // The speed-change payload carries the rate as the string "1.5", not as a number.
        assertEquals(mapOf("rate" to "1.5"), events.last { it.first == "speed-change" }.second)
    }

    @Test
    fun completionAndLoopingStart() {
        mount("completeText" to "done")
        // Seeking to 59 s of a 60 s clip and running 2 s passes the end, which shows completeText
        // in the overlay.
        component.seekTo(59)
        host.run(2000)
        assertTrue("playbackComplete" in names())
        assertEquals(View.VISIBLE, statusOverlay.visibility)
        assertEquals("done", statusText.text)

        // With loop set, playing again from completion and running 61 s crosses the end once more,
        // which now reports loopingStart and keeps playing instead of completing.
        host.set("loop", true)
        component.play()
        events.clear()
        host.run(61_000)
        assertTrue("loopingStart" in names())
        assertFalse("playbackComplete" in names())
        assertTrue(mediaPlayer.isPlaying)
    }

    @Test
    fun errorAndLoadingOverlays() {
        // No media is registered for the missing URL, so loading it ends in the error event and
        // the overlay shows errorText.
        mount("errorText" to "failed", "loadingText" to "wait", videoUrl = "https://media.test/missing.mp4")
        assertTrue("error" in names())
        assertEquals(View.VISIBLE, statusOverlay.visibility)
        assertEquals("failed", statusText.text)

        val slowUrl = "https://media.test/slow.mp4"
        // This clip takes 2 000 ms to prepare: at 700 ms the overlay shows loadingText, and 2 000
        // ms later it is hidden and playback has started.
        ExampleHost.addMedia(slowUrl, 60_000, prepareDelayMs = 2000)
        component.switchVideo(slowUrl)
        host.run(700)
        assertEquals("wait", statusText.text)
        host.run(2000)
        assertEquals(View.GONE, statusOverlay.visibility)
        assertTrue(mediaPlayer.isPlaying)
    }

    @Test
    fun tapsAndSwipes() {
        mount()
        // 3 000 ms after mounting with no interaction the controls are hidden.
        host.run(3000)
        assertEquals(View.GONE, controlsBar.visibility)
        tap(100f)
        // The 400 ms run lets the lone tap be taken as a single tap, which also brings the
        // controls back.
        host.run(400)
        assertEquals(listOf("singleTap"), names().filter { it.endsWith("Tap") })
        assertEquals(View.VISIBLE, controlsBar.visibility)

        tap(100f)
        // Two taps 100 ms apart make a double tap, which pauses the clip that was playing.
        tap(100f)
        assertTrue("doubleTap" in names())
        assertFalse(mediaPlayer.isPlaying)

        val start = position()
        // A drag of 320 px, half the 640 px width, on a 60 s clip: min(180 s, 30 s) is 30 s, and
        // half of it is a seek of about 15 s forward.
        swipe(100f, 180f, 420f, 180f)
        host.run(100)
        assertTrue("half the width seeks half of min(3 min, duration / 2)", position() in start + 14_000..start + 16_000)

        // A downward drag of 90 px, a quarter of the 360 px height, at x = 320 leaves the left
        // volume at 0.5.
        swipe(320f, 100f, 320f, 190f)
        assertEquals(0.5f, shadowPlayer.leftVolume, 0.01f)
    }

    @Test
    fun fullscreenMovesThePlayerIntoTheWindow() {
        mount()
        val decor = host.activity.window.decorView as ViewGroup
        // Fullscreen lifts playerHost out of the page into a container directly under the window's
        // decor view.
        component.enterFullScreen()
        host.run(100)
        assertSame(decor, playerHost.parent.parent)
        assertEquals(R.drawable.quxiaoquanping, shadowOf(fullscreenButton.drawable).createdFromResId)
        fullscreenButton.performClick()
        host.run(100)
        // Leaving fullscreen puts playerHost back into the page view as its first child, the index
        // that PlayerTestBase reads it from.
        assertSame(host.view, playerHost.parent)
        assertEquals(0, host.view.indexOfChild(playerHost))
    }

    @Test
    fun externalFullscreenOnlyRequests() {
        // With useExternalFullscreen the component only reports the request, with entering and the
        // landscape flag as a string, and never moves playerHost.
        mount("useExternalFullscreen" to true)
        component.enterFullScreen()
        host.run(100)
        assertEquals(mapOf("entering" to true, "isLandscape" to "false"), events.last().second)
        fullscreenButton.performClick()
        // The button click after the external request counts as leaving fullscreen, so entering is
        // false.
        assertEquals(mapOf("entering" to false, "isLandscape" to "false"), events.last().second)
        assertSame(host.view, playerHost.parent)
    }

    @Test
    fun pictureInPictureMovesThePlayerAndKeepsItPlaying() {
        mount()
        val decor = host.activity.window.decorView as ViewGroup
        // Entering PiP does not move the player by itself; the configuration change dispatched
        // next is what moves it under the decor view.
        component.enterPiPMode()
        assertTrue(host.activity.isInPictureInPictureMode)
        decor.dispatchConfigurationChanged(Configuration(host.activity.resources.configuration))
        host.run(100)
        assertSame(decor, playerHost.parent.parent)

        (host.view.parent as ViewGroup).removeView(host.view)
        host.run(1000)
        assertTrue(mediaPlayer.isPlaying)

        // The shadow's field turns PiP off, and the configuration change is dispatched on the
        // detached page view, which brings playerHost back into it.
        ReflectionHelpers.setField(shadowOf(host.activity), "isInPictureInPictureMode", false)
        host.view.dispatchConfigurationChanged(Configuration(host.activity.resources.configuration))
        host.run(100)
        assertSame(host.view, playerHost.parent)
    }

    @Test
    fun autoPiPEntersOnConfigurationChange() {
        // With enableAutoPiP the player leaves the page on a configuration change that finds the
        // activity already in PiP, without enterPiPMode being called.
        mount("enableAutoPiP" to true)
        ReflectionHelpers.setField(shadowOf(host.activity), "isInPictureInPictureMode", true)
        host.activity.window.decorView.dispatchConfigurationChanged(Configuration())
        host.run(100)
        assertNotSame(host.view, playerHost.parent)
    }

    /**
     * Down and up come 50 ms apart at y = 100, with the clock run after each so the gesture timers
     * see the same time as the events.
     */
    private fun tap(x: Float) {
        val down = SystemClock.uptimeMillis()
        playerHost.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 100f, 0))
        host.run(50)
        playerHost.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 100f, 0))
        host.run(50)
    }

    /**
     * Four moves 20 ms apart, then the up at 100 ms; the clock does not run during the swipe, so
     * only the event times carry its speed.
     */
    private fun swipe(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val down = SystemClock.uptimeMillis()
        playerHost.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        for (step in 1..4) {
            val x = fromX + (toX - fromX) * step / 4
            val y = fromY + (toY - fromY) * step / 4
            playerHost.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20L, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        playerHost.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, toY, 0))
    }
}
