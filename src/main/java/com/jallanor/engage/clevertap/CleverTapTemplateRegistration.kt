/*
 * Registers one CleverTap custom in-app template once per process and relays its present and close
 * events to callbacks installed by the caller. register does the registration a single time, while
 * setCallbacks and clearCallbacks swap the volatile lambdas that the presenter reads each time an
 * event arrives. On present, the presenter reads and trims the campaign key argument. An empty key
 * is dismissed; otherwise the template is marked presented and a small map, with the key and the
 * mapper's arguments (viewId, command, placementKey, anchorKey), is passed to onPayload.
 * On close, the template is dismissed and the key is passed to onInvalidated.
 */
package com.jallanor.engage.clevertap

import android.util.Log
import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.inapp.customtemplates.CustomTemplate
import com.clevertap.android.sdk.inapp.customtemplates.CustomTemplateContext
import com.clevertap.android.sdk.inapp.customtemplates.TemplatePresenter
import java.util.concurrent.atomic.AtomicBoolean

internal object CleverTapTemplateRegistration {
    private const val TEMPLATE_NAME = "JallanorTemplate"
    private const val ARG_CAMPAIGN_KEY = "jallanorKey"

    // The keys the mapper needs to build a payload, taken as template arguments.
    private val MAPPED_ARGS = listOf("viewId", "command", "placementKey", "anchorKey")

    // Templates are registered with CleverTap only once per process.
    private val registered = AtomicBoolean(false)

    @Volatile
    private var onPayload: ((Map<String, Any>) -> Unit)? = null

    @Volatile
    private var onInvalidated: ((String) -> Unit)? = null

    fun register() {
        // compareAndSet lets only the first caller switch false to true, so later or concurrent
        // calls return before registering a second time.
        if (!registered.compareAndSet(false, true)) return
        CleverTapAPI.registerCustomInAppTemplates {
            setOf(
                CustomTemplate.TemplateBuilder()
                    .name(TEMPLATE_NAME)
                    .stringArgument(ARG_CAMPAIGN_KEY, "")
                    .apply { MAPPED_ARGS.forEach { stringArgument(it, "") } }
                    .presenter(JallanorTemplatePresenter())
                    .build(),
            )
        }
    }

    fun setCallbacks(
        onPayload: (Map<String, Any>) -> Unit,
        onInvalidated: (String) -> Unit,
    ) {
        this.onPayload = onPayload
        this.onInvalidated = onInvalidated
    }

    fun clearCallbacks() {
        onPayload = null
        onInvalidated = null
    }

    private class JallanorTemplatePresenter : TemplatePresenter {

        override fun onPresent(context: CustomTemplateContext.TemplateContext) {
            // A null or whitespace-only argument becomes an empty string, and padding is removed,
            // so "  abc " becomes "abc".
            val campaignKey = context.getString(ARG_CAMPAIGN_KEY)?.trim().orEmpty()
            if (campaignKey.isEmpty()) {
                Log.w(LOG_TAG, "template dropped due to missing $ARG_CAMPAIGN_KEY")
                context.setDismissed()
                return
            }

            val payload = mutableMapOf<String, Any>(
                "id" to campaignKey,
                ARG_CAMPAIGN_KEY to campaignKey,
                "templateName" to TEMPLATE_NAME,
            )
            MAPPED_ARGS.forEach { arg -> context.getString(arg)?.let { payload[arg] = it } }

            // The template is marked presented before the callback runs, so with no callback
            // installed the payload is only logged while CleverTap still counts it as shown.
            context.setPresented()
            onPayload?.invoke(payload) ?: Log.w(LOG_TAG, "template payload dropped, delegate unavailable")
        }

        override fun onClose(context: CustomTemplateContext.TemplateContext) {
            // The key may be empty here, and it is still passed to onInvalidated.
            val campaignKey = context.getString(ARG_CAMPAIGN_KEY)?.trim().orEmpty()
            context.setDismissed()
            onInvalidated?.invoke(campaignKey)
        }
    }

    private const val LOG_TAG = "CleverTapTemplate"
}
