package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.app.R;

/**
 * A user's name, followed by a badge when the account is verified.
 */
public class UsernameTextView extends FLTextView {

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null or empty type means not verified and shows no badge.
     */
    public void setVerifiedType(String verifiedType) {
        int badge = verifiedType != null && !verifiedType.isEmpty() ? R.drawable.vip_account : 0;
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0);
    }
}
