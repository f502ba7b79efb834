/*
 * Holds three int identifiers in two nested classes, set in static initializers, so callers read
 * them at run time and do not inline them as constants.
 */
package com.twitter.sdk.android.core;

public final class i
{
    public static final class b {
        public static final int tw__activity_oauth;

        static {
            tw__activity_oauth = 2131493291;
        }
    }

    public static final class a_2 {
        public static final int tw__spinner;
        public static final int tw__web_view;

        static {
            tw__spinner = 2131297561;
            tw__web_view = 2131297562;
        }
    }
}
