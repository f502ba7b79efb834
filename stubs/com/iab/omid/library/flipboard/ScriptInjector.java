// A stand-in for the IAB Open Measurement SDK's ScriptInjector (the maker's build of it), which
// is not fetched here: it puts a script into an HTML document.
package com.iab.omid.library.flipboard;

import java.util.Locale;

public final class ScriptInjector {
    private ScriptInjector() {
    }

    /**
     * Returns the HTML with the script added as the first element of its head, or right after the
     * html tag when there is no head, or in front of everything when there is neither.
     */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        String script = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        String lower = html.toLowerCase(Locale.US);
        int insertAt = endOfOpeningTag(lower, "<head");
        if (insertAt < 0) {
            insertAt = endOfOpeningTag(lower, "<html");
        }
        if (insertAt < 0) {
            return script + html;
        }
        return html.substring(0, insertAt) + script + html.substring(insertAt);
    }

    /** The index just past the first opening tag with this name, or -1 if there is none. */
    private static int endOfOpeningTag(String html, String tagStart) {
        int from = 0;
        while (true) {
            int start = html.indexOf(tagStart, from);
            if (start < 0) {
                return -1;
            }
            int next = start + tagStart.length();
            if (next < html.length() && (html.charAt(next) == '>' || Character.isWhitespace(html.charAt(next)))) {
                int end = html.indexOf('>', next);
                return end < 0 ? -1 : end + 1;
            }
            from = next;
        }
    }
}
