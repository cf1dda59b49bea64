/*
 * Wires the plugin to a printing delegate, prints the health report, forwards one screen name,
 * tears down and prints the report again so the two states can be compared. Account, token and
 * screen come from system properties, with test defaults.
 */
package com.jallanor.engage.clevertap

import com.clevertap.android.sdk.CleverTapAPI
import com.jallanor.engage.InAppPayload
import com.jallanor.engage.JallanorCEPDelegate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the host app's part: `mvn -B -q test -Dtest=ExampleHost -Dscreen=Checkout`.
 * CleverTap's servers are not reached: both domains point at localhost.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        CleverTapAPI.changeCredentials(
            System.getProperty("clevertap.account", "TEST-ACCOUNT"),
            System.getProperty("clevertap.token", "TEST-TOKEN"),
            "localhost",
            "localhost",
        )
        val plugin = JallanorCleverTapPlugin(RuntimeEnvironment.getApplication())
        plugin.setup(object : JallanorCEPDelegate {
            override fun onCampaignTriggered(payload: InAppPayload) {
                println("campaign ${payload.id}: ${payload.content} ${payload.cepContext}")
            }

            override fun onCampaignInvalidated(campaignId: String) {
                println("invalidated $campaignId")
            }
        })
        println(plugin.healthCheck())
        plugin.forwardScreen(System.getProperty("screen", "Home"))
        // After teardown the second report should show the delegate and bridge detached, as the
        // plugin test checks.
        plugin.teardown()
        println(plugin.healthCheck())
    }
}
