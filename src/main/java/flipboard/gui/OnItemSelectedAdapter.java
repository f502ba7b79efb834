package flipboard.gui;

import android.widget.AdapterView;

/**
 * An OnItemSelectedListener for callers that only need onItemSelected.
 */
public abstract class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
