package flipboard.gui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter listing the constants of an enum in declaration order, each shown by its
 * toString().
 */
public class EnumAdapter<E extends Enum<E>> extends ArrayAdapter<E> {

    public EnumAdapter(Context context, Class<E> enumClass) {
        super(context, android.R.layout.simple_spinner_item, enumClass.getEnumConstants());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /** The constant at the given position, which is its ordinal. */
    public E getEnum(int position) {
        return getItem(position);
    }
}
