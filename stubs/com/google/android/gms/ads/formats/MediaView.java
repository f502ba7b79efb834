// A stand-in for Google Mobile Ads' MediaView, which is not served here: the place a native ad's
// video or main image is shown in. With no ads delivered it stays empty.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
