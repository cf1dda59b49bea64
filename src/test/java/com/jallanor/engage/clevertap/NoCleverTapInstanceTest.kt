/*
 * Confirms that setup fails with an IllegalStateException carrying a fixed message when CleverTap
 * has no default instance.
 */
package com.jallanor.engage.clevertap

import com.jallanor.engage.InAppPayload
import com.jallanor.engage.JallanorCEPDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** No credentials are set in this JVM, so CleverTap has no default instance. */
@RunWith(RobolectricTestRunner::class)
class NoCleverTapInstanceTest {
    @Test
    fun setupWithoutACleverTapInstanceThrows() {
        val delegate = object : JallanorCEPDelegate {
            override fun onCampaignTriggered(payload: InAppPayload) {}
            override fun onCampaignInvalidated(campaignId: String) {}
        }
        val error = assertThrows(IllegalStateException::class.java) {
            // The delegate does nothing; only the exception thrown from setup is checked.
            JallanorCleverTapPlugin(RuntimeEnvironment.getApplication()).setup(delegate)
        }
        assertEquals("CleverTap instance not available", error.message)
    }
}
