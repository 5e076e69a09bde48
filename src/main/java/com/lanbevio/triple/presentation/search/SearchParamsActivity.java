/*
 * Lets the user set search filters (wanted gender, age range, location use, a content checkbox and
 * app language) and stores them in default SharedPreferences. onCreate loads saved values into the
 * views, falling back to resource defaults or the device locale. It also wires listeners that keep
 * the gender field, age labels and geo checkbox in step with the screen. SaveProfile reads those
 * same views back, writes every key and closes the screen; in first-run mode it then opens
 * SearchActivity, while with the "update" extra it asks Triple.syncManager to send the settings.
 * Location availability is re-checked on creation, on each tick of the geo checkbox and on return
 * from the system location settings.
 */
package com.lanbevio.triple.presentation.search;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevio.triple.R;
import com.lanbevio.triple.Triple;

import java.util.Locale;

import unnamed.DebugLog;

//======== Экран для ввода пользователем параметров поиска
public class SearchParamsActivity extends AppCompatActivity {
    /**
     * Set from the "update" intent extra in onCreate; it switches the save button label, and
     * decides between opening SearchActivity and syncing after SaveProfile.
     */
    boolean updateMode;    //режим обновления
    /**
     * Written by the radio group listener and saved as "searchGender"; 2 is also the default when
     * nothing is stored.
     */
    int gender;            // Пол    0 - women, 1 - men, 2 -any.
    LinearLayout top_layout; // Верхний LinearLayout экрана
    TextView genderType;      // TextView для надписи Пол
    RadioGroup radioGroup;
    Spinner langSpinner;

    TextView searchAgeFromValue;  // TextView для значения Поиска "От"
    TextView searchAgeToValue;    // TextView для значения Поиска "До"
    TextView turnOnGeoTextView;
    CheckBox useGeoCheckBox;
    CheckBox seekNotVulgarCheckBox;

    /**
     * Static, so the last created instance's preferences stay reachable through the class;
     * SaveProfile replaces the editor on every save.
     */
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor preferencesEditor;

    /**
     * Maps a language code to a spinner position; positions must match the order of the LangOpt
     * array and the reverse switch in SaveProfile. Both "ru" and "uk" land on 0, so a device
     * locale of "uk" is saved back as "ru"; any unlisted code, such as "ja", selects 1, which
     * SaveProfile saves as "en".
     */
    private void selectLanguage(String lang) {
        switch (lang) {
            case "ru": langSpinner.setSelection(0); break;
            case "uk": langSpinner.setSelection(0); break;
            case "en": langSpinner.setSelection(1); break;
            case "pt": langSpinner.setSelection(2); break;
            case "es": langSpinner.setSelection(3); break;
            case "de": langSpinner.setSelection(4); break;
            case "fr": langSpinner.setSelection(5); break;
            case "it": langSpinner.setSelection(6); break;
            default: langSpinner.setSelection(1); break;
        }
    }

    /**
     * Checking a button fires the radio group listener, which sets the gender label and writes the
     * same value back to the field; a stored value outside 0 to 2 leaves no button checked.
     */
    private void checkGenderRadio() {
        switch (gender) {
            case 0:
                radioGroup.check(R.id.radioFemale);
                break;
            case 1:
                radioGroup.check(R.id.radioMale);
                break;
            case 2:
                radioGroup.check(R.id.radioAny);
                break;
        }
    }


    /**
     * Both pickers start from the numbers shown in the two labels, so those labels must always
     * hold integer text; the range comes from the AgeSeekBarMin and AgeSeekBarMax resources and
     * the wheels do not wrap.
     */
    private void showAgeDialog() {//показать диалоговое окно для выбора диапазона возраста
        final Dialog dialog = new Dialog(SearchParamsActivity.this);
        dialog.setTitle(R.string.enterFriendAge);
        dialog.setContentView(R.layout.double_num_picker);

        TextView btn_yes = dialog.findViewById(R.id.buttonYes);

        final NumberPicker fromPicker = dialog.findViewById(R.id.numberPicker1);
        fromPicker.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));
        fromPicker.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));
        fromPicker.setValue(Integer.parseInt(searchAgeFromValue.getText().toString()));
        fromPicker.setWrapSelectorWheel(false);

        final NumberPicker toPicker = dialog.findViewById(R.id.numberPicker2);
        toPicker.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));
        toPicker.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));
        toPicker.setValue(Integer.parseInt(searchAgeToValue.getText().toString()));
        toPicker.setWrapSelectorWheel(false);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Equal bounds such as 25 to 25 are accepted; for 30 to 25 a centred toast appears
                // and the dialog stays open so the user can correct it.
                if (fromPicker.getValue() <= toPicker.getValue()) {
                    searchAgeFromValue.setText(String.valueOf(fromPicker.getValue()));
                    searchAgeToValue.setText(String.valueOf(toPicker.getValue()));
                    dialog.dismiss();
                }
                else {
                    Toast toast = Toast.makeText(getApplicationContext(),getResources().getString(R.string.wrong_age), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();}
            }
        });
        dialog.show();//show dialog
    }

    /**
     * Only the network provider is checked, and if that query throws the provider counts as
     * disabled. The result shows either the geo checkbox or the tappable notice that opens
     * location settings, never both, and is returned so callers can correct the checkbox.
     */
    public boolean updateLocationState() {
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        boolean networkEnabled = false;
        try { networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
        catch(Exception ex) { }

        DebugLog.trace();
        boolean locationOK = false;

        if (networkEnabled) {
            locationOK = true;
            useGeoCheckBox.setVisibility(View.VISIBLE);
            turnOnGeoTextView.setText("");
            turnOnGeoTextView.setVisibility(View.INVISIBLE);
        } else {
            locationOK = false;
            useGeoCheckBox.setVisibility(View.INVISIBLE);
            //поместить надпись о необходимости включить GPS
            turnOnGeoTextView.setText(Html.fromHtml(getString(R.string.noGPS)));
            turnOnGeoTextView.setVisibility(View.VISIBLE);
        }
        return locationOK;
    }

    public void SaveProfile(View view) {//нажатие на кнопку Сохранить
        // Values are read straight from the views, so the age labels must hold the integers set by
        // onCreate or the age dialog.
        int age_from_value = Integer.parseInt(searchAgeFromValue.getText().toString());
        int age_to_value = Integer.parseInt(searchAgeToValue.getText().toString());
        preferencesEditor = preferences.edit();
        //Определяем тип Пола и запоминаем это в SharedPreferences
        preferencesEditor.putInt("searchGender", gender);
        preferencesEditor.putInt("searchAgeFromValue", age_from_value);
        preferencesEditor.putInt("searchAgeToValue", age_to_value);
        preferencesEditor.putBoolean("useGeoLocation", useGeoCheckBox.isChecked());
        // The search settings send the last network location as the raw bits of each double.
        if (useGeoCheckBox.isChecked()) try {
            // getLastKnownLocation returns null when no fix exists; that exception, like any other
            // here, is swallowed and earlier latitude and longitude values stay in the
            // preferences.
            android.location.Location l = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            preferencesEditor.putLong("latitude", Double.doubleToRawLongBits(l.getLatitude())).putLong("longitude", Double.doubleToRawLongBits(l.getLongitude()));
        } catch (Exception ex) { }
        preferencesEditor.putBoolean("seekNotVulgar", seekNotVulgarCheckBox.isChecked());
        // Written as true on every save regardless of the box, as is "registrationComplete" just
        // below.
        preferencesEditor.putBoolean("vulgarChecked", true);

        preferencesEditor.putBoolean("registrationComplete", true);

        // Stays "en" for any position outside 0 to 6, such as -1 when the spinner has no
        // selection.
        String MyLang = "en";
        switch (langSpinner.getSelectedItemPosition()) {
            case 0: MyLang = "ru"; break;
            case 1: MyLang = "en"; break;
            case 2: MyLang = "pt"; break;
            case 3: MyLang = "es"; break;
            case 4: MyLang = "de"; break;
            case 5: MyLang = "fr"; break;
            case 6: MyLang = "it"; break;
        }
        preferencesEditor.putString("MyLang", MyLang);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so code run after this call already sees the new values.
        preferencesEditor.apply();
        DebugLog.trace();
        // The screen finishes before the next step; an activity can still start another while
        // finishing, so SearchActivity opens without this screen left beneath it.
        finish();

        if (!updateMode) startActivity(new Intent(this, SearchActivity.class));
        else Triple.syncManager.sendSearchSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.trace();

        // Request code 1 is the one used when the notice opens system location settings; on return
        // the location state is re-read so the checkbox or notice matches what the user chose
        // there.
        if (requestCode == 1) {
            DebugLog.trace();
            updateLocationState();
        }
    }

    /**
     * Вызывается при первом создании активити
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.trace();

        Intent intent = getIntent();
        // A missing extra means first-run mode.
        updateMode = intent.getBooleanExtra("update", false);

        getSupportActionBar().hide();
        setContentView(R.layout.search_params);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (updateMode) ((TextView)findViewById(R.id.nextButtonText)).setText(R.string.ok);
        int my_gender = preferences.getInt("myGender", 0);

        langSpinner = findViewById(R.id.langSpinner);
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.LangOpt));
        langSpinner.setAdapter(adapter);

        // An empty stored value means no language was ever saved, so the device locale picks the
        // initial spinner position.
        String myLang = preferences.getString("MyLang", "");
        if (myLang.equals("")) {
            String defLang = Locale.getDefault().getLanguage();
            selectLanguage(defLang);
        } else selectLanguage(myLang);

        top_layout = findViewById(R.id.top_linear); // Устанавливаем цвет верхнего фона в зависимости от пола

        // Only genders 0 and 1 change the background; any other value keeps the layout's own
        // colour.
        if (my_gender == 0) top_layout.setBackgroundResource(R.color.reg_woman);
        else if (my_gender == 1) top_layout.setBackgroundResource(R.color.reg_man);

        genderType = findViewById(R.id.gender_type);// Устанавливаем текст в зависимости от пола
        radioGroup = findViewById(R.id.radioGroup);
        // обработчик переключения радиокнопок
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioFemale:
                    genderType.setText(getResources().getText(R.string.gender_female));
                    gender = 0;
                    break;
                case R.id.radioMale:
                    genderType.setText(getResources().getText(R.string.gender_male));
                    gender = 1;
                    break;
                case R.id.radioAny:
                    genderType.setText(getResources().getText(R.string.gender_any));
                    gender = 2;
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), "No choice", Toast.LENGTH_SHORT).show();
                    break;
            }
        });

        gender = preferences.getInt("searchGender", 2);
        checkGenderRadio();

        //показ диалога для выбора диапазона возраста
        searchAgeFromValue = findViewById(R.id.searchAgeFromValue);
        // Missing keys fall back to the AgeSeekBarFrom and AgeSeekBarTo resource integers; the
        // labels then feed both the age dialog and SaveProfile.
        int ageFrom = preferences.getInt("searchAgeFromValue", getResources().getInteger(R.integer.AgeSeekBarFrom));
        searchAgeFromValue.setText(String.valueOf(ageFrom));
        searchAgeFromValue.setOnClickListener(v -> showAgeDialog());

        searchAgeToValue = findViewById(R.id.searchAgeToValue);
        int ageTo = preferences.getInt("searchAgeToValue", getResources().getInteger(R.integer.AgeSeekBarTo));
        searchAgeToValue.setText(String.valueOf(ageTo));
        searchAgeToValue.setOnClickListener(v -> showAgeDialog());

        useGeoCheckBox = findViewById(R.id.useGeoLocation);
        turnOnGeoTextView = findViewById(R.id.noGPSNotification);
        // Initial text only; updateLocationState below decides whether the notice or the checkbox
        // is visible.
        turnOnGeoTextView.setText(Html.fromHtml(getString(R.string.noGPS)));
        turnOnGeoTextView.setOnClickListener(v -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1));
        updateLocationState();
        boolean geoChecked = preferences.getBoolean("useGeoLocation", false);
        useGeoCheckBox.setChecked(geoChecked);

        // Ticking the box re-runs the location check and unticks it again when the network
        // provider is off; unticking needs no check.
        useGeoCheckBox.setOnClickListener(v -> {
            if (useGeoCheckBox.isChecked()) {
                boolean locationOK = updateLocationState();
                useGeoCheckBox.setChecked(locationOK);
            }
        });

        seekNotVulgarCheckBox = findViewById(R.id.seekNotVulgar);
        boolean seekNotVulgar = preferences.getBoolean("seekNotVulgar", false);
        seekNotVulgarCheckBox.setChecked(seekNotVulgar);

        // In update mode the sync manager is told the screen opened; the matching
        // sendSearchSettings call comes from SaveProfile.
        if (updateMode) Triple.syncManager.onSearchParamsOpened();
    }


    /**
     * These lifecycle overrides only delegate to the superclass; location state is refreshed
     * through onActivityResult rather than on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
