package flipboard.terms

/** What [TermsOfUse.observers] reports about the first launch. */
abstract class FirstLaunchEvent
