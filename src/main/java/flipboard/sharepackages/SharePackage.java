package flipboard.sharepackages;

import android.net.Uri;

/**
 * What a share sends: the item's id and urls, the shortened urls, the text and a rendered image.
 * It is also handed to Messenger as JSON, without the image.
 */
public class SharePackage {
    public String id;
    public String sourceURL;
    public String shortURL;
    public String sectionUrl;
    public String text;
    public transient Uri imageUri;
}
