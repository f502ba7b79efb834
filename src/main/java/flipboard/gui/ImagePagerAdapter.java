/*
 * Builds one pager page per item, each an image view that fills the page and is center-cropped,
 * with the image a subclass picks for that item. The view made in instantiateItem is also the
 * page's key object, so destroyItem removes it directly and isViewFromObject compares by identity.
 */
package flipboard.gui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import flipboard.model.Image;
import flipboard.util.ImageManager;

/**
 * Pager adapter showing one full-page, center-cropped image per item; subclasses say which image.
 */
public abstract class ImagePagerAdapter extends PagerAdapter {

    /**
     * Kept as the same list reference, so getCount follows its current size.
     */
    private final List<?> items;

    public ImagePagerAdapter(List<?> items) {
        this.items = items;
    }

    public abstract Image getImage(Object item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Image image = getImage(items.get(position));
        // A null image still yields an empty view, so the pager keeps a page at that position.
        if (image != null) {
            ImageManager.INSTANCE.with(container.getContext()).withImage(image).into(imageView);
        }
        // Filling the page in both directions lets CENTER_CROP scale the image to cover it and cut
        // the overflow.
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
