/*
 * Registration and profile-edit screen: it collects name, age, gender and an optional cropped
 * avatar, and stores them in Triple.preferences. On first registration it also takes a Google
 * account email as the login. onCreate binds the views and either shows the user policy or goes
 * straight to loadSavedProfile. That path runs the permission check, which leads to the account
 * chooser or account scan, and runtime results come back through onRequestPermissionsResult and
 * onActivityResult. SaveProfile validates the form, persists it and then either opens search
 * parameters (first run) or sends the registration (update mode).
 */
package com.lanbevio.triple.presentation.account;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanbevio.triple.R;
import com.lanbevio.triple.Triple;
import com.lanbevio.triple.FileStore;
import com.lanbevio.triple.presentation.offline.OfflineUserAdapter;
import com.lanbevio.triple.presentation.search.SearchParamsActivity;
import com.lanbevio.triple.CryptoUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.DebugLog;

public class MyAccountActivity extends AppCompatActivity {
    private static final int REQUEST_ACCOUNT_EMAIL = 100;
    private static final int REQUEST_APP_SETTINGS = 7;
    private static final int PICK_REQUEST = 1;
    private static final int CROP_IMAGE_REQUEST = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;
    private static final int CROP_IMAGE_ERROR_RESULT = CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE;

    Intent pickImageIntent;
    boolean updateMode;
    LinearLayout topLayout;
    EditText nameInput;
    String avatarPath;
    AlertDialog permissionDialog;

    private EditText ageInput;
    ImageView avatarView;
    Boolean avatarLoaded = false;
    int gender;
    TextView genderLabel;
    RadioGroup genderGroup;
    private int myId;
    public static SharedPreferences.Editor prefsEditor;
    private String loginEmail;


    /**
     * Only offered when no "MyId" is stored, so an account is picked only before one exists.
     * Cancelling the chooser finishes the activity.
     */
    void chooseGoogleAccount() {
        if (myId == 0) {
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    false, getString(R.string.accountDescription), null, null,
                    null);
            startActivityForResult(intent, REQUEST_ACCOUNT_EMAIL);
        }
    }

    public void SaveProfile(View view) {
        // validateProfile returns 0 on success or a string resource id, so the same value is
        // passed to makeText as the message resource.
        int errorCode = validateProfile();
        FirebaseCrashlytics.getInstance().log("SaveProfile errorCode=" + errorCode);

        if (errorCode == 0) {
            saveProfileData();
            finish();
            // Update mode comes from the "update" intent extra: a first registration continues to
            // search parameters, an edit only pushes the new profile.
            if (!updateMode) {
                startActivity(new Intent(this, SearchParamsActivity.class));
            } else {
                Triple.syncManager.sendRegistration();
            }
        }
        else {
            Toast toast = Toast.makeText(getApplicationContext(),
                    errorCode, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Kept in a field so onRequestPermissionsResult can dismiss it once every permission is
     * granted; OK leads to the system settings, Cancel closes the screen.
     */
    public void showPermissionDeniedDialog(List<String> permissionNames) {
        permissionDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.noPermissionsDialogTitle)
                .setCancelable(false)
                .setMessage(TextUtils.join("\n", permissionNames))
                .setPositiveButton(R.string.ok, (dialog, id) -> openAppSettings())
                .setNegativeButton(R.string.cancel, (dialog, id) -> finish())
                .show();
    }

    public void openAppSettings() {
        // Uses REQUEST_APP_SETTINGS so that returning from settings makes onActivityResult run
        // checkPermissions again.
        startActivityForResult(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + this.getPackageName())),
                REQUEST_APP_SETTINGS);

    }

    public void showAgePicker() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.num_picker);
        Button setBtn = dialog.findViewById(R.id.button1);
        Button cancelBtn = dialog.findViewById(R.id.button2);
        final NumberPicker picker = dialog
                .findViewById(R.id.numberPicker1);
        dialog.setTitle(R.string.hint_age);

        picker.setMaxValue(getResources().getInteger(R.integer.AgeSeekBarMax));
        picker.setMinValue(getResources().getInteger(R.integer.AgeSeekBarMin));

        // The age field only ever holds digits, either from this picker or from the saved "MyAge",
        // so parseInt is fed numeric text.
        if(!ageInput.getText().toString().isEmpty()) {
            picker.setValue(Integer.parseInt(ageInput.getText().toString()));
        } else {
            picker.setValue(getResources().getInteger(R.integer.AgeSeekBarFrom));
        }

        picker.setWrapSelectorWheel(false);

        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ageInput.setText(String
                        .valueOf(picker.getValue()));
                dialog.dismiss();

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    private void loadSavedProfile() {
        // myId must be read before checkPermissions, because chooseGoogleAccount only opens the
        // chooser while it is still 0.
        myId = Triple.preferences.getInt("MyId", 0);
        checkPermissions();

        gender = Triple.preferences.getInt("myGender", 0);
        String myName = Triple.preferences.getString("MyName", "");
        nameInput.setText(myName);
        int age = Triple.preferences.getInt("MyAge", 0);
        // A stored age of 0 means none was saved; the field stays empty, so validateProfile still
        // demands an age.
        if (age > 0) {
            ageInput.setText(Integer.toString(age));
        }
    }

    private void checkPermissions() {
        FirebaseCrashlytics.getInstance().log("addAllPermissions ");
        List<String> permissionsList = new ArrayList<>();
        // The permission is checked and collected first, so in update mode a missing GET_ACCOUNTS
        // is still requested; account lookup only happens on first registration and when the
        // permission is already granted.
        if (checkAndCollectPermission(permissionsList, Manifest.permission.GET_ACCOUNTS) && !updateMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) chooseGoogleAccount();
            else findAccountEmail();
        } else FirebaseCrashlytics.getInstance().log("no GET_ACCOUNTS permission ");

        checkAndCollectPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Any missing permissions are requested together, and the answer is handled in
        // onRequestPermissionsResult.
        if (permissionsList.size() > 0) requestMissingPermissions(permissionsList);
    }

    public void loadAvatarIfExists() {
        File img = new File(avatarPath);
        if (img.exists()) {
            // Setting this stops updateGenderIcon from replacing the picture with a gender
            // placeholder. It is set even if the file later fails to decode.
            avatarLoaded = true;
            DebugLog.d();
            showAvatar(avatarPath);
        }
    }

    /**
     * Returns true when the permission is granted; otherwise appends it to permissionsList and
     * returns false.
     */
    private boolean checkAndCollectPermission(List<String> permissionsList, String permissionName) {
        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permissionName);
            return false;
        }
        return true;
    }

    private void showAvatar(String avatarPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
        if (bitmap != null) {
            // Clears the inset that updateGenderIcon adds around the placeholder. A file that
            // fails to decode leaves the current image untouched.
            avatarView.setPadding(0, 0, 0, 0);
            avatarView.setImageBitmap(OfflineUserAdapter.circleCrop(bitmap));
        }
    }

    /**
     * Without a usable account email, registration cannot continue, so the only button closes the
     * screen.
     */
    private void showNoAccountDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.noAccountDialogTitle)
                .setCancelable(false)
                .setMessage(R.string.noAccountDialogText)
                .setPositiveButton(R.string.ok, (dialog, id) -> finish())
                .show();
    }

    private int validateProfile() {
        String name = nameInput.getText().toString().trim();

        // Checks run in order and the first failure wins: empty name, then empty age, then bad
        // characters.
        if (name.length() == 0) return R.string.empty_name;
        if (ageInput.getText().length() == 0) return R.string.empty_age;

        for (char c : name.toCharArray()) {
            // Only letters, digits and Unicode space separators are allowed; for example
            // "Ann-Marie" fails on the hyphen and yields wrong_name.
            if (!Character.isLetterOrDigit(c) && !Character.isSpaceChar(c)) return R.string.wrong_name;
        }
        return 0;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private void saveLoginFile(String cryptedLogin) {
        File securedFile = new File(Triple.securityDir, "secured");
        try {
            // Creates the security directory on first use. An IOException becomes an unchecked
            // exception, so saveProfileData stops before any preferences are applied.
            securedFile.getParentFile().mkdirs();
            FileStore.writeToFile(cryptedLogin, securedFile);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("createLoginFile fail!");
            throw new RuntimeException("createLoginFile fail!");
        }
    }

    private void findAccountEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        // Takes the first Google account whose name matches the email pattern and ignores the
        // rest.
        for (Account possibleAccount : accounts) {
            String possibleEmail = possibleAccount.name;
            if (emailPattern.matcher(possibleEmail).matches()) {
                DebugLog.d();
                loginEmail = possibleEmail;
                break;
            }
        }
        DebugLog.d();

        // If no account name matched, the dialog ends the activity.
        if (loginEmail == null || loginEmail.isEmpty()) showNoAccountDialog();
    }

    private void requestMissingPermissions(List<String> permissionsList) {
        DebugLog.d();
        // The request code matches the one onRequestPermissionsResult checks, so the answer
        // reaches that handler.
        ActivityCompat.requestPermissions(
                this,
                permissionsList.toArray(new String[permissionsList.size()]),
                REQUEST_APP_SETTINGS);
    }

    private void pickAvatarImage() {
        pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // A successful pick comes back as PICK_REQUEST and is passed to startCrop.
        startActivityForResult(pickImageIntent, PICK_REQUEST);
    }

    private void saveProfileData() {
        // prefsEditor is static and is also reassigned by showUserPolicy; each use takes a fresh
        // editor from Triple.preferences.
        prefsEditor = Triple.preferences.edit();
        // The login is set only on first registration: the encrypted email goes both to the
        // "secured" file and to the "login" preference, and the plain email becomes the sync auth
        // token.
        if (!updateMode) {
            String cryptedLogin = CryptoUtils.encrypt(loginEmail);
            saveLoginFile(cryptedLogin);
            prefsEditor.putString("login", cryptedLogin);
            Triple.syncManager.setAuthToken(loginEmail);
        }
        prefsEditor.putInt("myGender", gender);
        prefsEditor.putString("MyName", nameInput.getText().toString().trim());
        // parseInt is safe here only because validateProfile has already rejected an empty age.
        prefsEditor.putInt("MyAge", Integer.parseInt(ageInput.getText().toString()));
        // apply() writes asynchronously, so finish() in SaveProfile does not wait for the disk
        // write.
        prefsEditor.apply();
    }

    private void restoreGenderSelection() {
        // Checking a button fires the group's listener, which sets the label, background, gender
        // and icon. Values other than 0 or 1 leave the group unchecked.
        if (gender == 0) genderGroup.check(R.id.radioFemale);
        else if (gender == 1) genderGroup.check(R.id.radioMale);
    }

    private void updateGenderIcon(int gender) {
        // The placeholder is shown only while no avatar file has been loaded; the inset comes from
        // a dimension resource.
        if (!avatarLoaded) {

            int p = getResources().getDimensionPixelSize(R.dimen.reg_gender_icon_margin);
            avatarView.setPadding(p, p, p, p);


            switch (gender) {
                case 0:
                    avatarView.setImageResource(R.drawable.female_big);
                    break;
                case 1:
                    avatarView.setImageResource(R.drawable.male_big);
                    break;
            }
        }
    }

    private void showUserPolicy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.userPolicyTitle));
        builder.setView(View.inflate(this, R.layout.alert_dialog_user_policy, null));
        builder.setCancelable(false);
        // Agreeing records the policy as confirmed, so later launches skip this dialog and go
        // straight to loadSavedProfile. It then loads the profile now.
        builder.setPositiveButton(R.string.agree, (dialog, id) -> {
            prefsEditor = Triple.preferences.edit();
            prefsEditor.putBoolean("PolicyConfirmed", true);
            prefsEditor.apply();
            loadSavedProfile();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> finish());
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_EMAIL:
                // The chooser's returned intent is not read; findAccountEmail scans the accounts
                // itself, and cancelling the chooser closes the screen.
                if (resultCode == Activity.RESULT_OK) findAccountEmail();
                else finish();
                break;

            case REQUEST_APP_SETTINGS:
                checkPermissions();
                break;

            case PICK_REQUEST:
                if (resultCode == Activity.RESULT_OK) startCrop(data.getData());
                break;

            case CROP_IMAGE_REQUEST:
                // The crop result is parsed before the result code is checked, so it is available
                // for both the success branch and the error branch.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = result.getUri();
                    // Copies the cropped file into the fixed avatarPath, creating the images
                    // directory if needed, so the avatar is found again on the next launch by
                    // loadAvatarIfExists.
                    try (FileInputStream inputStream = new FileInputStream(resultUri.getPath())) {
                        File avatarImgFile = new File(avatarPath);
                        avatarImgFile.getParentFile().mkdirs();
                        avatarImgFile.createNewFile();
                        try (FileOutputStream outputStream = new FileOutputStream(avatarPath)) {
                            copyStream(inputStream, outputStream);
                        }
                        showAvatar(avatarPath);
                    } catch (FileNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                } else if (resultCode == CROP_IMAGE_ERROR_RESULT) {
                    result.getError();
                }
                break;
        }
    }

    private void startCrop(Uri fileUri) {
        CropImage.ActivityBuilder cropBuilder = CropImage.activity(fileUri);
        cropBuilder.setFixAspectRatio(true);
        // A 2:2 ratio with a fixed aspect gives a square crop, and the output is requested at 512
        // by 512 pixels.
        cropBuilder.setAspectRatio(2, 2);
        cropBuilder.setRequestedSize(512, 512);
        cropBuilder.start(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("onCreate: MyAccountActivity ");
        DebugLog.d();

        // Must be read before loadSavedProfile, because checkPermissions and saveProfileData
        // depend on it.
        updateMode = (getIntent().getBooleanExtra("update", false));
        getSupportActionBar().hide();

        setContentView(R.layout.account);

        ageInput = findViewById(R.id.myAge);
        ageInput.setOnClickListener((v) -> showAgePicker());
        DebugLog.d();

        // avatarPath must be set before loadAvatarIfExists and before any crop result is saved.
        avatarPath = Triple.imagesDir.toString() + "/myAvatar.jpg";

        nameInput = findViewById(R.id.myName);
        genderLabel = findViewById(R.id.gender_type);

        topLayout = findViewById(R.id.top_linear);

        avatarView = findViewById(R.id.avatar);
        avatarView.setOnClickListener((v) -> pickAvatarImage());

        genderGroup = findViewById(R.id.radioGroup);
        // The listener is registered before restoreGenderSelection, so restoring the saved gender
        // also updates the label, colour and icon.
        genderGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case -1:
                    Toast.makeText(getApplicationContext(), "No choice",
                            Toast.LENGTH_SHORT).show();
                    break;
                case R.id.radioFemale:
                    genderLabel.setText(getResources().getText(
                            R.string.gender_female));
                    topLayout
                            .setBackgroundResource(R.color.reg_woman);
                    gender = 0;
                    updateGenderIcon(gender);
                    break;
                case R.id.radioMale:
                    genderLabel.setText(getResources().getText(
                            R.string.gender_male));
                    topLayout
                            .setBackgroundResource(R.color.reg_man);
                    gender = 1;
                    updateGenderIcon(gender);
                    break;
            }
        });

        // Runs before updateGenderIcon at the end of onCreate, so an existing avatar is not
        // covered by the placeholder.
        loadAvatarIfExists();

        // Until the policy is accepted, the profile and permissions are not loaded; the dialog's
        // agree button does that later.
        if (!Triple.preferences.getBoolean("PolicyConfirmed", false)) showUserPolicy();
        else loadSavedProfile();

        ImageView pick = findViewById(R.id.pickPhoto);
        pick.setOnClickListener((v) -> pickAvatarImage());

        if (updateMode) {
            TextView ok = findViewById(R.id.nextButtonText);
            ok.setText(R.string.ok);
            Triple.syncManager.onProfileEditStarted();
        }

        restoreGenderSelection();
        updateGenderIcon(gender);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.d();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_APP_SETTINGS) {
            Map<String, Integer> perms = new HashMap<>();
            List<String> deniedPermissionsList = new ArrayList<>();
            // Both entries start as granted, so a permission not in this request counts as
            // granted. Each requested one is then re-queried with checkSelfPermission instead of
            // reading grantResults.
            perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], ContextCompat.checkSelfPermission(this, permissions[i]));
            }

            // Account lookup only runs when GET_ACCOUNTS was part of this request and is now
            // granted, using the same version split as checkPermissions.
            if (perms.get(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) deniedPermissionsList.add(getResources().getString(R.string.noPermissionsAccountDialogText));
            else if (Arrays.asList(permissions).contains(Manifest.permission.GET_ACCOUNTS)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) chooseGoogleAccount();
                else findAccountEmail();
            }

            // If storage is granted, any saved avatar is shown now.
            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) deniedPermissionsList.add(getResources().getString(R.string.noPermissionsStorageDialogText));
            else loadAvatarIfExists();

            // For example, if accounts are granted but storage is denied, the list holds the
            // storage text plus the open-settings hint, and the dialog shows both.
            if (deniedPermissionsList.size() > 0) {
                deniedPermissionsList.add(getResources().getString(R.string.noPermissionsOpenSettingsText));
                showPermissionDeniedDialog(deniedPermissionsList);
            } else {
                if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
