/*
 * Walks a new user through the app in order: splash, the policy dialog, profile entry, search
 * settings, the main screen, a chat with a TestPeer named Bea, the contacts list and an offline
 * chat. Each screen change takes the intent the current activity started, and next brings up the
 * activity it names. shot renders the window, plus any dialog showing, to a PNG whose name starts
 * with a running counter, so the files sort in the order the screens were reached.
 */
package com.lanbevio.triple;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import com.lanbevio.triple.presentation.account.SplashActivity;
import com.lanbevio.triple.presentation.search.ChatFragment;
import com.lanbevio.triple.presentation.search.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: the chat and file server replacements on this machine, then the app
 * started from SplashActivity as a new user starts it (Robolectric is the device), with a second user
 * to chat with. A PNG of each screen it reaches goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    /**
     * Relative to the working directory, and created on the first shot.
     */
    private final File screens = new File("target/screens");
    /**
     * Incremented before each file is written, so the first file name begins with "1-".
     */
    private int shots;

    @Test
    public void start() throws Exception {
        TestServers.start();
        // the device: a Google account, and the user allows what the app asks for
        shadowOf(AccountManager.get(AppDriver.app())).addAccount(new Account("alex@example.org", "com.google"));
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);

        // setup takes the activity through create, start and resume, so by the time it returns the
        // splash has already started the activity that next picks up.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity profile = next(splash);
        shot(profile, "policy");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> true);
        // The profile screen started an activity for a result, and it is answered RESULT_OK with
        // an empty Intent.
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        ((EditText) profile.findViewById(R.id.myName)).setText("Alex");
        ((EditText) profile.findViewById(R.id.myAge)).setText("27");
        // performClick on the radio button checks it.
        profile.findViewById(R.id.radioMale).performClick();
        shot(profile, "profile");
        profile.findViewById(R.id.nextButtonText).performClick();

        Activity params = next(profile);
        shot(params, "search-settings");
        params.findViewById(R.id.nextButtonText).performClick();

        SearchActivity main = (SearchActivity) next(params);
        // The main screen counts as ready once the client holds an id from the server.
        AppDriver.waitFor(() -> Triple.syncManager.myId > 0);
        shot(main, "main");

        // Bea searches before the app does, so the app's search can pair with her.
        // try-with-resources closes her connection when the chat part ends.
        try (TestPeer bea = new TestPeer("bea@example.org", "Bea", 25, 0, "")) {
            bea.send(bea.encoder.buildPageSearchRequest(0, 0, 0));
            main.findViewById(R.id.search_button).performClick();
            // Slot 0 of the shared chatRooms must hold Bea's id once the pairing is done.
            AppDriver.waitFor(() -> SearchActivity.chatRooms[0] != null && SearchActivity.chatRooms[0].userId == bea.id);
            bea.sendText(Triple.syncManager.myId, "Hi Alex!");
            // The first fragment of the main screen is taken as the chat page.
            View page = ((ChatFragment) main.getSupportFragmentManager().getFragments().get(0)).getView();
            // Bea's text has arrived once the message list has a row.
            AppDriver.waitFor(() -> ((ListView) page.findViewById(R.id.listMessages)).getCount() > 0);
            ((EditText) page.findViewById(R.id.emojicon_edit_text)).setText("Hello Bea");
            page.findViewById(R.id.sendBTN).performClick();
            // Blocks until Bea receives the reply, so the next shot shows the sent message.
            bea.awaitMessage();
            AppDriver.waitFor(() -> true);
            shot(main, "chat-with-partner");
            // a new search on the page: Bea stays as an offline contact
            shadowOf(main).clickMenuItem(R.id.search_menu_search);
            // Bea receives command 11 after the new search, before her connection is closed.
            bea.awaitCommand(11);
        }
        shadowOf(main).clickMenuItem(R.id.search_menu_contacts);
        Activity contacts = next(main);
        shot(contacts, "contacts");
        ListView list = contacts.findViewById(R.id.offline_users_list);
        // Clicks the first row the way a user would, passing its view, position and id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shot(next(contacts), "offline-chat");
        // Leaves no connection open when the run ends.
        AppDriver.disconnect();
        System.out.println("Launch: " + shots + " screens in " + screens.getAbsolutePath());
    }

    /** The app's activity that the given one started (the system's choosers aside), brought up as the system would. */
    private static Activity next(Activity from) {
        Intent intent;
        // Skips started intents whose component class lies outside com.lanbevio, such as system
        // choosers, until the app's own activity turns up.
        do intent = shadowOf(from).getNextStartedActivity();
        while (!intent.getComponent().getClassName().startsWith("com.lanbevio"));
        Class<? extends Activity> type;
        try {
            // The activity class is loaded from the component's name so that its real type is
            // built.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // visible() attaches the window, so the views are laid out with a size before shot draws
        // them.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Draws the activity's window, and the dialog over it if one shows, into a PNG. */
    private void shot(Activity activity, String name) throws IOException {
        AppDriver.waitFor(() -> true);
        View view = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The bitmap takes the decor view's current size. createBitmap rejects a width or height
        // of zero, which a view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // Centres the dialog over the window. At w360dp xhdpi the window is 720 px wide, so a
            // 600 px wide dialog is shifted by (720 - 600) / 2 = 60 px.
            canvas.translate((view.getWidth() - d.getWidth()) / 2f, (view.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        screens.mkdirs();
        // The pre-increment numbers the files in order, so the first call writes 1-policy.png.
        try (FileOutputStream out = new FileOutputStream(new File(screens, ++shots + "-" + name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
