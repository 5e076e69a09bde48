/*
 * Robolectric tests for paying to lift a block, for the ad-free subscription and for when chat
 * interstitials load. Purchases come from the static lists of BillingClient: a purchase put in
 * purchasesToMake lets the next purchase flow succeed, and with the list empty the flow fails,
 * while ownedPurchases holds what is already owned and empties once a purchase is used. A block is
 * produced by real claim messages from TestPeer clients against the chat server replacement.
 * ChatClient's sentPackets is read through reflection to show that no unblock packet is left
 * waiting. tearDown resets every piece of static state the tests change, so nothing carries into
 * the next test.
 */
package com.lanbevio.triple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.InterstitialAd;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.search.SearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Peers opened by a test, closed in tearDown.
     */
    private final List<TestPeer> peers = new ArrayList<>();
    /**
     * Controllers of every screen started through start, destroyed in tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Each screen goes through pause, stop and destroy in that order before the connection is
        // closed.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        AppDriver.disconnect();
        for (TestPeer peer : peers) peer.close();
        // Both purchase lists are static, so they are emptied here, and adsEnabled is set back to
        // its default.
        BillingClient.ownedPurchases.clear();
        BillingClient.purchasesToMake.clear();
        Triple.adsEnabled = true;
    }

    /**
     * A purchase already in state PURCHASED, with a token built from the sku, for example "token-"
     * plus the sku.
     */
    private static Purchase purchase(String type, String sku) {
        return new Purchase(type, sku, "token-" + sku, "signature", "{}", Purchase.PurchaseState.PURCHASED);
    }

    /**
     * The controller is kept so that tearDown can destroy the screen.
     */
    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Object field(Class<?> c, Object o, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean toastIs(int text) {
        return AppDriver.app().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The app's user on the main screen, blocked by claims (type 8) of three users; returns its id. */
    private int blockedOnMainScreen(String login) throws Exception {
        // Registers the user and opens the main screen that must show the block dialog.
        int me = AppDriver.register(login, "Bo", 30, 0, "en");
        start(SearchActivity.class, null);
        // CLAIMS_TO_BLOCK separate peers each send one claim (type 8) naming this user, so every
        // claim comes from a different user.
        for (int i = 0; i < ChatServer.CLAIMS_TO_BLOCK; i++) {
            TestPeer peer = new TestPeer(login + i, "Claimant", 30, 1, "en");
            peers.add(peer);
            peer.send(peer.encoder.buildChatMessage(new ChatMessage(8, true, me, null, 0)));
        }
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The app's blockedUntil must equal the server's before the test goes on.
        assertEquals(TestServers.chat.getUser(me).blockedUntil, Triple.syncManager.blockedUntil);
        return me;
    }

    /**
     * The block dialog's positive button starts the unblock purchase.
     */
    private static void clickUnblock() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Key 14 of sentPackets holds the unblock purchase packet while it waits; null means none is
     * kept.
     */
    private static Object keptPurchasePacket() throws ReflectiveOperationException {
        return ((SparseArray<?>) field(ChatClient.class, Triple.syncManager, "sentPackets")).get(14);
    }

    @Test
    public void blockedAccountIsUnblockedByThePaidPurchase() throws Exception {
        int me = blockedOnMainScreen("blocked-paid@example.org");
        BillingClient.purchasesToMake.add(purchase(BillingClient.SkuType.INAPP, Billing.ITEM_SKU));
        clickUnblock();
        // The toast shows the unblock succeeded, and the empty owned list shows the purchase was
        // used up.
        AppDriver.waitFor(() -> toastIs(R.string.search_unblocked) && BillingClient.ownedPurchases.isEmpty());
        assertEquals(0, TestServers.chat.getUser(me).blockedUntil);
        assertNull(keptPurchasePacket());
        assertEquals(0, Triple.syncManager.blockedUntil);
    }

    @Test
    public void unblockPaidBeforeAStartIsSentOnceConnected() throws Exception {
        // The purchase is owned before the app registers.
        BillingClient.ownedPurchases.add(purchase(BillingClient.SkuType.INAPP, Billing.ITEM_SKU));
        // One looper pass lets billing finish its setup while no connection exists yet.
        AppDriver.waitFor(() -> true); // billing is set up before the connection exists
        AppDriver.register("paid-before@example.org", "Flo", 30, 0, "en");
        // The owned purchase disappearing shows it was sent once the connection came up.
        AppDriver.waitFor(() -> BillingClient.ownedPurchases.isEmpty());
        assertNull(keptPurchasePacket());
    }

    @Test
    public void unpaidUnblockFailsAndTheAccountStaysBlocked() throws Exception {
        int me = blockedOnMainScreen("blocked-unpaid@example.org");
        clickUnblock();
        AppDriver.waitFor(() -> toastIs(R.string.search_payment_error));
        // The server's block still lies in the future.
        assertTrue(TestServers.chat.getUser(me).blockedUntil > System.currentTimeMillis());
        assertNull(keptPurchasePacket());
    }

    @Test
    public void adFreeSubscriptionTurnsAdsOffOnlyWhenPaid() {
        // The first click has nothing in purchasesToMake, so the purchase fails and ads stay on.
        SettingsActivity settings = start(SettingsActivity.class, null);
        settings.findViewById(R.id.settings_disable_ads).performClick();
        AppDriver.waitFor(() -> toastIs(R.string.settings_purchase_error));
        assertTrue(Triple.adsEnabled);

        // With a subscription to make, the same button turns ads off, shows the off state and
        // disables itself.
        BillingClient.purchasesToMake.add(purchase(BillingClient.SkuType.SUBS, Billing.SUB_SKU));
        settings.findViewById(R.id.settings_disable_ads).performClick();
        AppDriver.waitFor(() -> !Triple.adsEnabled);
        assertEquals(settings.getString(R.string.settings_ads_off),
                ((TextView) settings.findViewById(R.id.settings_ads_state)).getText().toString());
        assertFalse(settings.findViewById(R.id.settings_disable_ads).isEnabled());
    }

    @Test
    public void subscriptionOwnedAtStartTurnsAdsOff() {
        // Owning the subscription at start is enough to turn ads off with no click.
        BillingClient.ownedPurchases.add(purchase(BillingClient.SkuType.SUBS, Billing.SUB_SKU));
        AppDriver.waitFor(() -> !Triple.adsEnabled);
    }

    /** Opens the chat with partner, as the offline list does, and returns its interstitial (null: none). */
    private InterstitialAd openChatAd(TestPeer partner, boolean pressBack) throws Exception {
        // Same extras as the offline list passes; avatar path "0".
        ChatActivity chat = start(ChatActivity.class, new Intent(AppDriver.app(), ChatActivity.class)
                .putExtra("user_id", partner.id).putExtra("user_name", "Partner")
                .putExtra("user_avatar_path", "0"));
        // Reads the screen's interstitial; null means none was created.
        InterstitialAd ad = (InterstitialAd) field(ChatActivity.class, chat, "interstitialAd");
        if (pressBack) chat.onBackPressed();
        return ad;
    }

    @Test
    public void interstitialIsShownAfterBackPressesPerAd() throws Exception {
        AppDriver.register("ads-on@example.org", "Di", 30, 1, "en");
        TestPeer partner = new TestPeer("ads-on-partner@example.org", "Partner", 30, 0, "en");
        peers.add(partner);
        // adShowCount is static and survives between screens and tests, so it is reset to 0.
        Field count = ChatActivity.class.getDeclaredField("adShowCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        // Each press opens a new chat; if backPressesPerAd were 3, the ad is loaded after presses
        // 1 and 2 but not after press 3.
        for (int press = 1; press <= Triple.backPressesPerAd; press++) {
            InterstitialAd ad = openChatAd(partner, true);
            assertEquals(press < Triple.backPressesPerAd, ad.isLoaded());
        }
    }

    @Test
    public void interstitialNeverLoadsWithAdsOffOrAnotherGender() throws Exception {
        AppDriver.register("ads-off@example.org", "Ed", 30, 1, "en");
        TestPeer partner = new TestPeer("ads-off-partner@example.org", "Partner", 30, 0, "en");
        peers.add(partner);
        // With ads off no interstitial is created.
        Triple.adsEnabled = false;
        assertNull(openChatAd(partner, false));
        Triple.adsEnabled = true;
        // Ads back on but the user's gender set to 0, the partner's gender, also gives no
        // interstitial.
        Triple.preferences.edit().putInt("myGender", 0).commit();
        assertNull(openChatAd(partner, false));
    }
}
