/*
 * Turns one raw CleverTap payload map into zero, one or two Jallanor payloads. A campaign id is
 * required. A command plus a viewId yields an overlay payload, and a placementKey plus a viewId
 * yields an inline one. Both share the same normalized args and the same templateName context.
 */
package com.jallanor.engage.clevertap

import com.jallanor.engage.InAppPayload

/**
 * Maps raw CT SDK payload maps into Jallanor [InAppPayload] objects.
 *
 * This is the place that knows the CT dashboard key schema:
 *   - `command` + `viewId` + optional `anchorKey` → overlay / tooltip payload
 *   - `placementKey` + `viewId` → inline payload
 *
 * Open so that it can be subclassed.
 */
internal open class CleverTapPayloadMapper {

    open fun map(data: Map<String, Any?>): List<InAppPayload> {
        // The first key holding a String wins. If that value trims to empty, the lookup does not
        // move on to later keys, and the whole map yields an empty list.
        val campaignId = ((data["id"] as? String)
            ?: (data["wzrk_id"] as? String)
            ?: (data["msg_id"] as? String)
            ?: (data["campaignId"] as? String))
            ?.trim()
            ?.takeIf { it.isNotEmpty() } ?: return emptyList()

        val templateName = (data["templateName"] as? String)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "JallanorTemplate"

        val args = normalizeArgs(data["args"])
        val viewId = (data["viewId"] as? String)?.trim()
        // Uppercased so that "show" and "SHOW" produce the same command and the same payload id.
        val command = (data["command"] as? String)?.trim()?.uppercase()
        val placementKey = (data["placementKey"] as? String)?.trim()
        val anchorKey = (data["anchorKey"] as? String)?.trim()

        val payloads = mutableListOf<InAppPayload>()

        // Overlay / tooltip payload
        if (!command.isNullOrBlank() && !viewId.isNullOrBlank()) {
            val content = mutableMapOf<String, Any?>(
                "command" to command,
                "viewId" to viewId,
                "args" to args,
            )
            if (!anchorKey.isNullOrBlank()) content["anchorKey"] = anchorKey
            // Anchored payloads get a composite id, so several anchors of one campaign stay
            // distinct. For example, campaign "c1", command "SHOW" and anchor "btn" give
            // "c1:SHOW:btn".
            val payloadId = if (!anchorKey.isNullOrBlank())
                "$campaignId:$command:$anchorKey"
            else campaignId

            payloads += InAppPayload(
                id = payloadId,
                content = content,
                cepContext = mapOf(
                    "templateName" to templateName,
                ),
            )
        }

        // Inline payload
        if (!placementKey.isNullOrBlank() && !viewId.isNullOrBlank()) {
            // The inline id joins campaign and placement, for example "c1:home_banner". A map
            // carrying command, placementKey and viewId returns both this and the overlay payload.
            payloads += InAppPayload(
                id = "$campaignId:$placementKey",
                content = mapOf(
                    "type" to "inline",
                    "placementKey" to placementKey,
                    "viewId" to viewId,
                    "args" to args,
                ),
                cepContext = mapOf(
                    "templateName" to templateName,
                ),
            )
        }

        return payloads
    }

    /** Safely coerces args — rejects non-Map values rather than crashing. */
    private fun normalizeArgs(raw: Any?): Map<String, Any?> {
        // Entries with non-String keys are dropped, while values, including nulls, pass through
        // unchanged.
        val map = raw as? Map<*, *> ?: return emptyMap()
        return map.entries
            .mapNotNull { (k, v) -> (k as? String)?.let { it to v } }
            .toMap()
    }
}
