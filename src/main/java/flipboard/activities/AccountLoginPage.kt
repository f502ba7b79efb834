package flipboard.activities

/**
 * The pages of the account login form, in the order of the form's view flipper. usageName is what
 * usage events report for the page.
 */
enum class AccountLoginPage(val index: Int, val usageName: String) {
    BUTTONS(0, "sign_in_options"),
    EMAIL_INPUT(1, "email_input"),
    DETAILS_INPUT(2, "details_input")
}
