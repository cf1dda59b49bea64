/*
 * Drives the plugin through CleverTap's own listener, display-unit and template entry points under
 * Robolectric, and records what reaches the delegate. Each test starts from setUp, which sets
 * credentials before setup so a default instance exists, then fetches that instance to inject
 * events. Display units and template closes are delivered on the main looper, so tests idle it
 * before asserting.
 */
package com.jallanor.engage.clevertap

import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.displayunits.model.CleverTapDisplayUnit
import com.clevertap.android.sdk.inapp.CTInAppNotification
import com.clevertap.android.sdk.inapp.images.FileResourceProvider
import com.jallanor.engage.InAppPayload
import com.jallanor.engage.JallanorCEPDelegate
import com.jallanor.engage.JallanorExperienceEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Each job through the plugin, with CleverTap's side played through the SDK's own delivery points. */
@RunWith(RobolectricTestRunner::class)
class JallanorCleverTapPluginTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val delegate = Recorder()
    private val plugin = JallanorCleverTapPlugin(ctx)
    private lateinit var api: CleverTapAPI

    @Before
    fun setUp() {
        // Credentials must come before setup; without them there is no default instance and setup
        // throws, as NoCleverTapInstanceTest shows.
        CleverTapAPI.changeCredentials("TEST-ACCOUNT", "TEST-TOKEN", "localhost", "localhost")
        plugin.setup(delegate)
        api = CleverTapAPI.getDefaultInstance(ctx)!!
    }

    @Test
    fun setupInstallsListenersAndALaterSetupReplacesTheDelegate() {
        val later = Recorder()
        plugin.setup(later)
        // A placement key with no command gives only the inline payload c1:home.
        api.inAppNotificationListener.beforeShow(mapOf("id" to "c1", "placementKey" to "home", "viewId" to "v1"))
        assertEquals(listOf("c1:home"), later.triggered.map { it.id })
        assertTrue(delegate.triggered.isEmpty())
    }

    @Test
    fun inAppCampaignReachesTheDelegateInOrder() {
        val listener = api.inAppNotificationListener
        // An empty map and a map with no id both yield no payload, so only the third call reaches
        // the delegate.
        listener.beforeShow(emptyMap())
        listener.beforeShow(mapOf("command" to "show", "viewId" to "v1"))
        listener.beforeShow(
            mapOf("wzrk_id" to "c1", "command" to "show", "anchorKey" to "btn", "placementKey" to "home", "viewId" to "v1"),
        )
        // The overlay comes before the inline payload: wzrk_id c1 with anchor btn gives
        // c1:SHOW:btn, then placement home gives c1:home.
        assertEquals(listOf("c1:SHOW:btn", "c1:home"), delegate.triggered.map { it.id })
    }

    @Test
    fun displayUnitExtrasReachTheDelegateUnderTheUnitId() {
        deliverUnits()
        // Unit u2 has no custom key-values and yields nothing; u1's custom_kv placement gives
        // u1:home.
        assertEquals(listOf("u1:home"), delegate.triggered.map { it.id })
        assertEquals("v2", delegate.triggered[0].content["viewId"])
    }

    @Test
    fun templateIsPresentedWithATrimmedKeyAndClosedWithIt() {
        // The template's jallanorKey var, trimmed, becomes the payload id, and the other vars go
        // through the mapper.
        val notification = presentTemplate(" abc ", "viewId" to "v1", "command" to "show")
        assertNotNull(api.getActiveContextForTemplate(TEMPLATE))
        assertEquals(listOf("abc"), delegate.triggered.map { it.id })
        assertEquals("SHOW", delegate.triggered[0].content["command"])
        // Closing the template reports the same key as invalidated once the main looper runs.
        api.coreState.templatesManager.closeTemplate(notification)
        ShadowLooper.idleMainLooper()
        assertNull(api.getActiveContextForTemplate(TEMPLATE))
        assertEquals(listOf("abc"), delegate.invalidated)
    }

    @Test
    fun templateWithABlankKeyIsDismissed() {
        // A blank key gives no campaign, and the template context is already gone right after
        // presentation.
        presentTemplate("  ")
        assertNull(api.getActiveContextForTemplate(TEMPLATE))
    }

    @Test
    fun inAppDismissalInvalidatesWzrkIdThenIdThenMsgId() {
        val listener = api.inAppNotificationListener
        listener.onDismissed(mapOf("id" to "i1", "wzrk_id" to "w1", "msg_id" to "m1"), null)
        listener.onDismissed(mapOf("msg_id" to "m2", "id" to "i2"), null)
        listener.onDismissed(mapOf("msg_id" to "m3"), null)
        // A map holding only campaignId invalidates nothing, so campaignId is not among the keys
        // read on dismissal.
        listener.onDismissed(mapOf("campaignId" to "c4"), null)
        assertEquals(listOf("w1", "i2", "m3"), delegate.invalidated)
    }

    @Test
    fun screenIsRecordedOnlyWhileSetUp() {
        plugin.forwardScreen("Checkout")
        plugin.teardown()
        plugin.forwardScreen("Other")
        // The stored screen name is the last one recorded, so seeing Checkout rather than Other
        // shows the call after teardown did nothing.
        assertEquals("Checkout", api.coreState.coreMetaData.screenName)
    }

    @Test
    fun onlyADismissedEventDismissesTheTemplateContext() {
        presentTemplate("abc")
        // The cepContext templateName tells the plugin which active template context an event
        // applies to.
        val payload = InAppPayload("abc", emptyMap(), mapOf("templateName" to TEMPLATE))
        plugin.notifyEvent(JallanorExperienceEvent.Impressed, payload)
        plugin.notifyEvent(JallanorExperienceEvent.Clicked(), payload)
        assertNotNull(api.getActiveContextForTemplate(TEMPLATE))
        plugin.notifyEvent(JallanorExperienceEvent.Dismissed, payload)
        assertNull(api.getActiveContextForTemplate(TEMPLATE))
    }

    @Test
    fun teardownRemovesListenersAndCallbacks() {
        plugin.teardown()
        // With the listener cleared, the display units and template close below check that no
        // other callback still reaches the old delegate.
        assertNull(api.inAppNotificationListener)
        deliverUnits()
        api.coreState.templatesManager.closeTemplate(presentTemplate("abc"))
        ShadowLooper.idleMainLooper()
        assertTrue(delegate.triggered.isEmpty() && delegate.invalidated.isEmpty())
    }

    @Test
    fun healthCheckIsHealthyOnlyWhileWired() {
        val healthy = plugin.healthCheck()
        assertTrue(healthy.isHealthy)
        // Metadata reports the identifier, whether a delegate is attached and whether the
        // CleverTap bridge is available.
        assertEquals(
            mapOf("identifier" to "clevertap", "delegateAttached" to true, "bridgeAvailable" to true),
            healthy.metadata,
        )
        plugin.teardown()
        val broken = plugin.healthCheck()
        assertFalse(broken.isHealthy)
        assertEquals(false, broken.metadata["delegateAttached"])
        assertEquals(false, broken.metadata["bridgeAvailable"])
    }

    private fun deliverUnits() {
        // Units are built from JSON by CleverTap's own parser and handed to the callback manager
        // as if loaded from the server.
        val units = listOf(
            """{"wzrk_id":"u1","type":"simple","content":[],"custom_kv":{"placementKey":"home","viewId":"v2"}}""",
            """{"wzrk_id":"u2","type":"simple","content":[]}""",
        ).map { CleverTapDisplayUnit.toDisplayUnit(JSONObject(it)) }
        api.coreState.callbackManager.notifyDisplayUnitsLoaded(ArrayList(units))
        ShadowLooper.idleMainLooper()
    }

    private fun presentTemplate(key: String, vararg vars: Pair<String, String>): CTInAppNotification {
        // A custom-code in-app named after TEMPLATE, whose vars carry the key and any extra
        // fields.
        val json = JSONObject(mapOf("ti" to "t1", "wzrk_id" to "t1_0", "type" to "custom-code", "templateName" to TEMPLATE))
            .put("vars", JSONObject(mapOf("jallanorKey" to key, *vars)))
        val notification = CTInAppNotification(json, false)
        val core = api.coreState
        // Presentation goes through the SDK's templates manager, so whatever presenter setup
        // registered for TEMPLATE receives it.
        core.templatesManager.presentTemplate(notification, core.inAppController, FileResourceProvider.getInstance(ctx, null))
        ShadowLooper.idleMainLooper()
        return notification
    }

    /**
     * Keeps every payload and invalidated id in arrival order, so tests can compare exact
     * sequences.
     */
    private class Recorder : JallanorCEPDelegate {
        val triggered = mutableListOf<InAppPayload>()
        val invalidated = mutableListOf<String>()

        override fun onCampaignTriggered(payload: InAppPayload) {
            triggered += payload
        }

        override fun onCampaignInvalidated(campaignId: String) {
            invalidated += campaignId
        }
    }

    private companion object {
        const val TEMPLATE = "JallanorTemplate"
    }
}
