package com.jallanor.engage

/** What the user did with a shown campaign. */
sealed class JallanorExperienceEvent {
    object Impressed : JallanorExperienceEvent()
    object Dismissed : JallanorExperienceEvent()
    class Clicked : JallanorExperienceEvent()
}
