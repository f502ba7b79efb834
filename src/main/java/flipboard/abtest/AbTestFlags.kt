package flipboard.abtest

/**
 * Switches set by the client-side A/B tests in [ExperimentManager].
 */
object AbTestFlags {
    /** Test 246: on for group 3 only. */
    @JvmStatic
    var enabled2: Boolean = false
}
