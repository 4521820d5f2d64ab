/*
 * Starts the WeChat entry activity with an intent that carries only a command-type extra of 1, and
 * checks that creating the activity is enough for it to finish itself.
 */
package cn.renririo.mobile.wxapi

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    @Test
    fun handlesWeChatsCallbackAndFinishes() {
        val callback = Intent().setClassName("cn.renririo.mobile", WXEntryActivity::class.java.name)
            .putExtra("_wxapi_command_type", 1)
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, callback).create().get()
        assertTrue(activity.isFinishing)
    }
}
