/*
 * Translates Jallanor experience events into CleverTap calls through the bridge. Only a dismissal
 * reaches CleverTap, and it uses the template name that the mapper stores in the payload's
 * cepContext.
 */
package com.jallanor.engage.clevertap

import com.jallanor.engage.JallanorExperienceEvent
import com.jallanor.engage.InAppPayload

/**
 * Forwards JallanorExperienceEvents back to CT SDK.
 *
 * This class imports no CT SDK types directly — it delegates to
 * [CleverTapBridge].
 */
internal class CleverTapEventBridge(private val bridge: CleverTapBridge) {

    fun forwardScreen(name: String) {
        bridge.recordScreen(name)
    }

    fun notifyEvent(event: JallanorExperienceEvent, payload: InAppPayload) {
        when (event) {
            JallanorExperienceEvent.Dismissed -> {
                // Falls back to the payload id when cepContext has no String templateName.
                // Payloads built by the mapper always carry one, defaulting to "JallanorTemplate".
                val templateName = payload.cepContext["templateName"] as? String
                    ?: payload.id
                bridge.dismissTemplate(templateName)
            }
            JallanorExperienceEvent.Impressed,
            is JallanorExperienceEvent.Clicked -> {
                // Impressions and clicks are not forwarded.
            }
        }
    }
}
