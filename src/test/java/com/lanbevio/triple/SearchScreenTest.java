/*
 * Exercises the search screen's three random-chat pages under Robolectric against the test
 * servers. Each test registers the app through AppDriver and opens SearchActivity. Where a partner
 * is needed, a TestPeer searches too, so the server pairs it with page 0. Pages are ChatFragments
 * found by the tag FragmentPagerAdapter gives them; tests read their message lists, views and
 * tabs, and check what the app sent through the packets the peer received. Static page state on
 * SearchActivity and the shared LocalBroadcastManager are reset before each test, and the screen,
 * peer and connection are torn down after it.
 */
package com.lanbevio.triple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanbevio.triple.presentation.account.MyAccountActivity;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.chat.SlideButton;
import com.lanbevio.triple.presentation.offline.MainActivity;
import com.lanbevio.triple.presentation.offline.OfflineUser;
import com.lanbevio.triple.presentation.search.ChatFragment;
import com.lanbevio.triple.presentation.search.SearchActivity;
import com.lanbevio.triple.presentation.search.SearchParamsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

/** The main screen: three random-chat pages with their tabs, against the chat server and a TestPeer. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    /**
     * Set only by searching, so tests that merely open the screen leave it null; tearDown checks
     * for that.
     */
    private TestPeer peer;
    private int me;
    private ActivityController<SearchActivity> screen;

    /**
     * chatRooms and currentPage are static, so without this reset a page from an earlier test
     * would carry over.
     */
    @Before
    public void noPagesYet() throws ReflectiveOperationException {
        SearchActivity.chatRooms = null;
        SearchActivity.currentPage = 0;
        // main screens that other test classes left open keep their receivers in the old instance
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    @After
    public void tearDown() throws IOException {
        // The screen is destroyed first, then the peer's connection closed, then the app
        // disconnected.
        if (screen != null) screen.pause().stop().destroy();
        if (peer != null) peer.close();
        AppDriver.disconnect();
    }

    /** The app registered with lang as its language, on its main screen. */
    private SearchActivity open(String lang) {
        // Login and language both come from lang, so each test gets its own user and the peer can
        // share the language.
        me = AppDriver.register(lang + "@app", "Ann", 25, 0, lang);
        screen = Robolectric.buildActivity(SearchActivity.class).setup();
        return screen.get();
    }

    private static ChatFragment page(SearchActivity a, int i) {
        // FragmentPagerAdapter tags each page with the pager id and position, which is how page i
        // is found.
        return (ChatFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_pager + ":" + i);
    }

    private static View view(SearchActivity a, int page, int id) {
        return page(a, page).getView().findViewById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean partnerShown(SearchActivity a) {
        // False while page 0 is still searching, since its chatSession is null then.
        return page(a, 0).chatSession != null && page(a, 0).chatSession.userId == peer.id;
    }

    /** The screen searching on page 0, and a partner searching on its first page. */
    private SearchActivity searching(String lang) throws IOException {
        SearchActivity a = open(lang);
        // The app searches first; then the peer connects and asks for a first-page search.
        a.findViewById(R.id.search_button).performClick();
        peer = new TestPeer(lang + "@peer", "Bob", 30, 1, lang);
        peer.send(peer.encoder.buildPageSearchRequest(0, 3, 0));
        return a;
    }

    /** The screen with page 0 paired with the peer. */
    private SearchActivity paired(String lang) throws IOException {
        SearchActivity a = searching(lang);
        AppDriver.waitFor(() -> partnerShown(a));
        return a;
    }

    @Test
    public void searchShowsThePartnerOnThePageAndItsTab() throws IOException {
        SearchActivity a = searching("qse");
        View tab = a.findViewById(R.id.search_tab0);
        // While searching, the tab shows its empty state, the page shows the search line and the
        // search button is hidden.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, view(a, 0, R.id.searchLine).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.search_button).getVisibility());

        // The app identifies itself to the peer with command 2 carrying its user id.
        assertEquals(me, TestPeer.num(peer.awaitCommand(2), "user_id"));
        AppDriver.waitFor(() -> partnerShown(a));
        assertEquals(View.INVISIBLE, view(a, 0, R.id.searchLine).getVisibility());
        assertEquals(View.VISIBLE, view(a, 0, R.id.inputPannel).getVisibility());
        assertEquals("Bob", text(tab, R.id.name));
        assertEquals("30", text(tab, R.id.age));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.userLine).getVisibility());
    }

    @Test
    public void textGoesBothWaysWithTypingAndDeliveredTick() throws IOException {
        SearchActivity a = paired("qte");
        ChatFragment p = page(a, 0);
        TextView input = (TextView) view(a, 0, R.id.emojicon_edit_text);
        input.setText("hello");
        // Typing sends command 4. Letting the main looper run for typingTimeoutMs with no more
        // input sends command 5.
        assertEquals(me, TestPeer.num(peer.awaitCommand(4), "from_id"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChatActivity.typingTimeoutMs));
        peer.awaitCommand(5);

        view(a, 0, R.id.sendBTN).performClick();
        assertEquals("hello", peer.awaitMessage().get("message"));
        ChatMessage sent = last(p);
        assertEquals("hello", AppDriver.app().database.getMessageById(sent.id).text);
        AppDriver.waitFor(() -> sent.status == 1);
        // Both the in-memory row and the stored row reach status 1.
        AppDriver.waitFor(() -> AppDriver.app().database.getMessageById(sent.id).status == 1);

        peer.send(peer.encoder.buildCommand(4, me));
        AppDriver.waitFor(() -> shows(p, m -> m.headerType == 4)); // "Ann is typing"
        peer.sendText(me, "hi Ann");
        AppDriver.waitFor(() -> shows(p, m -> "hi Ann".equals(m.text)));
        // The typing header goes once the peer's text arrives.
        assertFalse(shows(p, m -> m.headerType == 4));
    }

    @Test
    public void messageOnAnotherPageRaisesItsBadgeUntilOpened() throws IOException {
        SearchActivity a = paired("qba");
        TextView badge = a.findViewById(R.id.search_tab0).findViewById(R.id.new_messages_num);
        // Switching to tab 1 leaves page 0 in the background, so its messages count as unread.
        a.findViewById(R.id.search_tab1).performClick();
        peer.sendText(me, "one");
        peer.sendText(me, "two");
        AppDriver.waitFor(() -> "2".contentEquals(badge.getText()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        a.findViewById(R.id.search_tab0).performClick();
        AppDriver.waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        // Opening the tab clears the page's unread count as well as hiding the badge.
        assertEquals(0, SearchActivity.chatRooms[0].unreadCount);
    }

    @Test
    public void voiceIsRecordedWhileHeldAndSentOnRelease() throws IOException {
        SearchActivity a = paired("qvo");
        ChatFragment p = page(a, 0);
        SlideButton b = (SlideButton) view(a, 0, R.id.slideButton);
        // A short tap does not record; it only shows a hint toast.
        touch(b, MotionEvent.ACTION_DOWN);
        touch(b, MotionEvent.ACTION_UP);
        assertEquals(a.getString(R.string.recordPressHint), ShadowToast.getTextOfLatestToast());

        longPress(b); // no microphone permission yet: asked for, nothing recorded
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        touch(b, MotionEvent.ACTION_UP);
        // Row count before any recording, to check later that only the sent voice adds a row.
        int shown = p.messages.size();

        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        longPress(b);
        // While recording, the pager's onTouchEvent returns false, so page swiping is off.
        assertFalse(a.viewPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        byte[] voice = "voice".getBytes(); // what the microphone gave
        // The shadow recorder writes nothing, so the test fills its output file itself.
        Files.write(Paths.get(shadowOf(ChatActivity.mediaRecorder).getOutputPath()), voice);
        touch(b, MotionEvent.ACTION_UP);
        Map<String, Object> m = peer.awaitMessage();
        // Voice goes out as message type 2. Its message field names a file on the file server that
        // holds the recorded bytes.
        assertEquals(2, TestPeer.num(m, "message_type"));
        assertArrayEquals(voice, TestServers.files.getFile((String) m.get("message")));
        assertEquals(shown + 1, p.messages.size());

        longPress(b); // slid to the end: cancelled
        // Sliding the thumb to 90 and releasing cancels: no row and nothing sent.
        b.setProgress(90);
        touch(b, MotionEvent.ACTION_UP);
        assertEquals(shown + 1, p.messages.size());
        // After the cancel the pager takes touches again.
        assertTrue(a.viewPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    /** The attach button, a line of AddChoiceDialog, then the gallery: the pick it starts. */
    private static Intent pick(SearchActivity a, int line) {
        view(a, 0, R.id.add_btn).performClick();
        // The choice dialog is a fragment added asynchronously, so the wait covers its commit.
        AppDriver.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("Choice") != null);
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Choice")).getDialog().findViewById(line).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Picks the first entry of the list dialog; the gallery pick it starts is read from the
        // activity's started-for-result record.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** A photo picked in the gallery for the current page; the file picked. */
    private File sendPhoto(SearchActivity a) throws IOException {
        File photo = new File(Triple.imagesDir, "picked.jpg");
        Files.write(photo.toPath(), "photo".getBytes());
        Intent pick = pick(a, R.id.photo_line);
        assertEquals("image/*", pick.getType());
        // Delivers the gallery result straight to the activity, as if the user had picked the
        // file.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    @Test
    public void photoFromAPageIsSentToItsPartnerAndTooBigVideoIsNot() throws IOException {
        SearchActivity a = paired("qph");
        sendPhoto(a);
        Map<String, Object> m = peer.awaitMessage();
        assertEquals(1, TestPeer.num(m, "message_type"));
        assertArrayEquals("photo".getBytes(), TestServers.files.getFile((String) m.get("message")));

        int shown = page(a, 0).messages.size();
        Uri video = a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (FileOutputStream o = (FileOutputStream) a.getContentResolver().openOutputStream(video)) {
            // Writing one byte at position 20480000 makes the file 20480001 bytes long, just over
            // the size the app accepts.
            o.getChannel().position(20480000).write(ByteBuffer.wrap(new byte[1])); // 20480001 bytes
        }
        Intent pick = pick(a, R.id.video_line);
        assertEquals("video/*", pick.getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        // A video that is too big only shows a toast and adds no row.
        assertEquals(a.getString(R.string.toBigVideoFile), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, page(a, 0).messages.size());
    }

    @Test
    public void messageDeletedFromAPageGoesWithItsFile() throws IOException {
        SearchActivity a = paired("qde");
        ChatFragment p = page(a, 0);
        File photo = sendPhoto(a);
        ChatMessage sent = last(p);
        ListView list = (ListView) view(a, 0, R.id.listMessages);
        // Calls the long-click listener directly, with a null view, at the sent message's
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, p.messages.indexOf(sent), 0);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) ask.findViewById(R.id.checkbox)).setChecked(true);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.messages.contains(sent));
        assertNull(AppDriver.app().database.getMessageById(sent.id));
        assertFalse(photo.exists());
    }

    @Test
    public void partnerWhoLeavesIsShownGoneAndKeptAsContact() throws IOException {
        SearchActivity a = paired("qle");
        ChatFragment p = page(a, 0);
        peer.sendText(me, "bye");
        AppDriver.waitFor(() -> shows(p, m -> "bye".equals(m.text)));
        peer.send(peer.encoder.buildPageSearchRequest(me, 3, 0)); // the partner searches again
        AppDriver.waitFor(() -> shows(p, m -> m.headerType == 5)); // "partner has left"
        // A partner who leaves hides the input panel and brings the search button back.
        assertEquals(View.INVISIBLE, view(a, 0, R.id.inputPannel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_button).getVisibility());
        // The partner who wrote is kept as a contact with blockStatus 0, along with the stored
        // message.
        OfflineUser kept = AppDriver.app().database.getUser(peer.id);
        assertEquals("Bob", kept.name);
        assertEquals(0, kept.blockStatus);
        assertEquals("bye", AppDriver.app().database.getMessages(peer.id, 0, 0, false).get(0).text);
    }

    @Test
    public void searchingAgainTellsTheOldPartnerWhoWroteNothing() throws IOException {
        SearchActivity a = paired("qag");
        AppDriver.app().database.addMessage(new ChatMessage(2, null, true, peer.id, 1, 0)); // a voice row with no file
        // Searching again from the menu sends command 11 with the app's id to the old partner.
        shadowOf(a).clickMenuItem(R.id.search_menu_search);
        assertEquals(me, TestPeer.num(peer.awaitCommand(11), "user_id"));
        assertEquals(View.VISIBLE, view(a, 0, R.id.searchLine).getVisibility());
        // A partner with no messages of their own is not kept: user and messages are both removed.
        assertNull(AppDriver.app().database.getUser(peer.id));
        assertEquals(0, AppDriver.app().database.countMessages(peer.id));
    }

    @Test
    public void networkLostFor45sEndsThePairsAndTheServerHearsOnReturn() throws IOException {
        SearchActivity a = paired("qnl");
        a.findViewById(R.id.search_tab1).performClick();
        a.findViewById(R.id.search_button).performClick(); // page 1 waits, page 2 is unused
        // The server holds two slots for the app, page 0 paired and page 1 searching.
        AppDriver.waitFor(() -> TestServers.chat.getUser(me).slots.size() == 2);
        AppDriver.doze(true);
        // With no active network the connectivity broadcast makes the screen show the no-network
        // status.
        shadowOf(AppDriver.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.search_no_network), text(a.getWindow().getDecorView(), R.id.search_status));
        // After 45 seconds without network, page 0 shows the partner as gone and its tab shows
        // "!".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(shows(page(a, 0), m -> m.headerType == 5));
        assertEquals(View.INVISIBLE, view(a, 0, R.id.inputPannel).getVisibility());
        assertEquals("!", text(a.findViewById(R.id.search_tab0), R.id.new_messages_num));
        // Nothing reached the peer while offline, so command 11 has not been sent yet.
        assertTrue(peer.received.stream().noneMatch(p -> TestPeer.num(p, "command") == 11));

        AppDriver.doze(false);
        assertEquals(me, TestPeer.num(peer.awaitCommand(11), "user_id")); // the kept identify packet
        // After the sync the server's slot 1 holds -1 and slot 0 is empty.
        AppDriver.waitFor(() -> Integer.valueOf(-1).equals(TestServers.chat.getUser(me).slots.get(1))); // the sync
        assertNull(TestServers.chat.getUser(me).slots.get(0));
    }

    @Test
    public void menuLeadsToProfileSettingsAndContactsAndPingShowsUsersOnline() {
        SearchActivity a = open("qmn");
        shadowOf(a).clickMenuItem(R.id.search_menu_profile);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyAccountActivity.class.getName(), next.getComponent().getClassName());
        // Profile and search parameters both open with the extra update set to true.
        assertTrue(next.getBooleanExtra("update", false));
        shadowOf(a).clickMenuItem(R.id.search_menu_params);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchParamsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("update", false));
        shadowOf(a).clickMenuItem(R.id.search_menu_contacts);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A short ping interval lets the online count arrive within the wait; finally restores
        // 10000 so later tests are not affected.
        TestServers.chat.setPingMillis(200);
        try {
            AppDriver.waitFor(() -> a.getString(R.string.search_online_users, TestServers.chat.onlineCount())
                    .equals(text(a.getWindow().getDecorView(), R.id.search_status)));
        } finally {
            TestServers.chat.setPingMillis(10000);
        }
    }

    /** A touch on the button's thumb (the button is drawn mirrored). */
    private static void touch(SlideButton b, int action) {
        android.graphics.Rect t = b.getThumb().getBounds();
        // Event time and meta state are 0. x is mirrored from the right edge because the button is
        // drawn mirrored.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, b.getWidth() - t.centerX(), t.centerY(), 0));
    }

    /** Holds the thumb until the long press fires; the looper is not idled after it while recording. */
    private static void longPress(SlideButton b) {
        // Runs main-looper tasks one at a time until the button reports enabled again, which the
        // long press brings; a full idle would also run work the recording posts later.
        touch(b, MotionEvent.ACTION_DOWN);
        while (!b.isEnabled()) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static boolean shows(ChatFragment p, java.util.function.Predicate<ChatMessage> row) {
        // True if any row on the page matches, headers included.
        return p.messages.stream().anyMatch(row);
    }

    private static ChatMessage last(ChatFragment p) {
        // Throws on a page with no rows.
        return p.messages.get(p.messages.size() - 1);
    }
}
