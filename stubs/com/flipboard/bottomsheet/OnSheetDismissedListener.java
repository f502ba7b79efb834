// Part of a stand-in for the maker's bottom sheet library, which is not fetched here.
package com.flipboard.bottomsheet;

/** Hears that a sheet was dismissed and is gone. */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
