package cn.renririo.mobile.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Mounts the player component with -Durl and plays it to the end of -Dlength seconds of media,
 * printing each event that it emits; then unloads it. Started by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    @Test
    fun play() {
        val url = System.getProperty("url", "https://media.example/clip.mp4")
        val lengthMs = (System.getProperty("length", "5").toDouble() * 1000).toInt()
        ExampleHost.addMedia(url, lengthMs)
        val host = ExampleHost { event, payload -> println("event $event ${payload ?: ""}") }
        host.set("videoUrl", url)
        host.set("autoplay", true)
        host.mount()
        host.run(lengthMs + 2000L)
        host.component.NVBeforeUnload()
        host.component.NVUnloaded()
        println("unloaded")
    }
}
