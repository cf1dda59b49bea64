/*
 * Adapts the CleverTap SDK to the bridge interface. Registration installs an in-app listener and a
 * display unit listener, and both feed raw maps to the same onPayload callback. In-app dismissals
 * report content ids to onInvalidate. The stored listeners double as the availability flag, which
 * unregistration clears along with the SDK hooks.
 */
package com.jallanor.engage.clevertap

import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.InAppNotificationListener
import com.clevertap.android.sdk.displayunits.DisplayUnitListener
import com.clevertap.android.sdk.displayunits.model.CleverTapDisplayUnit
import com.clevertap.android.sdk.inapp.CTInAppNotification

/**
 * Concrete [CleverTapBridge] that talks to the real CleverTap SDK.
 */
internal class CleverTapSdkBridge(private val api: CleverTapAPI) : CleverTapBridge {

    private var inAppListener: InAppNotificationListener? = null
    private var displayUnitListener: DisplayUnitListener? = null

    override fun registerInAppListener(
        onPayload: (Map<String, Any?>) -> Unit,
        onInvalidate: (contentId: String) -> Unit,
    ) {
        inAppListener = object : InAppNotificationListener {
            override fun beforeShow(extras: Map<String, Any>): Boolean {
                // Empty extras are dropped here rather than handed to onPayload.
                if (extras.isNotEmpty()) onPayload(extras)
                return true
            }

            override fun onShow(ctInAppNotification: CTInAppNotification) {}

            override fun onDismissed(
                extras: Map<String, Any>,
                actionExtras: Map<String, Any>?,
            ) {
                // The id lookup order differs from the mapper's: wzrk_id comes first here, and
                // campaignId is not checked.
                val contentId = extras["wzrk_id"] as? String
                    ?: extras["id"] as? String
                    ?: extras["msg_id"] as? String
                if (contentId != null) onInvalidate(contentId)
            }
        }.also(api::setInAppNotificationListener)

        // A null unit list is ignored, and each unit becomes its own onPayload call.
        displayUnitListener = DisplayUnitListener { units ->
            units?.forEach { unit -> onPayload(displayUnitToMap(unit)) }
        }.also(api::setDisplayUnitListener)
    }

    override fun unregisterInAppListener() {
        api.setInAppNotificationListener(null)
        api.setDisplayUnitListener(null)
        inAppListener = null
        displayUnitListener = null
    }

    override fun recordScreen(name: String) {
        api.recordScreen(name)
    }

    override fun dismissTemplate(templateName: String) {
        api.getActiveContextForTemplate(templateName)?.setDismissed()
    }

    /**
     * True only from registration until unregistration, since both listeners are set and cleared
     * together.
     */
    override val isAvailable: Boolean
        get() = inAppListener != null && displayUnitListener != null

    // Flattens the unit's custom extras into a payload map, with the unit id under "id".
    private fun displayUnitToMap(unit: CleverTapDisplayUnit): Map<String, Any?> {
        val extras = unit.customExtras ?: return emptyMap()
        // Units with no custom extras yield an empty map, without even the unit id.
        if (extras.isEmpty()) return emptyMap()
        return buildMap {
            // The unit id is put first, so an "id" key in the extras overwrites it.
            put("id", unit.unitID)
            extras.forEach { (k, v) -> put(k, v) }
        }
    }
}
