// Stand-in for the uni-app runtime's page instance: it holds the Android context and receives the
// events that its components emit.
package io.dcloud.feature.uniapp

import android.content.Context

class UniSDKInstance(val context: Context, val events: (event: String, payload: Any?) -> Unit)
