/*
 * Checks how the mapper turns one CleverTap key-value map into payloads: which key gives the id,
 * when overlay and inline payloads appear, and how command, args and template name are normalised.
 */
package com.jallanor.engage.clevertap

import org.junit.Assert.assertEquals
import org.junit.Test

class CleverTapPayloadMapperTest {
    private val mapper = CleverTapPayloadMapper()
    /**
     * These are the base overlay fields, and viewId matters: the last case of the second test
     * drops viewId and gets nothing back, even with a placement key.
     */
    private val overlay = mapOf("command" to " show ", "viewId" to "v1")

    private fun ids(data: Map<String, Any?>) = mapper.map(data).map { it.id }

    @Test
    fun firstStringIdKeyWinsAndABlankOneGivesNothing() {
        assertEquals(listOf("c1"), ids(overlay + mapOf("id" to " c1 ", "wzrk_id" to "w1")))
        // A non-string id is skipped, so wzrk_id is used ahead of msg_id.
        assertEquals(listOf("w1"), ids(overlay + mapOf("id" to 7, "wzrk_id" to "w1", "msg_id" to "m1")))
        assertEquals(listOf("m1"), ids(overlay + mapOf("msg_id" to "m1", "campaignId" to "k1")))
        // A blank first id does not fall through to wzrk_id; the whole map yields nothing.
        assertEquals(emptyList<String>(), ids(overlay + mapOf("id" to "  ", "wzrk_id" to "w1")))
    }

    @Test
    fun overlayCommandIsUppercasedAndAnAnchorMakesACompositeId() {
        val plain = mapper.map(overlay + ("id" to "c1")).single()
        assertEquals("SHOW", plain.content["command"])
        // An anchor id joins the id, the uppercased command and the trimmed anchor with colons.
        assertEquals(listOf("c1:SHOW:btn"), ids(overlay + mapOf("id" to "c1", "anchorKey" to " btn ")))
        assertEquals(emptyList<String>(), ids(mapOf("id" to "c1", "command" to "show", "placementKey" to "home")))
    }

    @Test
    fun oneMapGivesOverlayAndInlineWithSharedArgsAndTemplateName() {
        // The non-string key 2 is dropped and the null value is kept.
        val args = mapOf("a" to 1, 2 to "b", "n" to null)
        val payloads = mapper.map(overlay + mapOf("id" to "c1", "placementKey" to " home ", "args" to args))
        assertEquals(listOf("c1", "c1:home"), payloads.map { it.id })
        assertEquals("inline", payloads[1].content["type"])
        payloads.forEach {
            assertEquals(mapOf("a" to 1, "n" to null), it.content["args"])
            assertEquals(mapOf("templateName" to "JallanorTemplate"), it.cepContext)
        }
        // A non-map args becomes an empty map, and an explicit template name is trimmed.
        val named = mapper.map(overlay + mapOf("id" to "c1", "templateName" to " T ", "args" to "x")).single()
        assertEquals(mapOf("templateName" to "T"), named.cepContext)
        assertEquals(emptyMap<String, Any?>(), named.content["args"])
    }
}
