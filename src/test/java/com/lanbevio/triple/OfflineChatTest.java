/*
 * Drives the offline contacts list and the one-to-one chat screen under Robolectric against the
 * test servers, with a TestPeer acting as the remote contact that sends and receives packets. Each
 * test registers a login through AppDriver, seeds or receives data in the app's ChatDatabase, then
 * reads list items back as ChatMessage objects and checks view texts. Chats are opened the way a
 * user would, by a tap on the contacts list, and each chat controller goes into the shared opened
 * list so tearDown can pause it before the connection is dropped. Replies that arrive
 * asynchronously are awaited with waitFor.
 */
package com.lanbevio.triple;

import static com.lanbevio.triple.AppDriver.app;
import static com.lanbevio.triple.AppDriver.register;
import static com.lanbevio.triple.AppDriver.waitFor;
import static com.lanbevio.triple.TestPeer.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.offline.MainActivity;
import com.lanbevio.triple.presentation.search.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The offline contacts (MainActivity) and their chat (ChatActivity); a TestPeer is the contact. */
@RunWith(RobolectricTestRunner.class)
public class OfflineChatTest {

    /** Chats opened by a test; paused after it, which stops their status polling. */
    static final List<ActivityController<ChatActivity>> opened = new ArrayList<>();

    /**
     * The list is static, so clearing it keeps one test's chat controllers from being paused again
     * in the next test; the disconnect comes after the pauses.
     */
    @After
    public void tearDown() {
        opened.forEach(ActivityController::pause);
        opened.clear();
        AppDriver.disconnect();
    }

    /**
     * Has the peer send one chat message of the given type to user to. Types seen here are 0 for
     * text, and 5 and 6 for the contact blocking and unblocking.
     */
    static void sendOffline(TestPeer peer, int to, int type, String text) throws Exception { // online=0
        peer.send(peer.encoder.buildChatMessage(new ChatMessage(text, true, to, System.nanoTime(), type, null, null,
                System.currentTimeMillis(), 0, 0, 0, 0))); // unique id and time: the server drops a resent one
    }

    /** The app registered as Olga (a new login), and a contact Petr. */
    static int me(String login) { return register("offline-" + login + "@example.org", "Olga", 30, 2, "en"); }

    /**
     * Builds the contact Petr, aged 33, under a login paired with the one me builds from the same
     * suffix, so tests with different suffixes never share users; callers close it.
     */
    static TestPeer peer(String login) throws Exception {
        return new TestPeer("offline-" + login + "-peer@example.org", "Petr", 33, 1, "en");
    }

    static ChatDatabase db() { return app().database; }

    /**
     * Runs every task queued on the main looper, which Robolectric holds until asked, so posted
     * handlers and list updates take effect before the next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Inflates a fresh row view from the adapter instead of reading a laid-out child, so it works
     * before the list is drawn; it reflects the adapter at call time, which is why tests call it
     * again after a change.
     */
    static View row(ListView list, int position) { return list.getAdapter().getView(position, null, list); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Returns every item the list holds, header rows included, since headers are also ChatMessage
     * items (messageType 4).
     */
    static List<ChatMessage> rows(ListView list) {
        List<ChatMessage> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add((ChatMessage) list.getItemAtPosition(i));
        return rows;
    }

    /**
     * Throws on an empty list, because get(-1) is out of range.
     */
    static ChatMessage last(ListView list) { return rows(list).get(list.getCount() - 1); }

    /**
     * Header rows are skipped so a date or unread header with the same text cannot match. It
     * returns -1 when no message matches, which tests use to check that a message is gone.
     */
    static int find(ListView list, String text) {
        var rows = rows(list);
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).messageType != 4 && text.equals(rows.get(i).text)) return i;
        return -1;
    }

    /** Rows that are no message (type 4) of a kind: 1 load previous, 2 date, 3 unread, 4 typing. */
    static List<ChatMessage> headers(ListView list, int kind) {
        // The result keeps list order, so get(0) is the topmost header of that kind.
        return rows(list).stream().filter(m -> m.messageType == 4 && m.headerType == kind).collect(Collectors.toList());
    }

    /** Opens the chat as the contacts list does, by a tap on the contact's row. */
    static ActivityController<ChatActivity> openChat(int userId) {
        var main = buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.offline_users_list);
        // The contacts list fills asynchronously, so the rows must exist before the loop looks for
        // the one whose adapter id equals the user id.
        waitFor(() -> list.getCount() > 0);
        // Passes the user id as the row id. If no row matches, no click happens and no activity is
        // started.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItemId(i) == userId) list.performItemClick(row(list, i), i, userId);
        // The started intent is taken before the contacts screen is paused and stopped, which
        // leaves the chat as the only screen in front.
        var open = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        return chat(open);
    }

    static ActivityController<ChatActivity> chat(Intent open) {
        // setup takes the chat through create, start and resume; every chat built here is recorded
        // so tearDown pauses it.
        var chat = buildActivity(ChatActivity.class, open).setup();
        opened.add(chat);
        return chat;
    }

    static ActivityController<ChatActivity> chatWith(TestPeer peer, int me) throws Exception {
        // A first message from the peer makes the app fetch and store the contact, and openChat
        // needs that stored row to find it. The last wait makes sure "hi" is loaded into the chat
        // before the test continues.
        sendOffline(peer, me, 0, "hi");
        waitFor(() -> db().getUser(peer.id) != null);
        var chat = openChat(peer.id);
        waitFor(() -> find(messages(chat.get()), "hi") >= 0);
        return chat;
    }

    static ListView messages(ChatActivity chat) { return chat.findViewById(R.id.listMessages); }

    static void click(View v) { // dialog buttons and list rows post their handlers to the main looper
        v.performClick();
        idle();
    }

    /**
     * The latest AlertDialog shown, whichever screen showed it.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    @Test
    public void aMessageFromAnUnknownContactFetchesTheUserAndShowsInTheList() throws Exception {
        int me = me("list");
        var main = buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.offline_users_list);
        // A fresh login starts with no contacts.
        assertEquals(0, list.getCount());
        try (TestPeer peer = peer("list")) {
            sendOffline(peer, me, 0, "hello there");
            waitFor(() -> list.getCount() == 1);
            var row = row(list, 0);
            assertEquals("Petr", text(row, R.id.offline_user_name));
            assertEquals("33", text(row, R.id.offline_user_age));
            assertEquals("Petr: hello there", text(row, R.id.offline_user_last_message));
            // One message from the contact gives an unread count of 1 on its row.
            assertEquals("1", text(row, R.id.offline_user_unread));
            sendOffline(peer, me, 0, "still there?"); // from a stored contact: the row follows
            waitFor(() -> text(row(list, 0), R.id.offline_user_unread).equals("2"));
            assertEquals("Petr: still there?", text(row(list, 0), R.id.offline_user_last_message));

            // Reuses the row view inflated before the second message; the started intent below
            // still carries the peer's id.
            list.performItemClick(row, 0, 0);
            var open = shadowOf(main).getNextStartedActivity();
            assertEquals(peer.id, open.getIntExtra("user_id", 0));
            buildActivity(ChatActivity.class, open).setup().pause(); // read: the badge goes
            idle();
            assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.offline_user_unread).getVisibility());
        }
    }

    @Test
    public void historyShowsDateAndUnreadHeadersAndPagesBack100AtATime() {
        me("history");
        int contact = 900001; // a stored contact whose old history was fetched (marker 2)
        db().insertUser(contact, "Vera", 28, 0, 0, "0", 2);
        // old lies three days back, so m0 to m4 fall under an earlier date than m5 to m104.
        long now = System.currentTimeMillis(), old = now - 3 * 24 * 3600 * 1000L;
        // Adds 105 incoming messages. The argument that is 1 for m0 to m101 and 0 for m102 to m104
        // leaves exactly three unread, which the "3 new messages" header counts.
        for (int i = 0; i < 105; i++)
            db().addMessage(new ChatMessage("m" + i, false, contact, 0, 0, null, null, i < 5 ? old + i : now - 1000 + i,
                    i < 102 ? 1 : 0, 0, 0, 0));
        var controller = openChat(contact);
        var chat = controller.get();
        var list = messages(chat);
        waitFor(() -> find(list, "m104") >= 0);
        // the 100 newest, "load previous" on top, one date header, "3 new messages" above m102
        assertEquals(rows(list).get(0), headers(list, 1).get(0));
        assertEquals(chat.formatDateHeader(now).toUpperCase(), headers(list, 2).get(0).text);
        var unread = headers(list, 3).get(0);
        assertEquals("3 " + chat.getString(R.string.new_messages), unread.text);
        assertEquals(find(list, "m102") - 1, rows(list).indexOf(unread));
        // 103 = the 100 newest messages plus one load-previous, one date and one unread header.
        assertEquals(103, list.getCount());

        // The load-previous button sits in the top row and loads the five older messages.
        click(row(list, 0).findViewById(R.id.downloadPrevMessages));
        waitFor(() -> find(list, "m0") >= 0);
        assertEquals(chat.formatDateHeader(old).toUpperCase(), rows(list).get(0).text);
        // m5 sits two rows below m4 because the newer date header now lies between them.
        assertEquals(find(list, "m4") + 2, find(list, "m5"));
        // 108 = all 105 messages, two date headers and the unread header. The load-previous row is
        // gone because the top row is now the old date header.
        assertEquals(108, list.getCount());
        controller.pause().resume(); // back in the chat, read now: the header goes and stays gone
        // A second pause and resume checks that the unread header does not come back once the chat
        // has been read.
        controller.pause().resume();
        assertEquals(0, headers(list, 3).size());
    }

    @Test
    public void chatSendsAndReceivesTextWithTypingTicksAndDelete() throws Exception {
        int me = me("chat");
        try (TestPeer peer = peer("chat")) {
            var chat = chatWith(peer, me).get();
            var list = messages(chat);
            ((TextView) chat.findViewById(R.id.emojicon_edit_text)).setText("hello back");
            assertEquals(me, num(peer.await(p -> num(p, "command") == 4), "from_id"));
            chat.findViewById(R.id.sendBTN).performClick();
            var got = peer.awaitMessage();
            assertEquals("hello back", got.get("message"));
            // A message sent from this chat goes out with online 0 and is stored that way.
            assertEquals(0, num(got, "online"));
            var sent = rows(list).get(find(list, "hello back"));
            assertEquals(0, db().getMessageById(sent.id).online);
            // Status 1 is what makes the delivered tick show, as checked on the next line.
            waitFor(() -> sent.status == 1);
            assertEquals(View.VISIBLE, row(list, find(list, "hello back")).findViewById(R.id.delivered).getVisibility());

            // Command 4 from the peer adds a typing header (kind 4), and its next message replaces
            // it.
            peer.send(peer.encoder.buildCommand(4, me));
            waitFor(() -> headers(list, 4).size() == 1);
            sendOffline(peer, me, 0, "how are you");
            waitFor(() -> find(list, "how are you") >= 0);
            assertEquals(0, headers(list, 4).size());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
            int position = find(list, "how are you");
            long id = rows(list).get(position).id;
            // getChildAt indexes only the visible children, hence the offset by the first visible
            // position.
            assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
            // The first item of the context menu deletes; the positive button confirms, and the
            // message leaves both the list and the database.
            shadowOf(dialog()).clickOnItem(0);
            idle();
            click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(-1, find(list, "how are you"));
            assertNull(db().getMessageById(id));
        }
    }

    @Test
    public void onlineStatusShowsOnlineThenLastSeen() throws Exception {
        int me = me("status");
        // The peer is not in try-with-resources because it is closed halfway through the test.
        TestPeer peer = peer("status");
        var controller = chatWith(peer, me);
        var chat = controller.get();
        TextView subtitle = chat.findViewById(R.id.title_small);
        waitFor(() -> subtitle.getText().toString().equals(chat.getString(R.string.online)));
        peer.close();
        // Waits until the server itself sees the peer offline before the app asks again.
        waitFor(() -> !TestServers.chat.getUser(peer.id).isOnline());
        controller.pause().resume(); // the polling starts again and asks at once
        waitFor(() -> subtitle.getText().toString().startsWith(chat.getString(R.string.was) + " " + chat.getString(R.string.today)));
    }

    @Test
    public void blockAndUnblockFromTheMenuWithAClaimOnceThereAreMessagesAndTheContactsBlockShowsHere() throws Exception {
        int me = me("block");
        try (TestPeer peer = peer("block")) {
            // Stores the contact directly, so the chat opens without any message and the block
            // dialog has no claim box.
            db().insertUser(peer.id, "Petr", 33, 1, 0, "0", 2);
            var chat = openChat(peer.id).get();
            var list = messages(chat);
            var panel = chat.findViewById(R.id.inputPannel);
            idle();
            shadowOf(chat).clickMenuItem(R.id.action_block_dialog); // no messages yet: no claim
            assertEquals(View.GONE, dialog().findViewById(R.id.checkboxClaim).getVisibility());
            click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
            // Blocking without a claim sends message type 5 and stores blockStatus 1; unblocking
            // sends type 6.
            assertEquals(5, num(peer.awaitMessage(), "message_type"));
            assertEquals(1, db().getUser(peer.id).blockStatus);
            shadowOf(chat).clickMenuItem(R.id.action_unblock_dialog);
            assertEquals(6, num(peer.awaitMessage(), "message_type"));

            // Once the chat holds a message, the block dialog shows the claim box.
            sendOffline(peer, me, 0, "hi");
            waitFor(() -> find(list, "hi") >= 0);
            shadowOf(chat).clickMenuItem(R.id.action_block_dialog);
            CheckBox claim = dialog().findViewById(R.id.checkboxClaim);
            assertEquals(View.VISIBLE, claim.getVisibility());
            claim.setChecked(true);
            click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
            // With the claim ticked the block goes out as type 8 and is shown as the last row. It
            // also hides the input panel and stores blockStatus 5.
            assertEquals(8, num(peer.awaitMessage(), "message_type"));
            assertEquals(8, last(list).messageType);
            assertEquals(View.INVISIBLE, panel.getVisibility());
            assertEquals(5, db().getUser(peer.id).blockStatus);
            shadowOf(chat).clickMenuItem(R.id.action_unblock_dialog);
            // Unblocking after a claim sends type 9 and takes the type-8 row away, so "hi" is last
            // again and the panel returns.
            assertEquals(9, num(peer.awaitMessage(), "message_type"));
            assertEquals("hi", last(list).text);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(0, db().getUser(peer.id).blockStatus);

            // The contact blocking this user arrives as an incoming type-5 row, hides the input
            // panel and stores blockStatus 2. Type 6 from the contact undoes all three.
            sendOffline(peer, me, 5, "");
            waitFor(() -> last(list).messageType == 5 && !last(list).outgoing);
            assertEquals(View.INVISIBLE, panel.getVisibility());
            assertEquals(2, db().getUser(peer.id).blockStatus);
            sendOffline(peer, me, 6, "");
            waitFor(() -> panel.getVisibility() == View.VISIBLE);
            assertEquals("hi", last(list).text);
            assertEquals(0, db().getUser(peer.id).blockStatus);
        }
    }

    @Test
    public void oldMessagesComeBackAfterAReinstallAndByRangesPerContact() throws Exception {
        // Created outside the try so it stays connected after before closes; it is closed at the
        // end.
        TestPeer peer = peer("old");
        // before uses the same email that me("old") registers later, so it stands for this login
        // on an earlier install.
        try (TestPeer before = new TestPeer("offline-old@example.org", "Olga", 30, 2, "en")) {
            // Messages 1 and 3 go from before to the peer and message 2 the other way. Each send
            // waits for command 6 at its sender before the next one.
            for (int i = 1; i <= 3; i++) {
                TestPeer from = i == 2 ? peer : before;
                sendOffline(from, i == 2 ? before.id : peer.id, 0, "old " + i);
                from.awaitCommand(6);
            }
        }
        // The main screen is built before registering so the old-message download has a screen for
        // its progress dialog; the wait then needs that dialog's fragment to be gone.
        var search = buildActivity(SearchActivity.class).setup();
        var fm = search.get().getSupportFragmentManager();
        me("old"); // the same login on a new install
        waitFor(() -> db().getUser(peer.id) != null && db().countMessages(peer.id) == 3
                && ChatClient.oldMessagesFound == 0 && fm.findFragmentByTag("download_progress") == null);
        // The progress bar's maximum equals the three old messages found for this login.
        assertEquals(3, ((ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progressBar)).getMax());
        // After the download at install the per-contact marker is 0. Below it becomes 1 once the
        // range is asked and 2 when command 13 ends it.
        assertEquals(0, db().getOldMessagesDownloadedMarker(peer.id));
        search.pause().stop();

        // "old 1" is gone here: the range asked at the next sync brings it back, command 13 ends it
        var oldest = db().getMessages(peer.id, 0, 0, false).get(2);
        // getMessages lists newest first here, so index 2 of the three is "old 1", the first sent.
        assertEquals("old 1", oldest.text);
        db().deleteMessage(oldest.id);
        var list = messages(openChat(peer.id).get());
        waitFor(() -> headers(list, 1).size() == 1);
        // While dozing the range request is recorded (marker 1) but its answer only arrives after
        // the doze ends.
        AppDriver.doze(true);
        click(row(list, 0).findViewById(R.id.downloadPrevMessages)); // "load previous", on top
        waitFor(() -> db().getOldMessagesDownloadedMarker(peer.id) == 1);
        AppDriver.doze(false);
        waitFor(() -> find(list, "old 1") >= 0 && db().getOldMessagesDownloadedMarker(peer.id) == 2);
        // "old 1" lands at index 1, the first row below the top one, and the load-previous header
        // is gone.
        assertEquals(1, find(list, "old 1"));
        assertEquals(0, headers(list, 1).size());
        peer.close();
    }

    @Test
    public void aBackgroundMessageIsNotifiedAndOpeningTheChatCancelsIt() throws Exception {
        int me = me("notify");
        // The shadow records posted notifications, so the test can read notification 1 and its
        // content intent.
        var notes = shadowOf(app().getSystemService(NotificationManager.class));
        var main = buildActivity(MainActivity.class).setup();
        try (TestPeer ann = peer("notify-ann"); TestPeer bob = peer("notify-bob")) {
            for (TestPeer p : new TestPeer[]{ann, bob}) { // known contacts: their user info is stored
                sendOffline(p, me, 0, "first");
                waitFor(() -> db().getUser(p.id) != null);
            }
            // Pausing and stopping the only screen puts the app in the background, which the next
            // assertion checks.
            main.pause().stop();
            assertTrue(Triple.inBackground);
            sendOffline(ann, me, 0, "are you there");
            // A single chat's notification opens that chat, with its user id as an extra.
            waitFor(() -> notes.getNotification(1) != null);
            var open = shadowOf(notes.getNotification(1).contentIntent).getSavedIntent();
            assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(ann.id, open.getIntExtra("user_id", 0));
            sendOffline(bob, me, 0, "hey"); // two chats: the contacts list
            waitFor(() -> shadowOf(notes.getNotification(1).contentIntent).getSavedIntent()
                    .getComponent().getClassName().equals(MainActivity.class.getName()));
            // Building the chat from the notification's own intent cancels notification 1.
            chat(open);
            assertNull(notes.getNotification(1));
        }
    }

    @Test
    public void aMessageWhoseSenderIsNotStoredYetIsPreviewedAndNotifiedWithoutAName() {
        var notes = shadowOf(app().getSystemService(NotificationManager.class));
        buildActivity(MainActivity.class).setup().pause().stop(); // the app goes to the background
        // No user 900003 is stored, so the preview has an empty name before the colon.
        long id = db().addMessage(new ChatMessage("who is it", false, 900003, 0, 0, null, null,
                System.currentTimeMillis(), 0, 0, 0, 0)); // stored before its user info comes
        assertEquals(": who is it", db().getMessagePreview(id));
        // Without a stored user the notification opens the contacts list rather than a chat.
        app().notificationHelper.addUnread(900003, id);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notes.getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aChatRemovedWithItsUserTakesTheReceivedFilesAlong() throws Exception {
        // A received photo file in the app's images directory, tied to the contact by a type-1
        // message that carries its Uri.
        File photo = new File(Triple.imagesDir, "IMG_from_vera.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        db().insertUser(900004, "Vera", 28, 0, 0, "0", 2);
        db().addMessage(new ChatMessage("", false, 900004, 0, 1, Uri.fromFile(photo), null,
                System.currentTimeMillis(), 1, 0, 0, 0));
        // Removing the chat deletes the stored user and the files its messages point to.
        Triple.syncManager.removeChat(900004);
        assertFalse(photo.exists());
        assertNull(db().getUser(900004));
    }

    static Rating leaveList(ActivityController<MainActivity> main) {
        // Back on the contacts list shows the rating dialog fragment tagged "rating" when a rating
        // is still due; the result is null when none is shown.
        main.get().onBackPressed();
        idle();
        return (Rating) main.get().getSupportFragmentManager().findFragmentByTag("rating");
    }

    static void rate(Rating rating, int stars) {
        ((RatingBar) rating.getDialog().findViewById(R.id.ratingBar)).setRating(stars);
        idle();
    }

    @Test
    public void leavingTheListAsksForARatingAndAHighOneOpensTheStore() {
        var main = buildActivity(MainActivity.class).setup();
        rate(leaveList(main), 5);
        // The store page is started from the application, not the activity, so it is read from the
        // app's shadow.
        var store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lanbevio.triple", store.getDataString());
        // Leaving the list finishes it whatever the rating.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void aRatingOfThreeOpensNothingAndNoRatingIsAskedAgain() {
        var main = buildActivity(MainActivity.class).setup();
        rate(leaveList(main), 3);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(main.get().isFinishing());
        // A new list instance asks nothing, because the earlier rating is kept beyond a single
        // activity.
        var again = buildActivity(MainActivity.class).setup();
        assertNull(leaveList(again));
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void theSettingsItemOfTheChatOpensSettings() {
        me("settings");
        // A stored contact lets openChat find a row without any message being sent.
        db().insertUser(900002, "Vera", 28, 0, 0, "0", 2);
        var chat = openChat(900002).get();
        shadowOf(chat).clickMenuItem(R.id.action_settings);
        var next = shadowOf(chat).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Settings", buildActivity(SettingsActivity.class, next).setup().get().getTitle().toString());
    }
}
