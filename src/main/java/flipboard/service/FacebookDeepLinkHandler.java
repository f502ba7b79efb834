/*
 * Pass-through activity for links from the Facebook app: it records "facebook_app" as the
 * navigation source, opens the incoming URI through a resolve section and finishes at once,
 * whether or not data arrived.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.gui.section.SectionNavigator;
import flipboard.toolbox.CompressionUtil;

public class FacebookDeepLinkHandler extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            FlipboardManager.getInstanceStatic().setNavSource("facebook_app");
            Uri uri = intent.getData();
            if (uri != null) {
                FlipboardManager.getInstanceStatic().lastNavTarget = uri.toString();
                // The URI is encoded, prefixed with "url/", encoded again and appended to
                // "resolve/flipboard/" to form the section ID.
                SectionNavigator.fromSectionId("resolve/flipboard/" +
                        CompressionUtil.encode("url/" + CompressionUtil.encode(uri.toString()))).start(this, "facebook_app");
            }
        }
        finish();
    }
}
