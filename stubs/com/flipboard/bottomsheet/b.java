// Part of a stand-in for the maker's bottom sheet library, which is not fetched here: the
// dismissed listener under the name some callers use (see OnSheetDismissedListener).
package com.flipboard.bottomsheet;

public interface b {
    void a(BottomSheetLayout bottomSheetLayout);
}
