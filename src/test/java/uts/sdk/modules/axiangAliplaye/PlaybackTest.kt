/*
 * Checks playback through the component's props, methods and lifecycle calls: mounting with
 * display props and a start position, autoplay and the control prop, switching and reloading
 * sources, seeking with its clamping, repeats and retry, speed limits, time and progress formats,
 * and that unloading releases the player and silences its events. Each test mounts a 60 s clip
 * through PlayerTestBase, with a 30 s second clip for switching, and reads the state back from the
 * recorded events, the MediaPlayer and the views.
 */
package uts.sdk.modules.axiangAliplaye

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import cn.renririo.mobile.example.ExampleHost
import com.aliyun.player.AliPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : PlayerTestBase() {
    @Test
    fun mountsWithDisplayPropsAndPlaysFromInitialPosition() {
        // initialPosition is in seconds: 2.5 makes the first positive position fall in 2 500..3
        // 000 ms.
        mount("initialPosition" to 2.5, "showSpeedButton" to false, "showProgressBar" to false, "bgColor" to "#112233")
        host.run(1000)

        assertTrue(host.view is AxiangAliplayeContainerView)
        // Hiding the speed button leaves it INVISIBLE, keeping its space in the bar, while the
        // progress bar is GONE.
        assertEquals(View.INVISIBLE, speedButton.visibility)
        assertEquals(View.GONE, seekBar.visibility)
        assertEquals(Color.parseColor("#112233"), (host.view.background as ColorDrawable).color)
        assertTrue(mediaPlayer.isPlaying)
        val firstFrame = names().indexOf("firstFrame")
        // The landscape-update event comes right after firstFrame.
        assertEquals("landscape-update", names()[firstFrame + 1])
        val positions = positions()
        assertTrue(positions.first { it > 0 } in 2500..3000)
        assertTrue(positions.last() > positions.first())
        // The progress payload carries the duration as the string "60000".
        assertEquals("60000", (events.last { it.first == "progress-update" }.second as Map<*, *>)["duration"])
    }

    @Test
    fun withoutAutoplayWaitsForPlay() {
        mount("autoplay" to false)
        assertFalse(mediaPlayer.isPlaying)
        assertFalse("firstFrame" in names())
        component.play()
        host.run(100)
        assertTrue(mediaPlayer.isPlaying)
        assertTrue("firstFrame" in names())
    }

    @Test
    fun propsChangedAtRuntime() {
        mount()
        host.set("control", "pause")
        assertFalse(mediaPlayer.isPlaying)
        host.set("control", "play")
        assertTrue(mediaPlayer.isPlaying)
        // Turning autoplay off while the clip plays pauses it, and turning it back on resumes it.
        host.set("autoplay", false)
        assertFalse(mediaPlayer.isPlaying)
        host.set("autoplay", true)
        assertTrue(mediaPlayer.isPlaying)
        host.set("seekToSeconds", 20)
        host.run(100)
        assertTrue(position() in 20_000..21_000)
        host.set("showControlBar", false)
        assertEquals(View.GONE, controlsBar.visibility)
        host.set("errorText", "bad")
        host.set("videoUrl", otherUrl)
        host.run(200)
        assertEquals(30_000L, component.getDuration().toLong())
        // The lowercase alias is ignored here because videoUrl is already set, so the 30 s clip
        // stays loaded.
        host.set("videourl", url)
        host.run(200)
        assertEquals("videourl acts only while videoUrl is empty", 30_000L, component.getDuration().toLong())
        host.set("control", "stop")
        assertFalse(mediaPlayer.isPlaying)
    }

    @Test
    fun methods() {
        mount()
        component.pauseVideo()
        assertFalse(mediaPlayer.isPlaying)
        component.togglePlayPause()
        assertTrue(mediaPlayer.isPlaying)
        component.seekVideo(12.5)
        host.run(100)
        assertTrue(position() in 12_500..13_500)
        component.setSpeed(1.5)
        host.run(0)
        assertEquals("1.5x", speedButton.text)
        assertEquals("false", component.isLandscape())
        assertEquals("false", component.getIsLandscapeText())
        // The start position set before switchVideo applies to the new source: the 30 s clip
        // starts at 4 s.
        component.setStartPosition(4)
        component.switchVideo(otherUrl)
        host.run(200)
        assertEquals(30_000L, component.getDuration().toLong())
        assertTrue(position() in 4_000..5_000)
        // Passing false loads the 60 s clip again without starting it.
        component.loadSource(url, false)
        host.run(200)
        assertEquals(60_000L, component.getDuration().toLong())
        assertFalse(mediaPlayer.isPlaying)
        component.playVideo()
        assertTrue(mediaPlayer.isPlaying)
        component.stopVideo()
        assertFalse(mediaPlayer.isPlaying)
        component.playVideo()
        // After a stop, the first play prepares the source again, and the clip is playing after
        // the 100 ms run.
        component.playVideo()
        host.run(100)
        assertTrue("play after stop prepares the source again", mediaPlayer.isPlaying)
    }

    @Test
    fun unloadStopsAndReleasesWithNoEventAfter() {
        mount()
        component.NVBeforeUnload()
        assertFalse(mediaPlayer.isPlaying)
        events.clear()
        component.play()
        component.seekTo(5)
        host.run(3000)
        // After NVBeforeUnload, play and seekTo emit nothing, even after 3 000 ms; NVUnloaded and
        // unmounted leave a duration of 0.
        component.NVUnloaded()
        component.unmounted()
        host.run(3000)
        assertEquals(listOf<String>(), names())
        assertEquals(0L, component.getDuration().toLong())
    }

    @Test
    fun seekToSecondsAndItsAliasSeekOncePerValue() {
        mount()
        // A seek emits progress-update and landscape-update at once, without a run of the clock.
        assertEquals(listOf("progress-update", "landscape-update"), emitted { host.set("seekToSeconds", 10) })
        assertEquals(listOf<String>(), emitted { host.set("seektoseconds", 10.0) })
        assertEquals(listOf<String>(), emitted { host.set("seekToSeconds", -1) })
        // 10.0 by the alias counts as the same value as 10, and the ignored -1 does not clear it,
        // so 10 is still not sought again until 12 comes.
        assertEquals("a negative value doesn't reset it", listOf<String>(), emitted { host.set("seektoseconds", 10) })
        assertEquals(listOf("progress-update", "landscape-update"), emitted { host.set("seektoseconds", 12) })
    }

    @Test
    fun seekIsClampedToTheDuration() {
        mount()
        // 100 s on a 60 s clip is reported as 60 000 ms, and -5 s as 0.
        component.seekTo(100)
        assertEquals(60_000L, positions().last())
        component.seekTo(-5)
        assertEquals(0L, positions().last())
    }

    @Test
    fun loadSourceLiveArgument() {
        mount("isLive" to true)
        // Reads the facade's private player so the test can see the config that loadSource writes.
        val player = AxiangAliplayeFacade::class.java.getDeclaredField("player")
            .apply { isAccessible = true }.get(facade()) as AliPlayer
        component.loadSource(url, true)
        // With no third argument, the -1 default keeps the isLive prop true, so local cache stays
        // off.
        assertFalse("-1 keeps the isLive prop", player.config.mEnableLocalCache)
        component.loadSource(url, true, 2)
        assertTrue("other values are on demand", player.config.mEnableLocalCache)
        component.loadSource(url, true, 1)
        assertFalse(player.config.mEnableLocalCache)
    }

    @Test
    fun pendingSeekShowsTheTargetAndRetriesOnce() {
        mount()
        // With a 10 s seek delay the seek cannot complete; the reported position stays at the 40
        // 000 ms target, is retried once by 2 500 ms, and by 4 000 ms goes back to the real
        // position near the start.
        shadowPlayer.seekDelay = 10_000
        component.seekTo(40)
        host.run(1000)
        assertEquals(40_000L, positions().last())
        host.run(1500)
        assertEquals("retried once, still the target", 40_000L, positions().last())
        host.run(1500)
        assertTrue(positions().last() < 10_000)
    }

    @Test
    fun speedMustBeAboveZeroAndAtMostThree() {
        mount()
        // 0 and 3.5 are both rejected and the button keeps "1.0x", while 3 is accepted.
        component.setSpeed(0)
        component.setSpeed(3.5)
        host.run(0)
        assertEquals("1.0x", speedButton.text)
        component.setSpeed(3)
        host.run(0)
        assertEquals("3.0x", speedButton.text)
    }

    @Test
    fun progressIsPerMilleAndTimeShowsHours() {
        val longUrl = "https://media.test/long.mp4"
        ExampleHost.addMedia(longUrl, 7_200_000)
        mount(videoUrl = longUrl)
        component.pause()
        // 3 725 s is 1 h 2 min 5 s, and the two-hour total shows hours too; the bar reads 3 725 /
        // 7 200 × 1 000 = 517.36, kept as 517.
        component.seekTo(3725)
        host.run(100)
        assertEquals("01:02:05", currentTime.text)
        assertEquals("02:00:00", totalTime.text)
        assertEquals(517, seekBar.progress)
        component.seekTo(125)
        host.run(100)
        // Under an hour, 125 s shows as minutes and seconds only, "02:05".
        assertEquals("02:05", currentTime.text)
    }

    /**
     * The component keeps its facade in the private field mNativePlayer.
     */
    private fun facade() = AxiangAliplayeComponent::class.java.getDeclaredField("mNativePlayer")
        .apply { isAccessible = true }.get(component) as AxiangAliplayeFacade
}
