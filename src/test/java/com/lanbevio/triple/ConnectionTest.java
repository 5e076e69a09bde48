/*
 * Drives the app against a local chat server replacement through AppDriver and TestServers, and
 * checks the connection end to end. The tests cover a restart with stored credentials, packets
 * held while the device is offline, retries while the server is down, answers to the server's
 * ping, and refusal of an old app version. Each test registers its own user and mostly polls the
 * server's record of that user with AppDriver.waitFor. tearDown disconnects after every test.
 * Network loss and doze are simulated with Robolectric shadows, and ConnectionService's private
 * retry delay is read by reflection.
 */
package com.lanbevio.triple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.lanbevio.triple.presentation.offline.OfflineUser;
import com.lanbevio.triple.presentation.search.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import server.ChatServer;

/** The app's connection (ChatClient, ConnectionService, IncomingPacketHandler) with the chat server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so an open connection cannot carry over
        // into the next test's user or its user counts.
        AppDriver.disconnect();
    }

    private static ChatServer.User user(int id) {
        // This is the chat server's record for a user id. The waits below call it inside their
        // lambdas on every poll, so they see the server's current online and sync state.
        return TestServers.chat.getUser(id);
    }

    /** Later start: hello (3) with the stored id and login, command 15, then the sync. */
    @Test
    public void laterStartSaysHelloWithTheStoredIdAndSyncs() {
        int id = AppDriver.register("leo@example.org", "Leo", 33, 1, "en");
        // Disconnecting and waiting until the server marks the user offline makes the next hello a
        // real reconnect, not a continuation of the old session.
        AppDriver.disconnect();
        AppDriver.waitFor(() -> !user(id).isOnline());
        // The count is recorded so the last assert can show that the restart reused the stored
        // identity and did not register a second user.
        int users = TestServers.chat.getUserCount();
        Triple.preferences.edit().putString("MyName", "Leonid").commit(); // not sent by a hello
        // A new ChatClient models a cold start of the app, and Triple.init then starts it from
        // what is stored.
        Triple.syncManager = new ChatClient(AppDriver.app()); // the app starts again
        Triple.init(null);
        AppDriver.waitFor(() -> user(id).isSynced());
        // The server still holds the registered login and name, not the changed preference.
        assertEquals("leo@example.org", user(id).login);
        assertEquals("Leo", user(id).name);
        assertEquals(users, TestServers.chat.getUserCount());
    }

    private static void network(NetworkInfo info) {
        // Sets the shadowed active network (null means none), then broadcasts CONNECTIVITY_ACTION
        // so the app's receivers react as they would to a real change.
        shadowOf(AppDriver.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        AppDriver.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * While the device dozes, typing and, after 45 s without network, the "exit" from the random chat
     * (key 10) are kept; both go out once it wakes and reconnects.
     */
    @Test
    public void keptPacketsGoOutAgainAfterAReconnect() throws Exception {
        int id = AppDriver.register("kim@example.org", "Kim", 30, 1, "it");
        // chatRooms is static and shared across tests, so a fresh three-slot array is set before
        // searching.
        SearchActivity.chatRooms = new OfflineUser[3];
        try (TestPeer peer = new TestPeer("lee@example.org", "Lee", 30, 0, "it")) {
            // The peer searches first so that the app's search pairs with it, and the peer then
            // receives command 2 naming this user.
            peer.send(peer.encoder.buildPageSearchRequest(0, 0, 0));
            Triple.syncManager.sendSearch(0, 0);
            assertEquals(id, TestPeer.num(peer.awaitCommand(2), "user_id"));
            AppDriver.doze(true);
            // The current network info is kept so the same network can be restored after the
            // outage.
            NetworkInfo wifi = AppDriver.app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            network(null);
            // Moves the main looper's clock forward 45 s without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
            // This is sent while the device dozes with no network, so it can reach the peer only
            // if the app keeps it.
            Triple.syncManager.sendTypingStatus(true, peer.id);
            network(wifi);
            AppDriver.doze(false);
            // After the wake, both kept packets reach the peer, and each carries this user's id.
            assertEquals(id, TestPeer.num(peer.awaitCommand(4), "from_id"));
            assertEquals(id, TestPeer.num(peer.awaitCommand(11), "user_id"));
        }
    }

    private static int restartDelay() {
        try {
            // Reads the private restartDelay of the live ConnectionService. If the field is
            // renamed, the lookup fails and surfaces as an AssertionError.
            Field f = ConnectionService.class.getDeclaredField("restartDelay");
            f.setAccessible(true);
            return f.getInt(AppDriver.connection());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The most runConnectionLoop frames on one thread's stack: retries must not nest. */
    private static long loopFrames() {
        // For each live thread, counts the runConnectionLoop frames on its stack and keeps the
        // largest count. A result of 1 means retries loop inside one call. A result of 2 or more
        // would mean a retry called the loop again. orElse(0) covers the case of no threads.
        return Thread.getAllStackTraces().values().stream().mapToLong(s -> Arrays.stream(s)
                .filter(f -> f.getMethodName().equals("runConnectionLoop")).count()).max().orElse(0);
    }

    /** While the server is down the app retries with a delay growing by a second; back up, it is reset. */
    @Test
    public void retriesWithAGrowingDelayWhileTheServerIsDown() throws Exception {
        int id = AppDriver.register("max@example.org", "Max", 41, 1, "en");
        // With the server stopped, each failed attempt adds a second to restartDelay. Starting
        // from the 1000 asserted below, reaching 3000 takes two steps: 1000, then 2000, then 3000.
        TestServers.chat.stop();
        try {
            AppDriver.waitFor(() -> restartDelay() >= 3000);
        } finally {
            // Restarted in finally so that a timed-out wait does not leave the server down for
            // later tests.
            TestServers.chat.start();
        }
        AppDriver.waitFor(() -> user(id).isSynced());
        // Once the user is synced, the delay is back to 1000 and only one runConnectionLoop frame
        // exists, so the retries looped and did not recurse.
        assertEquals(1000, restartDelay());
        assertEquals(1, loopFrames());
    }

    /** The server's ping (packet_type 3) is answered and its number of users online reaches the app. */
    @Test
    public void serverPingIsAnsweredAndShowsTheUsersOnline() {
        int id = AppDriver.register("ida@example.org", "Ida", 22, 0, "en");
        // The wait also covers searchAgeTo reaching 99 on the server, so the listener below is set
        // only after the registration's settings have arrived.
        AppDriver.waitFor(() -> user(id).isSynced() && user(id).searchAgeTo == 99);
        // The first slot of the array is checked below for the broadcast Intent; it stays null
        // until the broadcast comes.
        Intent[] online = AppDriver.listen(IncomingPacketHandler.ACTION_SET_ONLINE_USERS);
        // A lastSeen later than this moment shows that the server heard from the app after the
        // faster ping started.
        long since = System.currentTimeMillis();
        // The server pings every 200 ms during the wait; the interval goes back to 10000 in
        // finally so later tests see the usual pace.
        TestServers.chat.setPingMillis(200);
        try {
            AppDriver.waitFor(() -> online[0] != null && user(id).lastSeen > since);
        } finally {
            TestServers.chat.setPingMillis(10000);
        }
        // The onlineUsers extra must count at least this user.
        assertTrue(online[0].getIntExtra("onlineUsers", 0) >= 1);
    }

    /** Command 10: the main screen shows the update address, and the app stops connecting. */
    @Test
    public void oldAppVersionNoticeReachesTheMainScreen() throws Exception {
        TestServers.start();
        int users = TestServers.chat.getUserCount();
        // These preferences are what a finished registration leaves behind: an encrypted login,
        // the profile and registrationComplete. SearchActivity therefore connects as an existing
        // user, and the unchanged user count asserted at the end confirms it.
        Triple.preferences.edit().putString("login", CryptoUtils.encrypt("old@example.org"))
                .putString("MyName", "Ola").putInt("MyAge", 50).putString("MyLang", "en")
                .putBoolean("registrationComplete", true).commit();
        // An Integer.MAX_VALUE minimum makes any app version too old.
        TestServers.chat.setMinAppVersion(Integer.MAX_VALUE, "https://example.org/triple.apk");
        try {
            Robolectric.buildActivity(SearchActivity.class).setup();
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            // Reset to 0 and null in finally so that the other tests are not refused.
            TestServers.chat.setMinAppVersion(0, null);
        }
        Dialog notice = ShadowDialog.getLatestDialog();
        String text = ((TextView) notice.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("https://example.org/triple.apk"));
        assertFalse(AppDriver.connection().isConnected());
        // Leaving doze is a moment when the app could reconnect, yet after idling and three real
        // seconds it must still be disconnected.
        AppDriver.app().sendBroadcast(new Intent(android.os.PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)); // leaving doze
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(3000);
        assertFalse(AppDriver.connection().isConnected());
        // No user was added, so the refused app did not register anew.
        assertEquals(users, TestServers.chat.getUserCount());
    }
}
