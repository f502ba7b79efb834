package flipboard.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The kinds of one-time hints the app shows; Id marks a string that names one.
 */
public final class HintType {
    private HintType() {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Id {
    }
}
