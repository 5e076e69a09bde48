/*
 * Runs the main screen's three chat pages. Their partners live in the static chatRooms array,
 * which other code reaches through the public static addRoom and findRoomByUserId. Local
 * broadcasts from IncomingPacketHandler drive the screen: found or departed partners, messages,
 * delivery and typing marks, network state and online counts, account blocking and the old-message
 * download. Each is routed to a page by its room_id extra or by the sender's id. The tabs mirror
 * each page's partner and unread count, and the search button shows only on idle pages. Media
 * picked through AddChoiceDialog comes back in onActivityResult and is appended to the page that
 * was current when the choice was made.
 */
package com.lanbevio.triple.presentation.search;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbevio.triple.Billing;
import com.lanbevio.triple.ChatClient;
import com.lanbevio.triple.ChatMessage;
import com.lanbevio.triple.DownloadProgressDialog;
import com.lanbevio.triple.IncomingPacketHandler;
import com.lanbevio.triple.R;
import com.lanbevio.triple.TitleAdapter;
import com.lanbevio.triple.Triple;
import com.lanbevio.triple.VideoCaptureActivity;
import com.lanbevio.triple.presentation.account.MyAccountActivity;
import com.lanbevio.triple.presentation.chat.ChatActivity;
import com.lanbevio.triple.presentation.chat.ChatAdapter;
import com.lanbevio.triple.presentation.offline.MainActivity;
import com.lanbevio.triple.presentation.offline.OfflineUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * The main screen after registration: three pages, each one random partner, under a row of tabs.
 * A page searches a partner, shows the chat with them, and the notice when they leave.
 */
public class SearchActivity extends AppCompatActivity implements AddChoiceDialog.OnChoiceListener {

    /**
     * The partners of the pages: null for a page never used, OfflineUser(3) for a page waiting for
     * a search result, blockStatus 4 for a partner who left.
     */
    public static OfflineUser[] chatRooms;
    /**
     * It is static, so it outlives the activity; onCreate moves the pager back to it.
     */
    public static int currentPage;

    /**
     * One holder per tab, indexed by page like chatRooms.
     */
    public UserViewHolder[] pageTabs;
    public PagingViewPager viewPager;

    private Triple app;
    private TitleAdapter titleAdapter;
    private View[] tabViews;
    private TextView statusText;
    private Button searchButton;
    private int onlineUsers;
    private DownloadProgressDialog progressDialog;
    private Disposable billingSubscription;
    /**
     * This is true from the unblock button until the server's unblock answer or a billing error;
     * billing events outside that window are ignored.
     */
    private boolean unblockRequested;
    // the page a photo or video is sent to, and the camera's file
    private int mediaPage;
    private File photoFile;

    /** The page whose partner has this id, or -1. */
    public static int findRoomByUserId(int userId) {
        // This returns -1 before the first onCreate has made the array.
        if (chatRooms != null) {
            for (int i = 0; i < chatRooms.length; i++) {
                // Waiting pages are skipped because OfflineUser(3) leaves userId at 0, so a sender
                // id of 0 must not match them. A partner who left (4) still matches, so their late
                // messages still find the page.
                if (chatRooms[i] != null && chatRooms[i].blockStatus != 3 && chatRooms[i].userId == userId) return i;
            }
        }
        return -1;
    }

    /** Puts a found partner on the first page waiting for a search result; the page, or -1. */
    public static int addRoom(OfflineUser user) {
        // This returns -1 when no page is waiting, for example when all three pages have partners,
        // or when the array is not made yet.
        if (chatRooms != null) {
            for (int i = 0; i < chatRooms.length; i++) {
                // The first waiting page in index order wins: with pages 0 and 2 waiting, the
                // partner goes to page 0.
                if (chatRooms[i] != null && chatRooms[i].blockStatus == 3) {
                    chatRooms[i] = user;
                    return i;
                }
            }
        }
        return -1;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing room_id gives -1, which showPartner and partnerLeft ignore.
            if (action.equals(IncomingPacketHandler.ACTION_ADD_USER_TO_ROOM)) {
                showPartner(intent.getIntExtra("room_id", -1));
            } else if (action.equals(IncomingPacketHandler.ACTION_DEL_USER_FROM_ROOM)) {
                partnerLeft(intent.getIntExtra("room_id", -1));
            } else if (action.equals(IncomingPacketHandler.ACTION_NEW_INC_MESSAGE)) {
                // Only online == 1 messages belong to the pages; other values are left to the
                // offline contacts list.
                if (intent.getIntExtra("online", 0) == 1)
                    addMessage(intent.getIntExtra("from_id", 0), intent.getLongExtra("message_id", 0));
            } else if (action.equals(IncomingPacketHandler.ACTION_MESSAGE_DELIVERED)) {
                // When the recipient is on no page, findRoomByUserId gives -1 and getPage gives
                // null, so the mark is dropped.
                ChatFragment page = getPage(findRoomByUserId(intent.getIntExtra("to_id", 0)));
                if (page != null) page.markMessageDelivered(intent.getLongExtra("message_id", 0));
            } else if (action.equals(IncomingPacketHandler.ACTION_USER_TYPING)) {
                ChatFragment page = getPage(findRoomByUserId(intent.getIntExtra("from_id", 0)));
                // Typing is shown only on a page whose fragment already has a chat session.
                if (page != null && page.chatSession != null) page.setTyping(intent.getBooleanExtra("isTyping", false));
            } else if (action.equals(IncomingPacketHandler.ACTION_NETWORK_STATE)) {
                // A missing extra counts as connected.
                showStatus(intent.getBooleanExtra("isConnected", true));
            } else if (action.equals(IncomingPacketHandler.ACTION_SET_ONLINE_USERS)) {
                onlineUsers = intent.getIntExtra("onlineUsers", 0);
                // A new count is shown as the connected status.
                showStatus(true);
            } else if (action.equals(IncomingPacketHandler.ACTION_OLD_APP_VERSION)) {
                // The server's update address is put into the dialog text.
                new AlertDialog.Builder(SearchActivity.this)
                        .setTitle(R.string.search_old_version_title)
                        .setMessage(getString(R.string.search_old_version_text, intent.getStringExtra("updateAdress")))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else if (action.equals(IncomingPacketHandler.ACTION_ACCOUNT_BLOCKED)) {
                showAccountBlocked();
            } else if (action.equals(IncomingPacketHandler.ACTION_UNBLOCK_ACCOUNT)) {
                unblockRequested = false;
                // Status 1 means unblocked; any other value shows the failure text. Either way the
                // unblock window closes.
                Toast.makeText(SearchActivity.this, intent.getIntExtra("status", 0) == 1
                        ? R.string.search_unblocked : R.string.search_unblock_failed, Toast.LENGTH_LONG).show();
            } else if (action.equals(IncomingPacketHandler.ACTION_USER_HAVE_OLD_MESSAGES)) {
                // The dialog's maximum is the number of old messages announced.
                showDownloadProgress(intent.getIntExtra("numOldMessages", 0));
            } else if (action.equals(IncomingPacketHandler.ACTION_DOWNLOADING_OLD_MESSAGES)) {
                countDownloadProgress();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages read their partners while the fragments are restored in super.onCreate.
        if (chatRooms == null) chatRooms = new OfflineUser[3];
        super.onCreate(savedInstanceState);
        app = (Triple) getApplication();
        setContentView(R.layout.activity_search);
        if (savedInstanceState != null) {
            mediaPage = savedInstanceState.getInt("mediaPage");
            String photoPath = savedInstanceState.getString("mCurrentPhotoPath");
            if (photoPath != null) photoFile = new File(photoPath);
        }

        statusText = findViewById(R.id.search_status);
        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(v -> startSearch(currentPage));

        viewPager = findViewById(R.id.search_pager);
        int[] tabIds = {R.id.search_tab0, R.id.search_tab1, R.id.search_tab2};
        tabViews = new View[tabIds.length];
        pageTabs = new UserViewHolder[tabIds.length];
        for (int i = 0; i < tabIds.length; i++) {
            final int page = i;
            tabViews[i] = findViewById(tabIds[i]);
            tabViews[i].setOnClickListener(v -> viewPager.setCurrentItem(page));
            pageTabs[i] = new UserViewHolder(tabViews[i]);
            showTab(i);
        }

        titleAdapter = new TitleAdapter(getSupportFragmentManager());
        // A limit of length − 1 (2) keeps all three page fragments alive while off screen, so
        // broadcasts for pages not in view can reach their fragments.
        viewPager.setOffscreenPageLimit(chatRooms.length - 1);
        viewPager.setAdapter(titleAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }
        });
        // setCurrentItem does not fire onPageSelected when the item is already current, such as
        // page 0 on first start, so pageSelected is also called directly.
        viewPager.setCurrentItem(currentPage);
        pageSelected(currentPage);

        IntentFilter filter = new IntentFilter();
        filter.addAction(IncomingPacketHandler.ACTION_ADD_USER_TO_ROOM);
        filter.addAction(IncomingPacketHandler.ACTION_DEL_USER_FROM_ROOM);
        filter.addAction(IncomingPacketHandler.ACTION_NEW_INC_MESSAGE);
        filter.addAction(IncomingPacketHandler.ACTION_MESSAGE_DELIVERED);
        filter.addAction(IncomingPacketHandler.ACTION_USER_TYPING);
        filter.addAction(IncomingPacketHandler.ACTION_NETWORK_STATE);
        filter.addAction(IncomingPacketHandler.ACTION_SET_ONLINE_USERS);
        filter.addAction(IncomingPacketHandler.ACTION_OLD_APP_VERSION);
        filter.addAction(IncomingPacketHandler.ACTION_ACCOUNT_BLOCKED);
        filter.addAction(IncomingPacketHandler.ACTION_UNBLOCK_ACCOUNT);
        filter.addAction(IncomingPacketHandler.ACTION_USER_HAVE_OLD_MESSAGES);
        filter.addAction(IncomingPacketHandler.ACTION_DOWNLOADING_OLD_MESSAGES);
        // The receiver is registered in onCreate and removed in onDestroy, so events keep arriving
        // while another screen covers this one.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Results are moved to the main thread because they show toasts.
        billingSubscription = app.billing.getBillingSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sku -> {
                    if (!unblockRequested) return;
                    // ITEM_SKU only means the payment went through; unblockRequested stays true
                    // until the server's unblock answer arrives.
                    if (Billing.ITEM_SKU.equals(sku)) {
                        Toast.makeText(this, R.string.search_payment_sent, Toast.LENGTH_SHORT).show();
                    } else if (Billing.SKU_ERROR.equals(sku)) {
                        unblockRequested = false;
                        Toast.makeText(this, R.string.search_payment_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume connects to the server if registration is complete.
        Triple.init(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mediaPage and the camera's file are saved because the camera or picker can outlive this
        // activity, and onActivityResult needs both after recreation.
        outState.putInt("mediaPage", mediaPage);
        if (photoFile != null) outState.putString("mCurrentPhotoPath", photoFile.getAbsolutePath());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        billingSubscription.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search_menu_search) {
            startSearch(currentPage);
        } else if (id == R.id.search_menu_contacts) {
            startActivity(new Intent(this, MainActivity.class));
        } else if (id == R.id.search_menu_profile) {
            startActivity(new Intent(this, MyAccountActivity.class).putExtra("update", true));
        } else if (id == R.id.search_menu_params) {
            startActivity(new Intent(this, SearchParamsActivity.class).putExtra("update", true));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** The page's fragment, or null while it is not made (or for page -1). */
    private ChatFragment getPage(int page) {
        // Page -1 comes from findRoomByUserId when no page matches.
        return page < 0 ? null : titleAdapter.getFragment(page);
    }

    private void showTab(int page) {
        OfflineUser user = chatRooms[page];
        // A page never used or a page still searching shows the empty tab.
        if (user == null || user.blockStatus == 3) {
            pageTabs[page].showEmptyState();
        } else {
            pageTabs[page].bind(user);
            pageTabs[page].updateBadge(this, user.unreadCount);
        }
    }

    /** Opening a page clears its badge. */
    private void pageSelected(int position) {
        currentPage = position;
        // The partner's unread count is reset, so later badges start from zero.
        if (chatRooms[position] != null) chatRooms[position].unreadCount = 0;
        pageTabs[position].updateBadge(this, 0);
        for (int i = 0; i < tabViews.length; i++) {
            // Only the selected tab gets the gray background; the others are cleared.
            tabViews[i].setBackgroundColor(i == position ? ContextCompat.getColor(this, R.color.gray_line) : Color.TRANSPARENT);
        }
        updateSearchButton();
    }

    /** The search button shows on a page that has no partner and is not searching. */
    private void updateSearchButton() {
        OfflineUser user = chatRooms[currentPage];
        // Idle means no partner, or any status other than 0 (active) and 3 (searching). For
        // example, 4 (left) shows the button, while 0 and 3 hide it.
        boolean idle = user == null || (user.blockStatus != 0 && user.blockStatus != 3);
        searchButton.setVisibility(idle ? View.VISIBLE : View.GONE);
    }

    /**
     * Searches a new partner for the page. Its partner, if still there, is kept as an offline
     * contact; the server tells them that they were left (command 11).
     */
    private void startSearch(int page) {
        OfflineUser old = chatRooms[page];
        // A page that is already searching ignores further taps.
        if (old != null && old.blockStatus == 3) return;
        // A partner who left (4) was already kept by partnerLeft, so they are not kept twice.
        if (old != null && old.blockStatus != 4) keepPartner(page, old);
        Triple.syncManager.sendSearch(page, chatRooms.length);
        ChatFragment fragment = getPage(page);
        if (fragment != null) {
            fragment.messages.clear();
            fragment.adapter.notifyDataSetChanged();
            fragment.showSearchLine();
        }
        // showTab and updateSearchButton read chatRooms[page] as it stands after sendSearch.
        showTab(page);
        updateSearchButton();
    }

    /**
     * A partner met on a page stays as an offline contact when they wrote something; otherwise the
     * page's messages are dropped.
     */
    private void keepPartner(int page, OfflineUser user) {
        ChatFragment fragment = getPage(page);
        // Without a fragment the else branch runs, so the partner is saved as a contact. With a
        // fragment that holds no incoming message, their stored page messages are deleted.
        if (fragment != null && !fragment.hasIncomingMessages()) {
            app.database.deleteOnlineMessages(user.userId);
        } else {
            app.database.saveOfflineUser(user);
            // A saved partner's messages are marked delivered in the database.
            app.database.markMessagesDelivered(user.userId);
        }
    }

    /** A partner was found for the page (command 2). */
    private void showPartner(int page) {
        // An unknown page or an empty slot is ignored.
        if (page < 0 || chatRooms[page] == null) return;
        ChatFragment fragment = getPage(page);
        if (fragment != null) fragment.setChatSession(chatRooms[page]);
        showTab(page);
        // A tab not in view gets -1 rather than a count.
        if (page != currentPage) pageTabs[page].updateBadge(this, -1);
        updateSearchButton();
    }

    /** The page's partner left (command 11) or the network stayed lost for 45 s. */
    private void partnerLeft(int page) {
        if (page < 0) return;
        OfflineUser user = chatRooms[page];
        // A waiting page or a partner already marked as left is ignored, so a repeated departure
        // is not handled twice.
        if (user == null || user.blockStatus == 3 || user.blockStatus == 4) return;
        ChatFragment fragment = getPage(page);
        if (fragment != null) fragment.showPartnerLeft();
        else user.blockStatus = 4;
        // keepPartner runs after the notice, on the same rules as when a new search starts.
        keepPartner(page, user);
        if (page != currentPage) pageTabs[page].updateBadge(this, -1);
        updateSearchButton();
    }

    /** An incoming message of a page's partner; a page not in view counts it on its tab. */
    private void addMessage(int fromId, long messageId) {
        int page = findRoomByUserId(fromId);
        if (page < 0) return;
        OfflineUser user = chatRooms[page];
        // Only pages not in view count unread messages; the open page shows them directly.
        if (page != currentPage) {
            user.unreadCount++;
            pageTabs[page].updateBadge(this, user.unreadCount);
        }
        // The message is loaded by id from the database. If it is missing, nothing is added, but
        // the unread count has already gone up.
        ChatMessage message = app.database.getMessageById(messageId);
        ChatFragment fragment = getPage(page);
        if (fragment != null && message != null) fragment.addMessage(message);
    }

    private void showStatus(boolean connected) {
        // No network takes priority; otherwise the online count shows when it is above 0, and the
        // text is cleared when it is 0.
        if (!connected) statusText.setText(R.string.search_no_network);
        else if (onlineUsers > 0) statusText.setText(getString(R.string.search_online_users, onlineUsers));
        else statusText.setText("");
    }

    private void showAccountBlocked() {
        // Date takes milliseconds since the epoch, so blockedUntil is read in those units and
        // formatted in the device's locale.
        String until = DateFormat.getDateTimeInstance().format(new Date(Triple.syncManager.blockedUntil));
        new AlertDialog.Builder(this)
                .setTitle(R.string.search_account_blocked_title)
                .setMessage(getString(R.string.search_account_blocked_text, until))
                .setPositiveButton(R.string.search_unblock, (dialog, which) -> {
                    // The flag is set before the purchase starts, so the billing subscriber
                    // accepts the result.
                    unblockRequested = true;
                    app.billing.unblockAccount(this);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showDownloadProgress(int numOldMessages) {
        // Showing a DialogFragment after the state is saved throws IllegalStateException, so the
        // dialog is skipped while the screen is in the background.
        if (getSupportFragmentManager().isStateSaved()) return;
        progressDialog = new DownloadProgressDialog();
        progressDialog.setMaxProgress(numOldMessages);
        progressDialog.show(getSupportFragmentManager(), "download_progress");
    }

    /** Each old message that arrives moves the bar; the dialog closes after the last one. */
    private void countDownloadProgress() {
        if (progressDialog == null) return;
        // It closes once ChatClient.oldMessagesFound reaches 0 or below; allowing state loss lets
        // this happen in the background.
        if (ChatClient.oldMessagesFound <= 0) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        } else if (progressDialog.getView() != null) {
            progressDialog.setProgress(ChatClient.oldMessagesFound);
        }
    }

    public void onRecordingStarted() {
        // Swiping is switched off while a voice message is recorded.
        viewPager.setPagingEnabled(false);
    }

    public void onRecordingStopped() {
        viewPager.setPagingEnabled(true);
    }

    public void onInputPanelShown() {
        updateSearchButton();
    }

    public void onInputPanelHidden() {
        updateSearchButton();
    }

    /**
     * Photo or video for the current page, as in ChatActivity: request codes 1 (gallery photo),
     * 2 (camera photo), 3 (VideoCaptureActivity) and 4 (gallery video).
     */
    @Override
    public void onChoiceSelected(String choice) {
        // The page is fixed now, because the user may change pages before the result returns.
        mediaPage = currentPage;
        if (choice.equals("Button_photo")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.button_photo)
                    .setItems(R.array.photoOpt, (dialog, which) -> {
                        // Item 0 picks from the gallery; any other item uses the camera, after the
                        // permission check.
                        if (which == 0) pickMedia("image/*", 1);
                        else if (permitted(Manifest.permission.CAMERA, 2)) takePicture();
                    })
                    .show();
        } else if (choice.equals("Button_video")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.button_video)
                    .setItems(R.array.videoOpt, (dialog, which) -> {
                        // The && asks for RECORD_AUDIO (code 8) only once CAMERA (code 3) is
                        // already granted.
                        if (which == 0) pickMedia("video/*", 4);
                        else if (permitted(Manifest.permission.CAMERA, 3) && permitted(Manifest.permission.RECORD_AUDIO, 8))
                            startActivityForResult(new Intent(this, VideoCaptureActivity.class), 3);
                    })
                    .show();
        }
    }

    /** True when granted; otherwise asks for it with the request code. */
    private boolean permitted(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true;
        // The request is asynchronous and the method returns false now; the answer arrives in
        // onRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }

    private void pickMedia(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, requestCode);
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app this returns without a message.
        if (intent.resolveActivity(getPackageManager()) == null) return;
        try {
            // The file is kept in photoFile so that onActivityResult, and a restored instance, can
            // find it.
            photoFile = ChatActivity.createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Triple.getFileUri(this, photoFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, because every request here asks for one permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            // Code 8 is the microphone; any other code is a camera request.
            Toast.makeText(this, requestCode == 8 ? R.string.noPermissionsRecordAudioDialogText
                    : R.string.noPermissionsCameraDialogText, Toast.LENGTH_LONG).show();
        } else if (requestCode == 2) {
            takePicture();
        } else if (requestCode == 3 && permitted(Manifest.permission.RECORD_AUDIO, 8)) {
            startActivityForResult(new Intent(this, VideoCaptureActivity.class), 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) {
            // A cancelled camera shot deletes the file that takePicture created.
            if (requestCode == 2 && photoFile != null) photoFile.delete();
            return;
        }
        Uri media = null;
        switch (requestCode) {
            case 1: // a picked file is sent as it is, anything else is scaled into imagesDir
                Uri picked = intent.getData();
                // A URI whose path is a real file is sent as it is. A content URI whose path is
                // not a file gets a scaled copy in imagesDir instead.
                if (new File(picked.getPath()).exists()) media = picked;
                else media = scalePicture(picked, new File(Triple.imagesDir, ChatActivity.createMediaFileName(1) + ".jpg"));
                break;
            case 2: // the camera's photo is scaled over its own file
                // Source and destination are the same file; decoding finishes before the
                // FileOutputStream truncates it.
                media = scalePicture(Uri.fromFile(photoFile), photoFile);
                ChatActivity.scanMediaFile(photoFile.getPath(), false, this);
                break;
            case 3:
                String videoPath = intent.getStringExtra("video_path");
                media = Uri.fromFile(new File(videoPath));
                ChatActivity.scanMediaFile(videoPath, false, this);
                break;
            case 4: // gallery videos up to 20480000 bytes
                long size = 0;
                try {
                    // If opening fails, the size stays 0 and the video passes the check.
                    AssetFileDescriptor stream = getContentResolver().openAssetFileDescriptor(intent.getData(), "r");
                    size = stream.getLength();
                    stream.close();
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                if (size <= 20480000) media = Uri.fromFile(new File(ChatAdapter.getFilePath(intent.getData(), this)));
                else Toast.makeText(this, R.string.toBigVideoFile, Toast.LENGTH_SHORT).show();
                break;
        }
        ChatFragment page = getPage(mediaPage);
        OfflineUser user = chatRooms[mediaPage];
        // Media is appended only while the page's partner is active (0); a failed scale gives null
        // and sends nothing.
        if (media != null && page != null && user != null && user.blockStatus == 0) {
            // Codes 1 and 2 give type 1 (photo), and 3 and 4 give type 3 (video). Codes 2 and 3,
            // which make new media, give source 1; the gallery codes 1 and 4 give source 2.
            int type = requestCode <= 2 ? 1 : 3;
            int source = requestCode == 2 || requestCode == 3 ? 1 : 2;
            page.appendMessage(new ChatMessage(type, media, true, user.userId, 1, source));
        }
    }

    /** A JPEG of at most 1024 px at quality 75, as ChatActivity sends photos; null on failure. */
    private Uri scalePicture(Uri source, File dest) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, and calculateInSampleSize uses them to
            // pick the subsampling for a 1024 px target.
            options.inJustDecodeBounds = true;
            InputStream input = getContentResolver().openInputStream(source);
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            options.inSampleSize = ChatActivity.calculateInSampleSize(options, 1024, 1024);
            options.inJustDecodeBounds = false;
            // The stream is opened again because the first decode used it up.
            input = getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            Bitmap scaled = ChatActivity.scaleBitmap(bitmap, 1024);
            // The parent folder is made in case imagesDir was removed.
            dest.getParentFile().mkdirs();
            FileOutputStream output = new FileOutputStream(dest);
            scaled.compress(Bitmap.CompressFormat.JPEG, 75, output);
            output.close();
            return Uri.fromFile(dest);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }
}
