/*
 * Hosts the player in a FrameLayout that detects picture-in-picture transitions on Android O and
 * later from configuration changes. When the host Activity's PiP state differs from the facade's
 * stored flag, the flag is updated. Enter or exit handling is then posted to the facade's UI
 * handler, but only when this facade is the registered active PiP owner.
 */
package uts.sdk.modules.axiangAliplaye

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.widget.FrameLayout

open class AxiangAliplayeContainerView(context: Context, private val facade: AxiangAliplayeFacade) : FrameLayout(context) {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val activity = context as? Activity ?: return
            val isCurrentlyPip = activity.isInPictureInPictureMode
            // Comparing against the stored flag makes configuration changes that keep the same PiP
            // state do nothing.
            if (isCurrentlyPip != facade.isCurrentlyInPip) {
                facade.isCurrentlyInPip = isCurrentlyPip
                val activePip = AxiangAliplayeFacade.activePipFacade?.get()
                if (activePip == facade) {
                    if (isCurrentlyPip) {
                        facade.uiHandler.post {
                            facade.handleEnterPip()
                        }
                    } else {
                        facade.uiHandler.post {
                            facade.handleExitPip()
                        }
                    }
                }
            }
        }
    }
}
