package flipboard.gui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer for background pagers: the pages stay in place and cross-fade instead of
 * sliding.
 */
public class BackgroundPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(-position * page.getWidth());
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
