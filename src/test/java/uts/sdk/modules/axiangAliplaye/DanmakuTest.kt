/*
 * Checks the danmaku layer that is shown only in fullscreen: which payload forms it accepts, how
 * it drops fingerprints it has already seen, how long each message takes to cross, and the cap on
 * messages on screen. Frames are paused so that each message stays until the clock is run.
 */
package uts.sdk.modules.axiangAliplaye

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer

class DanmakuTest : PlayerTestBase() {
    /**
     * Lists the text of each danmaku view, oldest first, as the layer holds its children in that
     * order.
     */
    private fun shown() = (0 until danmakuLayer.childCount).map { (danmakuLayer.getChildAt(it) as TextView).text.toString() }

    private fun push(payload: String) {
        component.pushDanmaku(payload)
        // A paused frame is scheduled at the vsync after the clock stops: the layout that lets a
        // new danmaku start moving comes in the second run.
        repeat(2) { host.run(50) }
    }

    /** Frames come only as the clock runs, so a danmaku stays on screen while it crosses it. */
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    @Test
    fun showsTheNewestThreeWhileFullscreenOnce() {
        mount()
        push("""[{"text":"early"}]""")
        component.enterFullScreen()
        host.run(100)
        // A message pushed before fullscreen is not replayed once fullscreen starts.
        assertEquals("messages before fullscreen are not replayed", listOf<String>(), shown())
        push("""["a","b",{"name":"ann","text":"c"},{"id":7,"text":"d"}]""")
        // Of four items, only the newest three are shown, and a name is joined to its text with a
        // full-width colon.
        assertEquals(listOf("b", "ann：c", "d"), shown())
        push("""[{"id":7,"text":"d again"},"a"]""")
        // The repeated id 7 and the repeated text "a" are both dropped, so nothing is added to the
        // three.
        assertEquals("seen fingerprints are dropped", 3, shown().size)
        push("[]")
        assertEquals(listOf<String>(), shown())
        push("""["a"]""")
        assertEquals("the empty array also forgets what was seen", listOf("a"), shown())
    }

    @Test
    fun payloadForms() {
        mount()
        component.enterFullScreen()
        host.run(100)
        push("plain words")
        push("""{"items":[{"chatContent":"from items","senderNick":"bo"}]}""")
        push("""{"msg":"single","timestamp":1}""")
        push("""{"msg":"single","timestamp":1}""")
        push("""{"broken":""")
        assertEquals(listOf("plain words", "bo：from items", "single"), shown())
    }

    @Test
    fun durationsAreSecondsUpToThirtyAndClamped() {
        mount()
        component.enterFullScreen()
        host.run(100)
        push("""[{"text":"s","duration":5},{"text":"short","duration":1},{"text":"ms","durationMs":8000}]""")
        push("""[{"text":"long","duration":20},{"text":"odd","duration":31}]""")
        val durations = (0 until danmakuLayer.childCount).map { danmakuLayer.getChildAt(it).animate().duration }
        // 5 s becomes 5 000 ms, 1 s rises to the 3 000 ms floor, 20 s falls to the 15 000 ms
        // ceiling, durationMs is taken as is, and 31 is past thirty, so it is not read as seconds
        // and lands on the 3 000 ms floor.
        assertEquals(listOf(5000L, 3000L, 8000L, 15000L, 3000L), durations)
    }

    @Test
    fun atMostTwentyOnScreenAndClearedOnExit() {
        mount()
        component.enterFullScreen()
        host.run(100)
        for (i in 1..8) push("""["${i}a","${i}b","${i}c"]""")
        // Eight pushes of three make 24, and the cap of 20 drops the oldest four, 1a, 1b, 1c and
        // 2a, so 2b comes first.
        assertEquals(20, shown().size)
        assertEquals("2b", shown().first())
        component.exitFullScreen()
        host.run(100)
        assertEquals(0, danmakuLayer.childCount)
    }
}
