package com.jallanor.engage

/** A customer engagement platform plugged into the Jallanor engage SDK. */
interface JallanorCEPPlugin {
    val identifier: String

    fun setup(delegate: JallanorCEPDelegate)

    fun forwardScreen(name: String)

    fun notifyEvent(event: JallanorExperienceEvent, payload: InAppPayload)

    fun teardown()

    fun healthCheck(): DiagnosticReport
}
