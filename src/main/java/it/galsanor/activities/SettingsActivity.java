/*
 * Shows the app settings: an auto-reconnect toggle stored as "1" or "0", a language picker over
 * the seven APP_LANGUAGES locales, and the app version. Picking a language other than the current
 * one changes the shared Resources configuration, returns RESULT_OK and closes the activity. A
 * file-pick result is only resolved to a path and logged.
 */
package it.galsanor.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.galsanor.R;
import it.galsanor.managers.DescriptionsManager;
import it.galsanor.managers.DeviceStorageManager;
import it.galsanor.managers.EnumerationsManager;
import it.galsanor.utils.Utils;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SettingsActivity extends BaseActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    public static final int PICKFILE_REQUEST_CODE = 0x100;


    /**
     * Indexes into APP_LANGUAGES, so each value must match that array's order.
     */
    private static final int IDX_IT = 0;
    private static final int IDX_EN = 1;
    private static final int IDX_DE = 2;
    private static final int IDX_FR = 3;
    private static final int IDX_ES = 4;
    private static final int IDX_TR = 5;
    private static final int IDX_ZH = 6;

    /**
     * The order also fixes the spinner positions: item n of the spinner is APP_LANGUAGES[n], and
     * onItemSelected relies on that.
     */
    public static Locale[] APP_LANGUAGES = new Locale[]{
            Locale.ITALY,
            Locale.ENGLISH,
            Locale.GERMAN,
            Locale.FRENCH,
            new Locale("es"),
            new Locale("tr"),
            Locale.CHINESE,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        drawContent();
        setTopBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a successful pick the Uri and its resolved path are only logged; nothing is stored.
        switch (requestCode) {
            case PICKFILE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();

                    Log.d(TAG, "File Uri: " + uri.toString());

                    String path = DeviceStorageManager.getPathFromUri(this, uri);
                    Log.d(TAG, "File Path: " + path);
                }
                break;

            default:
                break;
        }

        // Called for every request code, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTopBar() {
        ImageView backButton = (ImageView) findViewById(R.id.top_bar_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText(getString(R.string.settings_title));
    }

    private void drawContent() {
        // The default "1" turns the toggle on when nothing was stored. A stored value that is not
        // a number parses to 0, so the toggle shows off.
        int autoRecValueInt = NumberUtils.toInt(DeviceStorageManager.getAppSettings(this, "auto_recconnect", "1"), 0);
        ToggleButton autoRec = (ToggleButton) findViewById(R.id.settings_auto_reconnect_button);
        autoRec.setChecked(autoRecValueInt == 1);
        autoRec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceStorageManager.storeAppSettings(SettingsActivity.this, "auto_recconnect", isChecked ? "1" : "0");
            }
        });

        // Maps the device language code onto an entry of APP_LANGUAGES. For example "de" picks
        // German. Any unlisted code, such as "ja", falls back to Locale.ENGLISH, which is the same
        // constant as APP_LANGUAGES[IDX_EN].
        Locale deviceLocale = getResources().getConfiguration().locale;
        Locale matchedLocale;
        if (deviceLocale.getLanguage().contains("it")) {
            matchedLocale = APP_LANGUAGES[IDX_IT];
        } else if (deviceLocale.getLanguage().contains("de")) {
            matchedLocale = APP_LANGUAGES[IDX_DE];
        } else if (deviceLocale.getLanguage().contains("es")) {
            matchedLocale = APP_LANGUAGES[IDX_ES];
        } else if (deviceLocale.getLanguage().contains("fr")) {
            matchedLocale = APP_LANGUAGES[IDX_FR];
        } else if (deviceLocale.getLanguage().contains("tr")) {
            matchedLocale = APP_LANGUAGES[IDX_TR];
        } else if (deviceLocale.getLanguage().contains("zh")) {
            matchedLocale = APP_LANGUAGES[IDX_ZH];
        } else {
            matchedLocale = Locale.ENGLISH;
        }

        // Nomi delle lingue supportate, scritti nella lingua corrente
        final Locale current = matchedLocale;
        // count walks the array in order, so label n names APP_LANGUAGES[n].
        String[] spinnerItem = new String[APP_LANGUAGES.length];
        int count = 0;
        for (Locale lang : APP_LANGUAGES) {
            spinnerItem[count++] = lang.getDisplayLanguage(current);
        }

        Spinner langSpinner = (Spinner) findViewById(R.id.settings_select_language_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_selected, spinnerItem);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        langSpinner.setAdapter(adapter);

        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting the selection below also raises this callback with the current language.
                // The equality check ignores that, so the activity does not change locale and
                // close on its own.
                Locale newLocale = APP_LANGUAGES[position];
                if (!newLocale.equals(current))
                    changeAppLocale(APP_LANGUAGES[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // indexOf always finds current, because each branch above, including the English fallback,
        // picks an element of APP_LANGUAGES.
        langSpinner.setSelection(ArrayUtils.indexOf(APP_LANGUAGES, current));

        TextView versionApp = (TextView) findViewById(R.id.settings_version);
        versionApp.setText(getString(R.string.version) + " " + Utils.getAppVersionName(SettingsActivity.this));
    }

    /**
     * The locale is changed in the shared Resources configuration, and this activity then closes
     * with RESULT_OK instead of redrawing itself in the new language.
     */
    public void changeAppLocale(Locale locale) {
        DescriptionsManager.getInstance(this).needReload();
        EnumerationsManager.getInstance(this).needReload();

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);

        setResult(RESULT_OK);
        finish();
    }

}
