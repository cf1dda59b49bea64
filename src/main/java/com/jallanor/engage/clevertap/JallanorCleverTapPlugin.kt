/*
 * Connects CleverTap to a Jallanor delegate. setup holds the delegate weakly, registers the template
 * with its callbacks, builds the SDK and event bridges once, and attaches an in-app listener.
 * Payloads from the template and from the listener both pass through dispatchMappedPayloads, which
 * maps raw data into zero or more payloads for the delegate. teardown detaches the listener,
 * clears the callbacks and drops every reference, so setup must run again before events are
 * forwarded. healthCheck reports success only when the delegate is still reachable and the bridge
 * reports itself available.
 */
package com.jallanor.engage.clevertap

import android.content.Context
import android.util.Log
import com.clevertap.android.sdk.CleverTapAPI
import com.jallanor.engage.DiagnosticReport
import com.jallanor.engage.JallanorCEPDelegate
import com.jallanor.engage.JallanorCEPPlugin
import com.jallanor.engage.JallanorExperienceEvent
import com.jallanor.engage.InAppPayload
import java.lang.ref.WeakReference

public class JallanorCleverTapPlugin(
    private val context: Context,
    private val cleverTapId: String? = null,
) : JallanorCEPPlugin {
    override val identifier: String = "clevertap"

    private var bridge: CleverTapBridge? = null
    private val mapper = CleverTapPayloadMapper()
    private var events: CleverTapEventBridge? = null
    private var delegateRef: WeakReference<JallanorCEPDelegate>? = null

    override fun setup(delegate: JallanorCEPDelegate) {
        // A repeated setup replaces the earlier delegate, so only the latest one receives
        // campaigns.
        delegateRef?.clear()
        delegateRef = WeakReference(delegate)

        CleverTapTemplateRegistration.register()
        CleverTapTemplateRegistration.setCallbacks(
            onPayload = { rawPayload -> dispatchMappedPayloads(rawPayload) },
            onInvalidated = { campaignId ->
                delegateRef?.get()?.onCampaignInvalidated(campaignId)
                    ?: Log.w(LOG_TAG, "invalidation dropped, delegate unavailable")
            },
        )

        // The bridges are built only on the first setup and reused afterward; if no default
        // instance exists this throws after the template callbacks are already installed.
        if (bridge == null) {
            val sdk = CleverTapAPI.getDefaultInstance(context)
                ?: throw IllegalStateException("CleverTap instance not available")

            bridge = CleverTapSdkBridge(sdk)
            events = CleverTapEventBridge(bridge!!)
        }

        // The listener is registered on every setup call, repeated ones included, and is not
        // limited to the first.
        bridge?.registerInAppListener(
            ::dispatchMappedPayloads,
            ::dispatchInvalidation,
        )
    }

    override fun forwardScreen(name: String) {
        // Before setup or after teardown, events is null, so the call only logs.
        events?.forwardScreen(name) ?: Log.w(LOG_TAG, "events not initialized")
    }

    override fun notifyEvent(event: JallanorExperienceEvent, payload: InAppPayload) {
        events?.notifyEvent(event, payload) ?: Log.w(LOG_TAG, "events not initialized")
    }

    override fun teardown() {
        bridge?.unregisterInAppListener()
        CleverTapTemplateRegistration.clearCallbacks()
        delegateRef?.clear()
        delegateRef = null
        bridge = null
        events = null
    }

    override fun healthCheck(): DiagnosticReport {
        val hasDelegate = delegateRef?.get() != null
        // Requires both a live delegate and a non-null bridge whose isAvailable returns true.
        val isOk = hasDelegate && bridge?.isAvailable == true

        return DiagnosticReport(
            isOk,
            if (isOk) null else "clevertap plugin not fully wired",
            if (isOk) null else "call setup() after SDK init",
            mapOf(
                "identifier" to identifier,
                "delegateAttached" to hasDelegate,
                "bridgeAvailable" to (bridge?.isAvailable ?: false),
            ),
        )
    }

    private fun dispatchMappedPayloads(rawPayload: Map<String, Any?>) {
        // The delegate is weakly held, so once it has been collected every incoming payload is
        // logged and dropped.
        val delegate = delegateRef?.get()
        if (delegate == null) {
            Log.w(LOG_TAG, "payload dropped, delegate unavailable")
            return
        }

        // Mapped payloads are delivered in order, and an empty mapping triggers nothing.
        mapper.map(rawPayload).forEach {
            delegate.onCampaignTriggered(it)
        }
    }

    private fun dispatchInvalidation(campaignId: String) {
        val delegate = delegateRef?.get()
        if (delegate == null) {
            Log.w(LOG_TAG, "invalidation dropped, delegate unavailable")
            return
        }
        delegate.onCampaignInvalidated(campaignId)
    }

    companion object {
        private const val LOG_TAG = "JallanorCleverTapPlugin"
    }
}
