package flipboard.activities

import flipboard.app.R

/**
 * The steps of the email page: entering the email (for sign-in or sign-up, or for sign-in only),
 * then the password of an existing account or of a new one. Each step has its own texts.
 */
enum class EmailInputPageState(val headerTextResId: Int, val subheaderTextResId: Int, val buttonTextResId: Int) {
    INPUT_EMAIL(R.string.account_login_email_header, R.string.fl_account_email_label, R.string.next_button),
    INPUT_EMAIL_LOGIN_ONLY(R.string.login_alert_title, R.string.fl_account_email_label, R.string.next_button),
    INPUT_PASSWORD_LOGIN(R.string.login_alert_title, R.string.fl_account_email_label, R.string.login_button),
    INPUT_PASSWORD_SIGNUP(R.string.create_account_prompt_title, R.string.password_minimum_length_info, R.string.fl_account_create_button_title)
}
