package com.jallanor.engage

/** The host side that receives campaigns from a CEP plugin. */
interface JallanorCEPDelegate {
    fun onCampaignTriggered(payload: InAppPayload)

    fun onCampaignInvalidated(campaignId: String)
}
