// Part of a stand-in for the maker's bottom sheet library, which is not fetched here: a view
// transformer that is also told the translation at which the sheet peeks.
package com.flipboard.bottomsheet;

import android.view.View;

public abstract class BaseViewTransformer implements a_2 {
    public abstract void transformView(float translation, float maxTranslation, float peekedTranslation,
                                       BottomSheetLayout parent, View view);

    @Override
    public final void a(float translation, float maxTranslation, BottomSheetLayout parent, View view) {
        transformView(translation, maxTranslation, parent.peekedTranslation(), parent, view);
    }
}
