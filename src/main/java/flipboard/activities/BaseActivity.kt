package flipboard.activities

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The fragment base under the name some fragments use, with property delegates that read the
 * fragment's arguments.
 */
open class BaseActivity : FlipboardFragment() {

    /**
     * The fragment manager the fragment was added to; set when it attaches.
     */
    @JvmField
    protected var fragmentManager: FragmentManager? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        fragmentManager = getFragmentManager()
    }

    /**
     * Reads the string argument stored under key; null when it is absent.
     */
    class StringExtraProperty(private val key: String) : ReadOnlyProperty<Fragment, String?> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String? = thisRef.arguments?.getString(key)
    }

    /**
     * Reads the boolean argument stored under key; false when it is absent.
     */
    class BooleanExtraProperty(private val key: String) : ReadOnlyProperty<Fragment, Boolean> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean = thisRef.arguments?.getBoolean(key, false) ?: false
    }
}
