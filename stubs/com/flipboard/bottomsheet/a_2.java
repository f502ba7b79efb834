// Part of a stand-in for the maker's bottom sheet library, which is not fetched here: changes the
// content view behind a sheet as the sheet moves.
package com.flipboard.bottomsheet;

import android.view.View;

public interface a_2 {
    /**
     * @param translation    how far the sheet is pulled up, from 0 (hidden) to maxTranslation
     * @param maxTranslation the sheet's full height
     * @param parent         the layout showing the sheet
     * @param view           the content view behind the sheet
     */
    void a(float translation, float maxTranslation, BottomSheetLayout parent, View view);
}
