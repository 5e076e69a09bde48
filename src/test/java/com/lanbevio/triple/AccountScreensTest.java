/*
 * Robolectric tests that drive the profile and search-settings screens the way a user would: they
 * click views, fill dialogs and replay activity results, then check what reached the chat server
 * replacement through TestServers.chat and what was stored in Triple.preferences. The private
 * helpers type text, click views, fill the age-range dialog and push a generated JPEG through the
 * gallery picker and the cropper. Sending to the server happens asynchronously, so every
 * server-side check sits inside AppDriver.waitFor, which runs the main looper until the condition
 * holds. tearDown closes the app's connection after each test, so the next test's server sees this
 * user leave.
 */
package com.lanbevio.triple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanbevio.triple.presentation.account.MyAccountActivity;
import com.lanbevio.triple.presentation.search.SearchActivity;
import com.lanbevio.triple.presentation.search.SearchParamsActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.ChatServer;

/** The profile (MyAccountActivity) and search settings (SearchParamsActivity) screens with the chat server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Runs after every test; disconnect shuts the connection down only if one was opened,
     * otherwise it does nothing.
     */
    @After
    public void tearDown() {
        AppDriver.disconnect();
    }

    /**
     * Reads the server replacement's record for the id; tests poll it inside waitFor because
     * packets reach the server only after the looper has run.
     */
    private static ChatServer.User user(int id) {
        return TestServers.chat.getUser(id);
    }

    /**
     * Sets the text directly, with no key events, so the screen validates it only when its next
     * button is pressed.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Opens the search settings' age dialog, sets the range and presses its button. */
    private static Dialog setAgeRange(Activity params, int from, int to) {
        // The range dialog opens from the "from" value view; getLatestDialog then returns that
        // newly shown dialog.
        click(params, R.id.searchAgeFromValue);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker1)).setValue(from);
        ((NumberPicker) dialog.findViewById(R.id.numberPicker2)).setValue(to);
        dialog.findViewById(R.id.buttonYes).performClick();
        // The dialog is returned so a caller can check that it stayed open after a refused range.
        return dialog;
    }

    /** The picture picked in the gallery goes through the cropper, as the screen asks. */
    private static void pickAvatar(MyAccountActivity profile) throws Exception {
        // A real 600x400 JPEG is written to the app's cache dir so that the cropper has image data
        // it can decode.
        File picture = new File(AppDriver.app().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity screen = shadowOf(profile);
        // Clicking the avatar starts the gallery picker for a result, which is the next activity
        // started for a result.
        click(profile, R.id.avatar);
        Intent picker = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData()); // the user's photos
        // Replays the gallery's answer with the file's URI; in response the screen starts the
        // cropper, read on the next line.
        screen.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = screen.getNextStartedActivityForResult().intent;
        // The cropper is actually built and set up with the screen's intent, and its own result
        // code and intent are handed back, so the screen gets what the cropper produced rather
        // than a made-up result.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).setup().get());
        screen.receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
    }

    /**
     * First start: policy, permissions, account, name, age, gender and avatar on the profile, then the
     * search settings; the main screen registers (1), stores the new id, syncs (13) and sends the settings (7).
     */
    @Test
    public void firstStartRegistersWithTheProfileAndTheSearchSettings() throws Exception {
        TestServers.start();
        String email = "nina@example.org";
        // Gives the shadow AccountManager a com.google account with the same email that the
        // chooser's reply below returns.
        shadowOf(AccountManager.get(AppDriver.app())).addAccount(new Account(email, "com.google"));
        MyAccountActivity profile = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        // On a first start the latest alert dialog is the policy; its positive button confirms it,
        // after which the screen asks for permissions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity screen = shadowOf(profile);
        // The permission request comes only after the looper runs, so the test waits for it
        // instead of reading it at once.
        AppDriver.waitFor(() -> screen.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        shadowOf(AppDriver.app()).grantPermissions(asked.requestedPermissions);
        // Two grant results, both 0 (PERMISSION_GRANTED), because a first start asks for two
        // permissions; the next test covers the one-permission case.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        // The next activity started for a result is the account chooser; answering with
        // KEY_ACCOUNT_NAME gives the screen its login.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        pickAvatar(profile);
        type(profile, R.id.myName, "Nina");
        click(profile, R.id.myAge);
        // The age picker holds one NumberPicker; setting it to 27 and pressing button1 yields the
        // age checked on the server.
        Dialog agePicker = ShadowDialog.getLatestDialog();
        ((NumberPicker) agePicker.findViewById(R.id.numberPicker1)).setValue(27);
        agePicker.findViewById(R.id.button1).performClick();
        click(profile, R.id.radioFemale);
        click(profile, R.id.nextButtonText);
        // The login is stored encrypted: it decrypts to the email, and the stored string does not
        // contain the email in plain text.
        assertEquals(email, CryptoUtils.decrypt(Triple.preferences.getString("login", "")));
        assertFalse(Triple.preferences.getString("login", "").contains(email));

        // Pressing next on the profile starts the search settings; its intent builds that screen.
        SearchParamsActivity params = Robolectric.buildActivity(SearchParamsActivity.class,
                screen.getNextStartedActivity()).setup().get();
        click(params, R.id.radioMale);
        ((Spinner) params.findViewById(R.id.langSpinner)).setSelection(4);
        click(params, R.id.nextButtonText);
        // Building the main screen from the intent the settings screen started is what triggers
        // registration; the screen itself is not checked.
        Robolectric.buildActivity(SearchActivity.class, shadowOf(params).getNextStartedActivity()).setup();

        // MyId stays 0 until the server has assigned an id.
        AppDriver.waitFor(() -> Triple.preferences.getInt("MyId", 0) > 0);
        int id = Triple.preferences.getInt("MyId", 0);
        // Both conditions are awaited because the settings packet can arrive after the sync:
        // searchGender 1 comes from radioMale on the settings screen, while gender 0 below comes
        // from radioFemale on the profile.
        AppDriver.waitFor(() -> user(id).isSynced() && user(id).searchGender == 1);
        ChatServer.User u = user(id);
        assertEquals(email, u.login);
        assertEquals("Nina", u.name);
        assertEquals(27, u.age);
        assertEquals(0, u.gender);
        assertEquals("de", u.lang);
        assertNotNull(u.avatar);
        // The range dialog was never touched, so the defaults 20 and 35 are sent.
        assertEquals(20, u.searchAgeFrom);
        assertEquals(35, u.searchAgeTo);
    }

    /** With the account permission granted before, only storage is asked: the account chooser opens once, not twice. */
    @Test
    public void accountChooserOpensOnceWhenOnlyStorageIsAsked() {
        // Marks the policy as confirmed so that no policy dialog opens.
        Triple.preferences.edit().putBoolean("PolicyConfirmed", true).commit();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        MyAccountActivity profile = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        ShadowActivity screen = shadowOf(profile);
        AppDriver.waitFor(() -> screen.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        shadowOf(AppDriver.app()).grantPermissions(asked.requestedPermissions);
        // A single grant result, since only the storage permission is asked.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        int choosers = 0;
        // Drains every activity started for a result and counts those with request code 100.
        for (ShadowActivity.IntentForResult i; (i = screen.getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode == 100) choosers++; // the account chooser's request
        }
        assertEquals(1, choosers);
    }

    /**
     * The policy is confirmed and both permissions are granted, so the screen opens with no dialog
     * or permission request; extra "update" opens it prefilled from preferences for editing.
     */
    private static MyAccountActivity openProfileEdit() {
        Triple.preferences.edit().putBoolean("PolicyConfirmed", true).commit();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(AppDriver.app(), MyAccountActivity.class).putExtra("update", true);
        return Robolectric.buildActivity(MyAccountActivity.class, intent).setup().get();
    }

    /** The profile edited with extra "update" is sent, and the server keeps it under the same id. */
    @Test
    public void editedProfileIsSentAndKept() {
        int id = AppDriver.register("eva@example.org", "Eva", 24, 0, "en");
        // Recorded so the test can show that the edit reuses the id and adds no server user.
        int users = TestServers.chat.getUserCount();
        MyAccountActivity profile = openProfileEdit();
        assertEquals("Eva", ((TextView) profile.findViewById(R.id.myName)).getText().toString());
        type(profile, R.id.myName, "Eva Maria");
        type(profile, R.id.myAge, "25");
        click(profile, R.id.radioMale);
        click(profile, R.id.nextButtonText);
        // A valid profile makes the screen finish right after sending.
        assertTrue(profile.isFinishing());
        AppDriver.waitFor(() -> user(id).age == 25);
        assertEquals("Eva Maria", user(id).name);
        assertEquals(1, user(id).gender);
        assertEquals(users, TestServers.chat.getUserCount());
    }

    /** The search settings edited with extra "update" are sent, and the server keeps them. */
    @Test
    public void editedSearchSettingsAreSentAndKept() {
        int id = AppDriver.register("tom@example.org", "Tom", 35, 1, "en");
        Intent intent = new Intent(AppDriver.app(), SearchParamsActivity.class).putExtra("update", true);
        SearchParamsActivity params = Robolectric.buildActivity(SearchParamsActivity.class, intent).setup().get();
        click(params, R.id.radioFemale);
        // 25 to 40 is a valid range, "from" below "to".
        setAgeRange(params, 25, 40);
        click(params, R.id.seekNotVulgar);
        click(params, R.id.nextButtonText);
        // The new lower bound is the sign that the settings packet arrived; the other fields come
        // in the same packet.
        AppDriver.waitFor(() -> user(id).searchAgeFrom == 25);
        assertEquals(40, user(id).searchAgeTo);
        assertEquals(0, user(id).searchGender);
        assertTrue(user(id).notVulgar);
    }

    /** An empty name (also only spaces), an empty age or a name with a sign is refused: nothing saved or sent. */
    @Test
    public void profileWithAnEmptyOrWrongFieldIsNotSaved() {
        int id = AppDriver.register("uma@example.org", "Uma", 31, 0, "en");
        MyAccountActivity profile = openProfileEdit();
        // Each row holds a name, an age and the expected toast's string id; a name of only spaces
        // counts as empty.
        Object[][] cases = {{"  ", "31", R.string.empty_name}, {"Uma", "", R.string.empty_age},
                {"Uma-Li", "31", R.string.wrong_name}};
        for (Object[] c : cases) {
            type(profile, R.id.myName, (String) c[0]);
            type(profile, R.id.myAge, (String) c[1]);
            click(profile, R.id.nextButtonText);
            assertEquals(profile.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
            // A refused profile leaves the screen open, so the next case is typed into the same
            // screen.
            assertFalse(profile.isFinishing());
        }
        // Preferences still hold the name written at registration.
        assertEquals("Uma", Triple.preferences.getString("MyName", ""));
        Intent[] status = AppDriver.listen(IncomingPacketHandler.ACTION_SET_USER_STATUS);
        // The status reply arrives after anything sent before the request, so once it is in, the
        // unchanged server fields prove that nothing was sent.
        Triple.syncManager.requestUserStatus(id); // answered after anything sent before it
        AppDriver.waitFor(() -> status[0] != null);
        assertEquals("Uma", user(id).name);
        assertEquals(31, user(id).age);
    }

    /** A range with "from" above "to" is refused by the age dialog and is not saved. */
    @Test
    public void wrongAgeRangeIsRefused() {
        // Built without extras, so the screen runs as in a first setup.
        SearchParamsActivity params = Robolectric.buildActivity(SearchParamsActivity.class).setup().get();
        Dialog dialog = setAgeRange(params, 40, 30);
        assertEquals(params.getString(R.string.wrong_age), ShadowToast.getTextOfLatestToast());
        // The refused range leaves the dialog open; it is cancelled before pressing next.
        assertTrue(dialog.isShowing());
        dialog.cancel();
        click(params, R.id.nextButtonText);
        // The defaults 20 and 35 are saved, not the refused 40 and 30.
        assertEquals(20, Triple.preferences.getInt("searchAgeFromValue", 0));
        assertEquals(35, Triple.preferences.getInt("searchAgeToValue", 0));
    }
}
