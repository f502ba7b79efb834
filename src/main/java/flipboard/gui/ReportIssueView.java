/*
 * A debug form inside a scroll view for filing an issue report. onFinishInflate looks up the
 * form's child views. It binds the type, area and repro spinners to the nested enums and a locale
 * spinner to every available locale. Each selection listener writes the choice back into a public
 * field, so callers read type, area, repro and selectedLocale to get the current form state. It
 * also fills in the reporter e-mail from the user's addresses or stored preferences, and feeds
 * reporter text changes through a filter and debounce chain.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import flipboard.resources.AppResources;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ErrorSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * Debug view for filing an issue report.
 */
public final class ReportIssueView extends ScrollView {
    FLBusyView loadingView;
    ImageView usernameStatus;
    public MaterialAutoCompleteTextView reporterField;
    public Spinner typeSpinner;
    public View areaLabel;
    public Spinner areaSpinner;
    public Spinner reproSpinner;
    public Spinner localeSpinner;
    public FLEditText summaryField;
    public FLEditText descriptionField;
    public ImageView attachmentView;
    /**
     * This default and the two below set the spinners' first selection through ordinal(), which
     * treats an adapter position as equal to the constant's ordinal.
     */
    public Types type = Types.Bug;
    public Area area = Area.NOTHING;
    public Repro repro = Repro.DidNotTry;
    /**
     * Set to the entry for the configured locale during inflation, then replaced on each spinner
     * selection.
     */
    public LocaleOption selectedLocale;
    /**
     * One entry per Locale.getAvailableLocales() result, in that order; its positions match the
     * locale spinner's.
     */
    public ArrayList<LocaleOption> locales;

    public ReportIssueView(Context context) {
        super(context);
    }

    public ReportIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReportIssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReportIssueView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected final void onFinishInflate() {
        // Every id looked up below must exist in the inflated layout with the matching type, or
        // the casts and setAdapter calls fail.
        super.onFinishInflate();
        loadingView = (FLBusyView) findViewById(AppResources.Id.debug_username_loading);
        usernameStatus = (ImageView) findViewById(AppResources.Id.debug_username_status);
        reporterField = (MaterialAutoCompleteTextView) findViewById(AppResources.Id.debug_reporter);
        typeSpinner = (Spinner) findViewById(AppResources.Id.debug_type);
        areaLabel = findViewById(AppResources.Id.debug_area_label);
        areaSpinner = (Spinner) findViewById(AppResources.Id.debug_area);
        reproSpinner = (Spinner) findViewById(AppResources.Id.debug_repro);
        localeSpinner = (Spinner) findViewById(AppResources.Id.debug_locale);
        summaryField = (FLEditText) findViewById(AppResources.Id.debug_summary);
        descriptionField = (FLEditText) findViewById(AppResources.Id.debug_description);
        attachmentView = (ImageView) findViewById(AppResources.Id.debug_attachment);

        // Built with a raw constructor, so getEnum's result is cast back to the enum type in the
        // listener.
        final EnumAdapter<Types> typeAdapter = new EnumAdapter(getContext(), Types.class);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setSelection(type.ordinal());
        typeSpinner.setOnItemSelectedListener(new OnItemSelectedAdapter() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps the public field in step with the spinner; the area and repro listeners
                // below do the same.
                type = (Types) typeAdapter.getEnum(position);
            }
        });

        final EnumAdapter<Area> areaAdapter = new EnumAdapter(getContext(), Area.class);
        areaSpinner.setAdapter(areaAdapter);
        areaSpinner.setSelection(area.ordinal());
        areaSpinner.setOnItemSelectedListener(new OnItemSelectedAdapter() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                area = (Area) areaAdapter.getEnum(position);
            }
        });

        final EnumAdapter<Repro> reproAdapter = new EnumAdapter(getContext(), Repro.class);
        reproSpinner.setAdapter(reproAdapter);
        reproSpinner.setSelection(repro.ordinal());
        reproSpinner.setOnItemSelectedListener(new OnItemSelectedAdapter() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                repro = (Repro) reproAdapter.getEnum(position);
            }
        });

        // The configured locale, matched below by display name.
        Locale currentLocale = getResources().getConfiguration().locale;
        int currentIndex = 0;

        locales = new ArrayList<>();

        for (Locale locale : Locale.getAvailableLocales()) {
            LocaleOption option = new LocaleOption(locale.getDisplayName(), locale.toString());
            locales.add(option);
            // Matches on display name rather than locale code; if several locales share a name the
            // last one wins, and if none match, index 0 is used.
            if (currentLocale.getDisplayName().equals(locale.getDisplayName())) {
                currentIndex = locales.size() - 1;
            }
        }

        final ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, locales);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Set before the listener is attached, so the field is valid even if no selection event
        // ever fires.
        selectedLocale = (LocaleOption) adapter.getItem(currentIndex);
        localeSpinner.setAdapter(adapter);
        localeSpinner.setSelection(currentIndex);
        localeSpinner.setOnItemSelectedListener(new OnItemSelectedAdapter() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedLocale = (LocaleOption) adapter.getItem(position);
            }
        });

        // Prefers the account's addresses; only when that is null does it fall back to the saved
        // set, which is empty if nothing is stored under that key.
        List<String> addresses = FlipboardManager.getInstanceStatic().getUser().getEmailAddresses();
        if (addresses == null) {
            // Copying the TreeSet gives the fallback list in sorted order, so its first entry is
            // the one chosen.
            addresses = new ArrayList(FlipboardManager.getDefaultPreferences().getStringSet("report_issue_previously_used_email_addresses", new TreeSet()));
        }
        if (!addresses.isEmpty()) {
            // Only the first address is pre-filled; with an empty list the field stays blank.
            reporterField.setText(addresses.get(0));
        }
        addresses.removeAll(Collections.singleton(null));

        // Blank text is dropped before debounce, so it does not restart the 500 ms timer. Only
        // text that has then stayed unchanged for 500 ms and matches Patterns.EMAIL_ADDRESS
        // reaches the main thread. The last filter passes every value.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(reporterField).filter(new Func1<CharSequence, Boolean>() {
            @Override
            public Boolean call(CharSequence s) {
                return !s.toString().trim().isEmpty();
            }
        }).debounce(500L, TimeUnit.MILLISECONDS).filter(new Func1<CharSequence, Boolean>() {
            @Override
            public Boolean call(CharSequence s) {
                return Patterns.EMAIL_ADDRESS.matcher(s).matches();
            }
        }).observeOn(AndroidSchedulers.mainThread()).filter(new Func1<CharSequence, Boolean>() {
            @Override
            public Boolean call(CharSequence s) {
                return true;
            }
        }).subscribe(new ErrorSubscriber());
    }

    /**
     * Reproducibility choices. The label is what toString returns; the value is a code string.
     */
    public enum Repro {
        DidNotTry("I didn't try", "10920"),
        Always("Always", "10921"),
        Sometimes("Sometimes", "10922"),
        Rarely("Rarely", "10923");

        public String value;
        String label;

        Repro(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public final String toString() {
            return this.label;
        }

        /**
         * Linear reverse lookup by code; for example "10922" gives Sometimes. An unknown or null
         * code throws IllegalArgumentException.
         */
        public static Repro of(String value) {
            for (Repro repro : values()) {
                if (repro.value.equals(value)) {
                    return repro;
                }
            }
            throw new IllegalArgumentException("Invalid value");
        }
    }

    /**
     * Issue type with a code string and no label, so toString gives the constant's name.
     */
    public enum Types {
        Bug("1"),
        Improvement("4");

        public String value;

        Types(String value) {
            this.value = value;
        }

        /**
         * Same lookup as Repro.of: it returns the constant whose code equals the argument, and
         * throws for anything else.
         */
        public static Types of(String value) {
            for (Types types : values()) {
                if (types.value.equals(value)) {
                    return types;
                }
            }
            throw new IllegalArgumentException("Invalid value");
        }
    }

    /**
     * Product area; toString returns the label, with no code or reverse lookup.
     */
    public enum Area {
        NOTHING(""),
        AND("Android (AND)"),
        LOC("UI String localisation (LOC)"),
        TOP("Wrong topic data (TOP)"),
        AML("Wrong article extraction (AML)"),
        PLAT("General Platform (PLAT)");

        String label;

        Area(String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }

    /**
     * A spinner entry for one locale: ArrayAdapter shows toString, which is the display name, and
     * localeCode holds Locale.toString(), such as "en_US".
     */
    public static final class LocaleOption {
        String displayName;
        public String localeCode;

        public LocaleOption(String displayName, String localeCode) {
            this.displayName = displayName;
            this.localeCode = localeCode;
        }

        @Override
        public final String toString() {
            return this.displayName;
        }
    }
}
