/*
 * Declares the CleverTap calls the module relies on: a listener registration that delivers raw
 * payload maps and invalidated content ids to callbacks, its unregistration, screen recording and
 * template dismissal.
 */
package com.jallanor.engage.clevertap

/**
 * Narrow interface over the CleverTap SDK.
 *
 * [CleverTapSdkBridge] is the implementation that talks to the CT SDK; code
 * above this interface uses our own payload models and plain Kotlin types.
 */
interface CleverTapBridge {
    fun registerInAppListener(
        onPayload: (Map<String, Any?>) -> Unit,
        onInvalidate: (contentId: String) -> Unit,
    )

    fun unregisterInAppListener()

    fun recordScreen(name: String)

    fun dismissTemplate(templateName: String)

    val isAvailable: Boolean
}
