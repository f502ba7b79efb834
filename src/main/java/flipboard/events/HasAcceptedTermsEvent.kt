package flipboard.events

import flipboard.terms.FirstLaunchEvent

/** The user's acceptance of the terms of use changed: accepted, or withdrawn on logging out. */
class HasAcceptedTermsEvent(val accepted: Boolean) : FirstLaunchEvent()
