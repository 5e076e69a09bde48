/*
 * Runs a one-to-one chat screen whose single in-memory list, messages, is shown through
 * ChatAdapter and mixes stored messages with synthetic items: date headers (headerType 2), an
 * unread header (3), a typing indicator (4) and block notices. History is read from app.database
 * on a worker thread, while chatReceiver applies live local broadcasts from IncomingPacketHandler
 * for new messages, deliveries, online status, blocking and typing. Every outgoing text, voice,
 * photo or video goes through sendMessage, which updates the list, stores the message and then
 * hands its new id to Triple.syncManager. Media is captured or picked through other activities and
 * handled in onActivityResult by request code. userBlockStatus controls the input panel and the
 * block/unblock menu items.
 */
package com.lanbevio.triple.presentation.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanbevio.triple.ChatMessage;
import com.lanbevio.triple.IncomingPacketHandler;
import com.lanbevio.triple.R;
import com.lanbevio.triple.SettingsActivity;
import com.lanbevio.triple.Triple;
import com.lanbevio.triple.VideoCaptureActivity;
import com.lanbevio.triple.presentation.offline.OfflineUserAdapter;
import com.lanbevio.triple.presentation.search.AddChoiceDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.DebugLog;

public class ChatActivity extends AppCompatActivity
        implements AddChoiceDialog.OnChoiceListener {

    /**
     * Permission request codes. 2 and 3 have the same values as the camera photo and camera video
     * activity request codes, but they come back through onRequestPermissionsResult rather than
     * onActivityResult, so the two sets never meet.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 2;
    private static final int PERMISSION_REQUEST_CAMERA_RECORD_VIDEO = 3;
    private static final int PERMISSION_REQUEST_RECORD_AUDIO = 8;
    /**
     * Static, so one count is shared by every instance of this activity; onBackPressed raises it
     * and resets it to 0 only after an interstitial is shown.
     */
    static int adShowCount;
    /**
     * Application object, cast in onCreate; it provides database, picturesDir, notificationHelper
     * and createFolders.
     */
    Triple app;
    private EmojiEditText messageInput;
    /**
     * Absolute path of the temp file made for a camera shot; onSaveInstanceState saves it under
     * "mCurrentPhotoPath", and the cancel branch of onActivityResult deletes the file it names.
     */
    private String photoPath;
    private ChatAdapter messageAdapter;
    /**
     * Backing list of messageAdapter, which is told of each change through notifyDataSetChanged.
     * sendMessage, addMessageToList and setTypingIndicator append new items at the end, while
     * loadHistory inserts history items at index 0.
     */
    private ArrayList<ChatMessage> messages;
    private ListView messageList;
    private File photoFile = null;
    /**
     * Chat partner data read from the launching intent in onCreate. userBlockStatus is 0 when
     * nobody is blocked; this screen sets 1, or 5 when the claim box is checked, and
     * onPrepareOptionsMenu offers neither menu action for any other value, such as 2.
     */
    private int userId, unreadCount, userBlockStatus, userGender;
    private String userName, avatarPath;
    private TextView subtitleView;
    /**
     * Id of the newest message: set from incoming broadcasts and from the database id that
     * sendMessage receives, and moved back by deleteMessage when that message is removed.
     */
    private long lastMessageId;
    /**
     * Created fresh by startOnlinePolling in each onResume and shut down in onPause.
     */
    private ScheduledExecutorService onlineScheduler;
    /**
     * True from the moment a "typing" status is sent until stopTypingTask or sendMessage clears
     * it, so a run of keystrokes sends only one start signal.
     */
    private boolean typingSent = false;
    /**
     * Id given to the extra "set avatar" context menu item; onCreateContextMenu sets it to the
     * number of entries in R.array.context_menu_chat, one past the last id used by those entries.
     */
    private int avatarMenuItemId;
    Handler typingHandler = new Handler();
    /**
     * Sends the "not typing" status and clears typingSent; the TextWatcher reposts it on each
     * edit, so it only runs after typingTimeoutMs without input.
     */
    private Runnable stopTypingTask;
    private ImageView sendButton, addButton, emojiButton;
    private SlideButton recordButton;
    /**
     * Set false when the record slide starts without the audio permission; stopRecording then
     * sends nothing and onRecordCancelled leaves the file alone.
     */
    boolean recordingEnabled = true;
    /**
     * Static so the recorder outlives any single activity instance; startAudioRecording releases
     * the previous one before it creates a new one.
     */
    public static MediaRecorder mediaRecorder;
    private String audioPath;
    /**
     * Wall-clock start of the current voice recording; timerRunnable measures elapsed time from
     * it.
     */
    private long recordStartTime = 0L;
    Handler timerHandler = new Handler();
    private TextView timerText;
    private LinearLayout garbageLine;
    private RelativeLayout inputPanel;
    /**
     * Stays null unless onCreate calls loadInterstitialAd, and onBackPressed checks for that.
     */
    private InterstitialAd interstitialAd;


    /**
     * Updates the recording timer text as minutes and seconds; 125000 ms elapsed gives 125 s, then
     * 2 minutes and 5 seconds, shown as 02:05. It reposts itself with no delay until stopRecording
     * or onPause removes the callback.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {

            int seconds = (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            timerText.setText(String.format("%02d:%02d", minutes, seconds));
            timerHandler.postDelayed(this, 0);
        }

    };
    /**
     * Quiet time in milliseconds after the last edit before "not typing" is sent.
     */
    public static int typingTimeoutMs = 3000;
    /**
     * Last voice, photo or video message built for sending, set by stopRecording and
     * onActivityResult.
     */
    ChatMessage pendingMessage; // сообщение - заглушка

    /**
     * One receiver registered for five actions and dispatched on the intent action. Events that
     * name a user other than this chat's partner are only traced, except that a new message from
     * another sender also gets a second trace.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(IncomingPacketHandler.ACTION_NEW_INC_MESSAGE)) {
                long id = intent.getLongExtra("message_id", 0);
                int from_id = intent.getIntExtra("from_id", 0);
                // Only messages from this chat's partner go into the list; the database row is
                // looked up by the broadcast id.
                if (from_id == userId) {
                    addMessageToList(app.database.getMessageById(id));
                    lastMessageId = id;
                } else {
                    DebugLog.trace();
                    DebugLog.trace();
                }

            } else if (intent.getAction().equals(IncomingPacketHandler.ACTION_MESSAGE_DELIVERED)) {
                int to_id = intent.getIntExtra("to_id", 0);
                long message_id = intent.getLongExtra("message_id", 0);
                // Delivery reports count only for messages this user sent to the open chat's
                // partner.
                if (userId == to_id) {
                    markMessageDelivered(message_id);

                }
            } else if (intent.getAction().equals(IncomingPacketHandler.ACTION_SET_USER_STATUS)) {
                // The user id arrives as a long and is compared with the int userId after
                // widening.
                long userid = intent.getLongExtra("user_id", 0);
                int isOnline = intent.getIntExtra("isOnline", 0);
                long lastVisitDate = intent.getLongExtra("lastVisitDate", 0);
                DebugLog.trace();
                if (userid == userId)
                    updateOnlineStatus(isOnline, lastVisitDate);

            } else if (intent.getAction().equals(IncomingPacketHandler.ACTION_INC_BLOCK_USER)) {
                int userID = intent.getIntExtra("userID", 0);
                int blockStatus = intent.getIntExtra("blockType", 0);
                if (userID == userId) {
                    // A notice item is appended only on the change from unblocked to blocked, so
                    // repeated block broadcasts do not stack notices; the same arguments are used
                    // by loadHistory for block status 2.
                    if (blockStatus != 0 && userBlockStatus == 0) {
                        DebugLog.trace();
                        messages.add(new ChatMessage(5, false, userId, "", 0));
                        messageAdapter.notifyDataSetChanged();
                    }
                    changeUserBlockStatus(blockStatus);
                }


            } else if (intent.getAction().equals(IncomingPacketHandler.ACTION_USER_TYPING)) {
                int fromId = intent.getIntExtra("from_id", 0);
                boolean typing = intent.getBooleanExtra("isTyping", false);
                // Typing events from other chats are ignored so the indicator only reflects this
                // partner.
                if (fromId == userId) {
                    setTypingIndicator(typing);
                }


            } else {
                DebugLog.trace();
            }
        }
    };


    /**
     * Scales so the longer side equals maxImageSize while keeping the aspect ratio. For 3000x2000
     * with 1024 the ratio is 1.5, giving 1024x682; for 2000x3000 the ratio is about 0.667, giving
     * 682x1024. A square image takes the else branch with the same result. An image already within
     * the limit is passed to createScaledBitmap at its own size.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxImageSize) {
        // Determine how much to scale down the image
        int w1 = bitmap.getWidth();
        int h1 = bitmap.getHeight();
        int w, h;
        if (w1 > maxImageSize || h1 > maxImageSize) {
            float ratio = (float) w1 / h1;
            if (ratio > 1) {
                w = maxImageSize;
                h = (int) (maxImageSize / ratio);
            } else {
                h = maxImageSize;
                w = (int) (maxImageSize * ratio);
            }
            return Bitmap.createScaledBitmap(bitmap, w, h, true);
        } else {
            return Bitmap.createScaledBitmap(bitmap, w1, h1, true);

        }
    }

    /**
     * Builds the "last seen" subtitle from the "was" string, a day part and "at" followed by the
     * time. Today and yesterday are only recognised within the same month, so a visit on the last
     * day of the previous month, seen on the 1st, falls through to the "dd MMMM" form. Other years
     * add the year.
     */
    private String formatLastSeen(long lastSeenTime) {
        String lastSeenText = "";
        String wasString = this.getResources().getString(R.string.was);
        Calendar cal = Calendar.getInstance(Locale.US);

        cal.setTimeInMillis(lastSeenTime); //timestamp in the past!
        Calendar now = Calendar.getInstance(Locale.US);
        boolean sameMonth = now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == cal.get(Calendar.MONTH);

        //sameDay
        if (sameMonth && now.get(Calendar.DATE)
                == cal.get(Calendar.DATE)) {
            lastSeenText = wasString + " " + this.getResources().getString(R.string.today);
        } else if (sameMonth && (now.get(Calendar.DATE) - cal.get(Calendar.DATE)) == 1) {
            lastSeenText = wasString + " " + this.getString(R.string.yesterday);

        } else if (now.get(Calendar.YEAR)
                == cal.get(Calendar.YEAR)) {

            lastSeenText = wasString + " " + DateFormat.format("dd MMMM", cal).toString();

        } else {
            lastSeenText = wasString + " " + DateFormat.format("dd MMMM yyyy", cal).toString();
        }
        lastSeenText = lastSeenText + " " + this.getResources().getString(R.string.at) + " " + DateFormat.format("kk:mm", cal).toString();
        return lastSeenText;
    }

    /**
     * Recording mode: hides the text field, emoji and attach buttons and shows garbageLine;
     * hideRecordControls reverses exactly these four views.
     */
    private void showRecordControls() {
        messageInput.setVisibility(View.INVISIBLE);
        emojiButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
        garbageLine.setVisibility(View.VISIBLE);

    }

    private void hideRecordControls() {
        messageInput.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
        garbageLine.setVisibility(View.INVISIBLE);

    }

    /**
     * Tells other components of the app, through a local broadcast, that this user's block status
     * changed; callers first update userBlockStatus and the database.
     */
    private void sendBlockBroadcast(int blockStatus) {
        Intent intent = new Intent(IncomingPacketHandler.ACTION_OUT_BLOCK_USER);
        intent.putExtra("userID", userId);
        intent.putExtra("blockType", blockStatus);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reports the newest message id of this chat as a local broadcast; onPause sends it when the
     * screen goes to the background.
     */
    private void sendLastMessageBroadcast(long id) {

        Intent intent = new Intent(IncomingPacketHandler.ACTION_SET_LAST_MESSAGE_ID);
        intent.putExtra("userID", userId);
        intent.putExtra("lastMessageID", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


    }

    /**
     * Starts the camera only if some app can handle the capture intent. The photo is written into
     * a temp file made here, exposed through Triple.getFileUri as the output target. Orientation
     * is locked so the screen does not rotate while the camera is open; case 2 of onActivityResult
     * unlocks it. If the file cannot be created, nothing is launched.
     */
    private void dispatchTakePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                photoFile = createImageFile();
                photoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
                photoFile = null;
            }
            // Continue only if the File was successfully created
            DebugLog.trace();
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Triple.getFileUri(ChatActivity.this, photoFile));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                lockOrientation();
                startActivityForResult(takePictureIntent, 2);
            }
        }
    }

    /**
     * Request code 3; the capture activity returns the recorded file path in the "video_path"
     * extra, read by case 3 of onActivityResult.
     */
    private void startVideoCapture() {
        Intent intent = new Intent(this, VideoCaptureActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Pins the activity to its current orientation; any value other than portrait, including
     * undefined, is locked as landscape. unlockOrientation releases it.
     */
    private void lockOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Records microphone audio into a 3GPP container with HE-AAC encoding. Any earlier recorder is
     * released and any existing file at the path is deleted before prepare and start. Failures are
     * only printed; the recorder can then stay set but not started, so a later stopAudioRecording
     * call throws inside stop and returns false.
     */
    public static void startAudioRecording(String file_path) {
        try {
            releaseRecorder();
            File outFile = new File(file_path);
            if (outFile.exists()) {
                outFile.delete();
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
            mediaRecorder.setOutputFile(file_path);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when stop() succeeds; MediaRecorder.stop throws when there is no valid
     * recording, for example right after a failed start. The recorder is not released here and
     * stays in the static field until the next startAudioRecording.
     */
    public static boolean stopAudioRecording() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();

                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Finds the power of two to pass as inSampleSize so the decoded image keeps both sides above
     * the requested size. For 4000x3000 with 1024x1024 the halves are 2000x1500; with a sample
     * size of 1 both exceed 1024, so it becomes 2, and 1000 is not above 1024, so the loop stops
     * at 2 and the decode is 2000x1500. An image that already fits returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) { // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) { // Halve until the image fits the requested size
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize = inSampleSize * 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Counts incoming text items (messageType 0, not outgoing) backwards from the end, using the
     * parameter as a countdown. At the unreadCount-th one it inserts the unread header before it,
     * stamped one millisecond earlier; with 3 unread, the header lands above the third incoming
     * text from the end. If there are fewer such items, no header is added.
     */
    private void insertUnreadHeader(int unreadCount) {

        for (int j = messages.size() - 1; j >= 0; j--) {
            if ((messages.get(j).messageType == 0) & (messages.get(j).outgoing == false)) {
                unreadCount--;
                if (unreadCount == 0) {
                    String unreadHeader;
                    // The label uses the field, not the countdown, which has already reached zero
                    // here.
                    if (this.unreadCount == 1) {
                        unreadHeader = this.unreadCount + " " + this.getResources().getString(R.string.new_message);
                    } else {
                        unreadHeader = this.unreadCount + " " + this.getResources().getString(R.string.new_messages);
                    }
                    ChatMessage chatMessage = new ChatMessage(true, 3, unreadHeader, userId, true, messages.get(j).time - 1);
                    messages.add(j, chatMessage);
                    messageAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }

    }

    /**
     * The same receiver object is registered once per action, so the single unregisterReceiver
     * call in onDestroy removes all five registrations.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter(IncomingPacketHandler.ACTION_NEW_INC_MESSAGE));
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter(IncomingPacketHandler.ACTION_USER_TYPING));
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter(IncomingPacketHandler.ACTION_MESSAGE_DELIVERED));
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter(IncomingPacketHandler.ACTION_SET_USER_STATUS));
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter(IncomingPacketHandler.ACTION_INC_BLOCK_USER));

    }

    /**
     * Only changes local state and the UI; showBlockDialog and unblockUser persist and broadcast
     * the status themselves. Unblocking shows the input panel and drops a trailing block notice of
     * type 5 or 8. It reads the last item, so the list must not be empty when blockType is 0.
     */
    private void changeUserBlockStatus(int blockType) {
        userBlockStatus = blockType;
        DebugLog.trace();
        if (userBlockStatus == 0) {
            showInputPanel();
            int lastMessageType = messages.get(messages.size() - 1).messageType;
            if (lastMessageType == 5 || lastMessageType == 8) {
                messages.remove(messages.size() - 1);
                messageAdapter.notifyDataSetChanged();
            }
        } else {
            hideInputPanel();
        }


    }

    /**
     * Frees the static recorder and clears the field, so a second call does nothing.
     */
    private static void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * Asks the media scanner to index the file at path. With delete set, the callback deletes the
     * content uri the scanner reports, removing the media store entry for that file. The callback
     * runs asynchronously after this method returns; scanner failures are printed only.
     */
    public static void scanMediaFile(String path, final boolean delete, final Context context) {
        try {
            MediaScannerConnection.scanFile(context,
                    new String[]{path}, null,
                    (path1, uri) -> {
                        if (delete) {
                            if (uri != null) {

                                context.getApplicationContext().getContentResolver().delete(uri, null, null);
                            }
                        }

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the partner's avatar in the action bar, cropped to a circle by
     * OfflineUserAdapter.circleCrop. The view is sized to 43 dp, rounded to the nearest pixel:
     * density 2.0 gives 86.5, truncated to 86. A file that cannot be decoded leaves the view
     * unchanged.
     */
    private void loadAvatar(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            ImageView avatarView = findViewById(R.id.avatar);
            ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
            // 43dp converted to pixels
            layoutParams.height = layoutParams.width = (int) (getResources().getDisplayMetrics().density * 43.0F + 0.5F);
            avatarView.setLayoutParams(layoutParams);
            avatarView.setImageBitmap(OfflineUserAdapter.circleCrop(bitmap));
        }
    }

    // adds a date header before the message or moves the following header up to it
    private void insertDateHeader(ChatMessage message) {
        // The position is found by indexOf on the list. Every new header is appended at the end of
        // the list and stamped one millisecond before the message; moving an existing header only
        // changes its time.
        int index = messages.indexOf(message);
        // The first item has nothing before it, so it only needs a check of the item that follows.
        if (index == 0) {
            if (messages.size() == 1) {
                String dateHeader = formatDateHeader(message.time);
                messages.add(new ChatMessage(true, 2, dateHeader.toUpperCase(Locale.getDefault()), 0, true, message.time - 1L));
            } else if (messages.size() > 1) {
                ChatMessage next = messages.get(index + 1);
                // If the following item is a header (headerType 2) for the same day, it is moved up to
                // this message instead of adding a second header for that day.
                if (dayKey(message.time) == dayKey(next.time) && next.headerType == 2) {
                    next.time = message.time - 1L;
                } else {
                    String dateHeader = formatDateHeader(message.time);
                    messages.add(new ChatMessage(true, 2, dateHeader.toUpperCase(Locale.getDefault()), 0, true, message.time - 1L));
                }
            }
        } else if (index == messages.size() - 1) {
            ChatMessage previous = messages.get(index - 1);
            if (dayKey(message.time) != dayKey(previous.time)) {
                String dateHeader = formatDateHeader(message.time);
                messages.add(new ChatMessage(true, 2, dateHeader.toUpperCase(Locale.getDefault()), 0, true, message.time - 1L));
            }
        } else {
            // A middle item needs both checks: a new header if its day differs from the previous
            // item, and moving up a following same-day date header.
            ChatMessage previous = messages.get(index - 1);
            if (dayKey(message.time) != dayKey(previous.time)) {
                String dateHeader = formatDateHeader(message.time);
                messages.add(new ChatMessage(true, 2, dateHeader.toUpperCase(Locale.getDefault()), 0, true, message.time - 1L));
            }
            ChatMessage next = messages.get(index + 1);
            if (dayKey(message.time) == dayKey(next.time) && next.headerType == 2) {
                next.time = message.time - 1L;
            }
        }
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the caller
     * closes both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * An isOnline value of 1 shows the online string; any other value shows the formatted last
     * visit time.
     */
    private void updateOnlineStatus(int isOnline, long lastVisitDate) {
        String statusText = "";
        if (isOnline == 1) statusText = this.getResources().getString(R.string.online);
        else {
            statusText = formatLastSeen(lastVisitDate);
        }
        subtitleView.setText(statusText);
    }

    /**
     * Creates and starts loading the full-screen ad with the unit id from resources; onBackPressed
     * shows it once it is loaded.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ADMOB_FullScreenOffline_ID));
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shown on slide event 4 from the record button.
     */
    private void showRecordHint() {
        Toast.makeText(this, this.getResources().getString(R.string.recordPressHint), Toast.LENGTH_SHORT).show();
    }

    /**
     * File.createTempFile inserts a random part between the prefix and ".jpg", so two shots in the
     * same second still get distinct files in Triple.imagesDir. Type 1 of createMediaFileName
     * yields only a name, not a path.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        final String imageFileName = createMediaFileName(1);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Triple.imagesDir      /* directory */
        );
        return image;
    }

    /**
     * Target file for a cropped avatar under app.picturesDir; it replaces the avatar path received
     * from the intent.
     */
    private void buildAvatarPath(int id) {
        String avatar = "Avatar_" + id + ".jpg";
        avatarPath = app.picturesDir.toString() + File.separator + avatar;
    }

    /**
     * avatarPath is set before the crop starts because onActivityResult copies the result there.
     * The crop is fixed to a square with a requested output of 512x512, and the result returns
     * under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startAvatarCrop(Uri url) {

        buildAvatarPath(userId);
        CropImage.ActivityBuilder builder = CropImage.activity(url);
        builder.setFixAspectRatio(true);
        builder.setAspectRatio(2, 2);
        builder.setRequestedSize(512, 512);
        builder.start(this);


    }

    /**
     * Removes the last unread header found scanning from the end and resets unreadCount; if there
     * is none, unreadCount keeps its value.
     */
    private void removeUnreadHeader() {
        if (messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).headerType == 3) {
                    messages.remove(i);
                    messageAdapter.notifyDataSetChanged();
                    unreadCount = 0;
                    return;
                }
            }
        }

    }

    /**
     * Asks for the partner's status at once and then every 20 seconds on a background thread; the
     * replies arrive as ACTION_SET_USER_STATUS broadcasts and reach updateOnlineStatus.
     */
    private void startOnlinePolling() {
        onlineScheduler = Executors.newSingleThreadScheduledExecutor();
        onlineScheduler.scheduleAtFixedRate(() -> Triple.syncManager.requestUserStatus(userId), 0, 20, TimeUnit.SECONDS);
    }

    /**
     * Resets the slide to 0 and stops without sending; the file is deleted only when recording had
     * actually started, which recordingEnabled records.
     */
    private void onRecordCancelled() {

        DebugLog.trace();
        Triple.playFeedback(Triple.trashSoundId, this);
        recordButton.setProgress(0);
        stopRecording(false);
        if (recordingEnabled) new File(audioPath).delete();
    }

    /**
     * Order matters: the controls and orientation lock come first, and the parent directory is
     * created so the recorder can write. recordStartTime is set after the recorder starts and
     * before the timer is posted, so the first tick reads 00:00. stopRecording undoes the UI,
     * timer and orientation.
     */
    private void startRecording() {
        DebugLog.trace();
        showRecordControls();
        lockOrientation();
        audioPath = createMediaFileName(2);
        final File outputFile = new File(audioPath);
        outputFile.getParentFile().mkdirs();
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        ChatActivity.startAudioRecording(audioPath);
        recordStartTime = System.currentTimeMillis();

        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * Takes a boxed Long, so a null timestamp throws NullPointerException on unboxing. The day
     * comes with its year and month (yyyyMMdd), so the same day of two months differs.
     */
    public static long dayKey(final Long timestamp) {

        final Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeInMillis(timestamp);
        // Calendar.MONTH is zero-based, hence the +1; day 5 of March in year Y gives Y*10000 + 300
        // + 5.
        return cal.get(Calendar.YEAR) * 10000L + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Always restores the UI, timer and orientation; a voice message is built and sent only when
     * the recorder stopped cleanly and sending was asked for, so a cancel or a failed recording
     * sends nothing.
     */
    private void stopRecording(boolean send) {
        DebugLog.trace();
        hideRecordControls();
        timerHandler.removeCallbacks(timerRunnable);
        timerText.setText("00:00");
        unlockOrientation();

        boolean stopResult = ChatActivity.stopAudioRecording();
        if (stopResult == true && send == true) {

            pendingMessage = new ChatMessage(2, Uri.fromFile(new File(audioPath)), true, userId, 0, 0);
            sendMessage(pendingMessage);
        }
    }

    /**
     * The timestamp has one-second resolution. Type 1 returns only an "IMG_" name prefix for
     * createImageFile or for callers that add the directory and extension. Types 2 and 3 return
     * full paths under Triple.voiceDir and Triple.videoDir, and any other type returns an empty
     * string.
     */
    public static String createMediaFileName(int messageType) {
        final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        switch (messageType) {
            case 1:
                return "IMG_" + timestamp;


            case 3:
                return Triple.videoDir.toString()
                        + File.separator + "VID_" + timestamp + ".mp4";

            case 2:
                return Triple.voiceDir.toString()
                        + File.separator + "AUD_" + timestamp + ".3gpp";


        }

        return "";
    }

    /**
     * Releases the orientation lock taken by lockOrientation.
     */
    private void unlockOrientation() {
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void hideInputPanel() {
        inputPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Skips hiding when the input method service is unavailable or the text field is not attached
     * to a window.
     */
    public void hideKeyboard() {
        if (this.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (messageInput.getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * True when at least one non-header item has a messageType other than 4; showBlockDialog uses
     * it to decide whether the claim option is offered.
     */
    public Boolean hasMessages() {
        Boolean hasMessages = false;
        if (messages != null && messages.size() > 0) {
            int messageType;
            for (int index = messages.size() - 1; index >= 0; index--) {
                if (!messages.get(index).isHeader()) {
                    messageType = messages.get(index).messageType;
                    if (messageType != 4) {
                        hasMessages = true;
                        break;
                    }
                }
            }
        }
        return hasMessages;
    }

    /**
     * Loads stored messages on a worker thread and merges them into the list on the main thread.
     * toTime is passed to the database query, and onCreate passes 0 for the first load, which also
     * selects the scroll-to-unread branch at the end. Each loaded item is inserted at index 0,
     * then gets a date header and unread counting.
     */
    public void loadHistory(long toTime) {
        new AsyncTask<String, Integer, List<ChatMessage>>() {
            protected List<ChatMessage> doInBackground(String... params) {
                return app.database.getMessages(userId, toTime, 0, true);
            }

            protected void onPostExecute(List<ChatMessage> loadedMessages) {
                //=add blocked message item in single chat
                DebugLog.trace();
                // A notice added here to an empty list ends up as the last item, because every
                // loaded message is then inserted at index 0 ahead of it; changeUserBlockStatus
                // and unblockUser look for it there.
                if (userBlockStatus == 1) {
                    ChatMessage blockedMessage = new ChatMessage(5, true, userId, "", 0);
                    messages.add(0, blockedMessage);
                    messageAdapter.notifyDataSetChanged();
                } else if (userBlockStatus == 5) {
                    ChatMessage blockedMessage = new ChatMessage(8, true, userId, "", 0);
                    messages.add(0, blockedMessage);
                    messageAdapter.notifyDataSetChanged();
                } else if (userBlockStatus == 2) {
                    ChatMessage blockedMessage = new ChatMessage(5, false, userId, "", 0);
                    messages.add(0, blockedMessage);
                    messageAdapter.notifyDataSetChanged();
                }
                //=end add blocked message item in single chat
                //=если user.block==true то добавляем items в верх списка
                boolean hasMessages = false;
                // True if any loaded item is a real message of type 0, 1, 2 or 3, as opposed to
                // notices and service items.
                for (ChatMessage message : loadedMessages) {
                    if (message.messageType == 0 || message.messageType == 1 || message.messageType == 3 || message.messageType == 2) {
                        hasMessages = true;
                        break;
                    }
                }
                // Counts incoming items with status 0 in load order. When the count reaches
                // unreadCount, the unread header is appended, stamped one millisecond before that
                // message, and becomes the scroll target; before that, the target is the latest
                // unread message seen. With unreadCount 2, the first unread becomes the target and
                // the second adds the header.
                int unreadedCount = 0;
                ChatMessage scrollTarget = null;
                for (ChatMessage message : loadedMessages) {

                    // An item of type 4 with headerType 1 in a chat that has no real messages, either
                    // loaded or stored, removes the whole chat instead of being shown.
                    if (message.messageType == 4 && message.headerType == 1 && hasMessages == false && app.database.countMessages(userId) == 0) {
                        Triple.syncManager.removeChat(userId);
                    } else if (message.messageType == 4 && message.headerType == 1 && hasMessages == false) {
                        // the stored history is used up and the server's was never asked: ask it
                        Triple.syncManager.loadOldMessages(userId);
                    } else {
                        messages.add(0, message);
                    }

                    messageAdapter.notifyDataSetChanged();
                    // Items with headerType 1 get no date header.
                    if (message.headerType != 1) {
                        insertDateHeader(message);
                    }
                    if (message.status == 0 && message.outgoing == false) {
                        unreadedCount++;
                        if (unreadedCount == unreadCount) {
                            scrollTarget = new ChatMessage(true, 3, unreadCount == 1 ? unreadCount + " " + getResources().getString(R.string.new_message) : unreadCount + " " + getResources().getString(R.string.new_messages), userId, true, message.time - 1);
                            messages.add(scrollTarget);
                            messageAdapter.notifyDataSetChanged();
                        } else {
                            scrollTarget = message;
                        }


                    }
                }
                if (loadedMessages.size() > 0) {

                    // On the first load the list jumps to the unread header or unread message; for
                    // any other load, or with no unread found, it jumps to the first loaded item.
                    if (toTime == 0 && scrollTarget != null) {
                        if (scrollTarget != null)
                            messageList.setSelection(messages.indexOf(scrollTarget));
                    } else messageList.setSelection(messages.indexOf(loadedMessages.get(0)));
                }


            }
        }.execute();
    }

    /**
     * Opens this app's system details screen so the user can grant a permission there; used by the
     * permission-denied dialog.
     */
    public void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 7);
    }

    /**
     * Handles the choice made in AddChoiceDialog; only "Button_photo" and "Button_video" are acted
     * on. For photos, option 0 picks from the gallery (request 1) and option 1 takes a camera shot
     * after the camera permission is checked. For videos, option 0 picks a local video (request
     * 4), and option 1 needs the camera permission first and then the audio permission, asked one
     * at a time.
     */
    @Override
    public void onChoiceSelected(String choice) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        switch (choice) {

            //button_photo
            case "Button_photo":
                DebugLog.trace();

                alertDialog
                        .setTitle(R.string.button_photo)
                        .setItems(R.array.photoOpt, (dialog, which) -> {
                            if (which == 0) {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(intent, 1);
                            } else if (which == 1) {
                                if (ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
                                } else dispatchTakePicture();
                            }
                        });
                alertDialog.show();
                break;
            case "Button_video":
                DebugLog.trace();

                alertDialog
                        .setTitle(R.string.button_video)
                        .setItems(R.array.videoOpt, (dialog, which) -> {

                            if (which == 0) {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                intent.setType("video/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(intent, 4);
                            } else if (which == 1) {
                                if (ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA_RECORD_VIDEO);
                                } else if (ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.RECORD_AUDIO)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_RECORD_AUDIO);
                                } else startVideoCapture();
                            }
                        });
                alertDialog.show();
                break;
        }


    }

    public void showAttachDialog() {

        AddChoiceDialog dialog = new AddChoiceDialog();
        dialog.show(getSupportFragmentManager(), "Choice");

    }

    /**
     * Entry point for incoming messages. The typing indicator is cleared first so it is not left
     * above the new item. Service types 4, 6 and 9 get no date header. Any unread header is
     * dropped because the chat is open, and the incoming sound plays.
     */
    void addMessageToList(ChatMessage message) {
        DebugLog.trace();
        setTypingIndicator(false);
        messages.add(message);
        messageList.setSelection(messages.size());
        messageAdapter.notifyDataSetChanged();
        if (message.messageType != 4 && message.messageType != 6 && message.messageType != 9) {
            insertDateHeader(message);
        }
        if (unreadCount > 0) {
            removeUnreadHeader();
        }
        Triple.playFeedback(Triple.incomingSoundId, this);

    }

    /**
     * Builds an outgoing text message stamped with ChatMessage.currentTimeMillis().
     */
    public void sendTextMessage(String text) {

        sendMessage(new ChatMessage(text, true, userId, 0L, 0, null, null, ChatMessage.currentTimeMillis(), 0, 0, 0L, 0));
    }

    /**
     * Common send path. It cancels the pending stop-typing task and clears typingSent, so the next
     * keystroke sends a new typing start. Visible messages go before a trailing typing indicator
     * so the indicator stays at the bottom. Types 6 and 9 are not shown but are still stored and
     * synced. The database id becomes lastMessageId and is passed to syncManager.resendMessage.
     */
    void sendMessage(ChatMessage message) {
        hideKeyboard();
        typingHandler.removeCallbacks(stopTypingTask);
        typingSent = false;
        boolean hasTypingIndicator = false;
        if (messages.size() > 0) {
            if (messages.get(messages.size() - 1).headerType == 4) {
                hasTypingIndicator = true;
            }
        }
        if (message.messageType != 6 && message.messageType != 9) {
            if (hasTypingIndicator) {
                messages.add(messages.size() - 1, message);
            } else {
                messages.add(message);
            }
            messageList.setSelection(messages.size());
            messageAdapter.notifyDataSetChanged();
            insertDateHeader(message);
        }
        removeUnreadHeader();
        lastMessageId = app.database.addMessage(message);
        DebugLog.trace();
        Triple.syncManager.resendMessage(lastMessageId);
        Triple.playFeedback(Triple.outgoingSoundId, this);

    }

    /**
     * Shown while the text field has content; showRecordButton restores the attach and record
     * buttons when it is empty.
     */
    public void showSendButton() {
        addButton.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.INVISIBLE);
    }

    public void showRecordButton() {
        addButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel only closes the dialog, and OK opens the app settings. The message text is the audio
     * one for PERMISSION_REQUEST_RECORD_AUDIO and the camera one for both camera codes.
     */
    public void showPermissionDeniedDialog(final int requestCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setTitle(R.string.noPermissionsDialogTitle)
                .setPositiveButton(
                        R.string.ok,
                        (dialog, id) -> openAppSettings()
                )
                .setNegativeButton(R.string.cancel, (dialog, id) -> {
                    //Nothing
                });
        if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
            builder.setMessage(R.string.noPermissionsRecordAudioDialogText);
        } else builder.setMessage(R.string.noPermissionsCameraDialogText);
        builder.show();

    }

    /**
     * The first checkbox in the layout is always hidden, and the claim box is shown only when the
     * chat has real messages. Yes with the claim box gives status 5 with notice type 8, otherwise
     * status 1 with notice type 5. The steps run in this order: local status and UI, database,
     * broadcast, then the notice message, which sendMessage appends as the last item for
     * unblockUser to inspect.
     */
    public void showBlockDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //==NEW BLOCK DIALOG
        final View dialogView = View.inflate(this, R.layout.alert_dialog_block_checkbox, null);
        final CheckBox checkBox = dialogView.findViewById(R.id.checkbox);
        final CheckBox claimCheckBox = dialogView.findViewById(R.id.checkboxClaim);
        checkBox.setVisibility(View.GONE);
        if (hasMessages() == false) {
            claimCheckBox.setVisibility(View.GONE);
        }
        builder.setView(dialogView);
        builder.setTitle(String.format(getString(R.string.blockDialogTitle), userName));
        builder.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
            //== GENERATE NEW BLOCK STATUS && BEHAVIOR
            int newBlockStatus;
            int outMessageType;
            if (claimCheckBox.isChecked()) {
                newBlockStatus = 5;
                outMessageType = 8;
            } else {
                newBlockStatus = 1;
                outMessageType = 5;
            }
            ////set new block status
            changeUserBlockStatus(newBlockStatus);
            app.database.setUserStatus(userId, userBlockStatus);
            //=======SEND BLOCK BROADCAST
            sendBlockBroadcast(userBlockStatus);
            //=======SEND BLOCK MESSAGE
            sendMessage(new ChatMessage(outMessageType, true, userId, "", 0));

        });
        builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            // Do nothing.
        });
        builder.show();


    }

    /**
     * Scans from the newest item because deliveries usually concern recent messages; only the
     * first match is set to status 1, and an unknown id changes nothing.
     */
    void markMessageDelivered(long messageId) {
        for (int i = messages.size(); i > 0; i--) {
            ChatMessage msg = messages.get(i - 1);
            if (msg.id == messageId) {
                msg.status = 1;
                messageAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Dispatches results by request code: 1 gallery photo, 4 gallery video, 2 camera photo, 3
     * recorded video, plus the avatar crop. A cancelled camera shot deletes its pre-created file.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri mediaUri;
                    Uri selectedImageUri = intent.getData();
                    DebugLog.trace();
                    // A uri whose path names an existing file is sent as is; otherwise the content
                    // is copied through the content resolver into a new JPEG.
                    File selectedFile = new File(selectedImageUri.getPath());
                    if (selectedFile.exists()) {
                        mediaUri = selectedImageUri;
                    } else {
                        DebugLog.trace();
                        String outputPhotoFile = Triple.imagesDir.toString() + File.separator + ChatActivity.createMediaFileName(1) + ".jpg";
                        try {
                            InputStream input = getContentResolver().openInputStream(selectedImageUri);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The stream is opened twice because the bounds-only decode consumes
                            // it. The second decode uses the power-of-two sample size, scaleBitmap
                            // then limits the longer side to 1024, and the JPEG is written at
                            // quality 75. Any IOException leaves mediaUri null, so nothing is
                            // sent.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(input, null, options);
                            input.close();
                            InputStream input1 = getContentResolver().openInputStream(selectedImageUri);
                            options.inSampleSize = ChatActivity.calculateInSampleSize(
                                    options, 1024, 1024);
                            // Decode bitmap with inSampleSize set
                            options.inJustDecodeBounds = false;
                            Bitmap sourceBitmap = BitmapFactory.decodeStream(input1, null, options);
                            input1.close();
                            ByteArrayOutputStream byteBufferStream = new ByteArrayOutputStream();
                            Bitmap scaledBitmap = ChatActivity.scaleBitmap(sourceBitmap, 1024);
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteBufferStream);
                            File f = new File(outputPhotoFile);
                            f.getParentFile().mkdirs();
                            f.createNewFile();
                            FileOutputStream fos = new FileOutputStream(f);
                            fos.write(byteBufferStream.toByteArray());
                            sourceBitmap.recycle();
                            scaledBitmap.recycle();
                            fos.close();
                            mediaUri = Uri.fromFile(f);
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                            mediaUri = null;
                        }
                    }
                    if (mediaUri != null) {
                        ChatMessage message = new ChatMessage(1, mediaUri, true, userId, 0, 2);
                        sendMessage(message);

                    }
                    break; //photo from gallery

                case 4:
                    // If the size cannot be read, videoSize stays 0 and the file passes the check.
                    // The limit is 20480000 bytes, which is 20000 KiB; larger files only show a
                    // toast.
                    long videoSize = 0;
                    Uri selectedVideoUri = intent.getData();
                    try {
                        AssetFileDescriptor stream = getContentResolver().openAssetFileDescriptor(selectedVideoUri, "r");
                        videoSize = stream.getLength();
                        stream.close();
                    } catch (FileNotFoundException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    DebugLog.trace();

                    if (videoSize <= 20480000) {

                        final String selectedVideoPath = ChatAdapter.getFilePath(selectedVideoUri, this);

                        mediaUri = Uri.fromFile(new File(selectedVideoPath));
                        sendMessage(pendingMessage = new ChatMessage(3, mediaUri, true, userId, 0, 2));

                    } else Toast.makeText(this, this.getResources().getString(R.string.toBigVideoFile), Toast.LENGTH_SHORT).show();

                    break;

                case 2: //get photo from camera

                    // Reads the size first with inJustDecodeBounds, then decodes at the computed
                    // sample size and recompresses the shot as JPEG quality 75 over photoFile
                    // itself. If photoFile was lost, the intent's data uri is tried as the source.
                    // After sending, the file is passed to the media scanner and the orientation
                    // lock from dispatchTakePicture is released.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    AssetFileDescriptor fd = null;
                    try {
                        if (photoFile != null) {
                            DebugLog.trace();
                            fd = getContentResolver().openAssetFileDescriptor(Uri.fromFile(photoFile), "r");
                        } else {
                            Uri url = intent.getData();
                            if (url != null)
                                fd = getContentResolver().openAssetFileDescriptor(url, "r");
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                    options.inSampleSize = ChatActivity.calculateInSampleSize(options, 1024, 1024);
                    // Decode photoBitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    Bitmap sourceBitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
                    try {
                        FileOutputStream fos = new FileOutputStream(photoFile);
                        sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                        fos.flush();
                        fos.close();
                        sourceBitmap.recycle();
                        fd.close();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    pendingMessage = new ChatMessage(1, Uri.fromFile(photoFile), true, userId, 0, 1);
                    sendMessage(pendingMessage);
                    scanMediaFile(this.photoPath, false, this);
                    unlockOrientation();
                    break;

                case 3: //get video from camera
                    // VideoCaptureActivity returns the recorded path in the "video_path" extra;
                    // the file is sent and then indexed by the media scanner without deletion.
                    String videoPath = intent.getStringExtra("video_path");
                    mediaUri = Uri.fromFile(new File(videoPath));
                    sendMessage(pendingMessage = new ChatMessage(3, mediaUri, true, userId, 0, 1));
                    scanMediaFile(videoPath, false, this);
                    break;


                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: //crop avatar
                    // The cropped image is copied into avatarPath, set by startAvatarCrop, then
                    // shown and stored as the partner's avatar in the database; copy errors are
                    // recorded and nothing is updated.
                    CropImageView.CropResult result = CropImage.getActivityResult(intent);
                    if (resultCode == RESULT_OK) {
                        Uri resultUri = result.getUri();
                        try {
                            FileInputStream inputStream = new FileInputStream(resultUri.getPath());
                            FileOutputStream outputStream = new FileOutputStream(avatarPath);
                            copyStream(inputStream, outputStream);
                            inputStream.close();
                            outputStream.close();
                            loadAvatar(avatarPath);
                            app.database.updateUserAvatar(userId, avatarPath);
                        } catch (FileNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                    }
                    break;

            }
        } else if (resultCode == RESULT_CANCELED) {
            // Only a cancelled camera shot leaves a file behind, the empty temp file created in
            // dispatchTakePicture.
            if (requestCode == 2 && this.photoPath != null) {
                File file = new File(this.photoPath);
                if (file.exists()) file.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Shows an interstitial once the shared counter reaches Triple.backPressesPerAd back presses;
        // the counter is reset only after a show succeeds.
        if (Triple.adsEnabled && interstitialAd != null) {
            ++adShowCount;
            // If the ad is not loaded yet, the count keeps growing, so the first back press after
            // loading shows it.
            if (adShowCount >= Triple.backPressesPerAd && interstitialAd.isLoaded()) {
                try {
                    interstitialAd.show();
                    adShowCount = 0;
                } catch (RuntimeException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        super.onBackPressed();
    }

    /**
     * Item id 0 is the first entry of R.array.context_menu_chat and asks to confirm deletion. The
     * delete-file checkbox is attached to the dialog only for types 1, 2 and 3; for other types it
     * stays unchecked, so deleteMessage gets false. The avatar item fetches the image and opens
     * the cropper. Other ids do nothing here, and true is returned in every case.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        final int itemId = item.getItemId();
        if (itemId == 0) {
            int type = messages.get(position).messageType;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogView = View.inflate(this, R.layout.alert_dialog_checkbox, null);
            final CheckBox checkBox = dialogView.findViewById(R.id.checkbox);
            if (type == 1 || type == 3 || type == 2) {
                builder.setView(dialogView);
            }
            builder.setPositiveButton(R.string.yes, (dialog, whichButton) -> {

                boolean deleteFile;
                deleteFile = checkBox.isChecked();
                deleteMessage(position, deleteFile);
            });
            builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
                // Do nothing.
            });
            builder.setMessage(getString(R.string.deleteMessageDialog));
            builder.show();

        }
        else if (itemId == avatarMenuItemId) {

            final String imagePath;
            // A local file uri is used directly; otherwise the image is requested from
            // Triple.FILE_SERVER_HOST on port 8080 by the id kept in the message text.
            if (messages.get(position).fileUri != null) {
                imagePath = messages.get(position).fileUri.getPath();
            } else
                imagePath = "http://" + Triple.FILE_SERVER_HOST + ":8080/FileUploadServlet/download?id=" + messages.get(position).text;
            // Glide's blocking download runs on the io scheduler and the result is handled on the
            // main thread. Errors are dropped silently, and the crop starts only if the downloaded
            // file exists.
            Single.fromCallable(() -> {
                RequestBuilder<File> requestBuilder =
                        Glide.with(getApplicationContext())
                                .downloadOnly();

                requestBuilder.load(imagePath);
                return requestBuilder.submit().get();

            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableSingleObserver<File>() {
                        @Override
                        public void onError(Throwable e) {
                            dispose();
                        }

                        @Override
                        public void onSuccess(File imageFile) {
                            if (imageFile.exists()) startAvatarCrop(Uri.fromFile(imageFile));
                            dispose();
                        }
                    });
        }


        return true;
    }

    /**
     * Setup order matters: the list exists before the adapter is bound, and receivers are
     * registered before the history load. loadHistory(0) merges its result after onCreate returns,
     * because onPostExecute is posted to the main thread, so the views looked up later are set by
     * then. FLAG_SECURE blocks screenshots and screen recording of this window. Avatar path values
     * "0" and "1" are not loaded as files. Tapping the action bar finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            // Loads the AsyncTask class from the main thread before loadHistory uses it; any
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
        }
        app = (Triple) this.getApplicationContext();
        app.createFolders();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_chat);
        userId = getIntent().getIntExtra("user_id", 0);
        userName = getIntent().getStringExtra("user_name");
        userGender = getIntent().getIntExtra("user_gender",0);
        unreadCount = getIntent().getIntExtra("unreaded_Messages", 0);
        userBlockStatus = getIntent().getIntExtra("user_block_status", 0);
        avatarPath = getIntent().getStringExtra("user_avatar_path");
        DebugLog.trace();
        DebugLog.trace();
        //=head control block
        ActionBar actionBar = super.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar);
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = findViewById(R.id.title);
        title.setText(userName);
        subtitleView = findViewById(R.id.title_small);
        RelativeLayout actionBarLayout = findViewById(R.id.action_bar_layout);
        actionBarLayout.setOnClickListener(view -> finish());
        //=end head control block
        //load avatar
        messages = new ArrayList<ChatMessage>();
        if (!avatarPath.equals("0") && !avatarPath.equals("1")) {
            loadAvatar(avatarPath);
        }

        //==messages
        messageAdapter = new ChatAdapter(this, messages);
        messageAdapter.setPartnerInfo(userGender, userName);
        messageList = findViewById(R.id.listMessages);
        messageList.setAdapter(messageAdapter);
        messageAdapter.notifyDataSetChanged();
        registerForContextMenu(messageList);
        registerReceivers();
        loadHistory(0);
        //===control add button
        addButton = findViewById(R.id.add_btn);
        addButton.setOnClickListener(view -> showAttachDialog());
        //===set listener
        messageInput = findViewById(R.id.emojicon_edit_text);
        stopTypingTask = () -> {
            Triple.syncManager.sendTypingStatus(false, userId);
            typingSent = false;
        };
        View rootView = findViewById(R.id.root_view);
        rootView.setBackgroundResource(R.drawable.backrepeat_offline);
        emojiButton = findViewById(R.id.emoji_btn);
        EmojiPopup.Builder emojiPopupBuilder = EmojiPopup.Builder.fromRootView(rootView);
        emojiPopupBuilder.setOnEmojiPopupShownListener(() -> emojiButton.setImageResource(R.drawable.ic_action_keyboard));
        emojiPopupBuilder.setOnEmojiPopupDismissListener(() -> emojiButton.setImageResource(R.drawable.btn_smile));
        emojiPopupBuilder.setKeyboardAnimationStyle(R.style.emoji_fade_animation_style);
        EmojiPopup popup = emojiPopupBuilder.build(messageInput);
        emojiButton.setOnClickListener(v -> popup.toggle());
        // An empty field shows the record button. Otherwise the first edit sends typing start
        // once, and each edit pushes the stop task typingTimeoutMs later; edits at 0 s, 1 s and 2
        // s send one start and a stop at about 5 s.
        messageInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) showRecordButton();
                else {
                    showSendButton();
                    if (typingSent == false) {
                        Triple.syncManager.sendTypingStatus(true, userId);
                        typingSent = true;
                    }
                    typingHandler.removeCallbacks(stopTypingTask);
                    typingHandler.postDelayed(stopTypingTask, typingTimeoutMs);
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });
        sendButton = findViewById(R.id.sendBTN);
        sendButton.setOnClickListener(v -> {
            // Whitespace-only input is not sent, but the field is cleared in either case.
            String text = messageInput.getText().toString().trim();
            if (text.length() > 0) {
                sendTextMessage(text);
            }
            messageInput.setText("");
        });
        recordButton = findViewById(R.id.slideButton);
        recordButton.setSlideButtonListener(new SlideButtonListener() {
            @Override
            public void onSlide(int event) {
                // Slide events: 1 starts recording after the permission check, 2 stops and sends
                // if recording was enabled, 3 cancels and deletes, and 4 shows a hint.
                switch (event) {
                    case 1:
                        int permissionCheck = ContextCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            recordingEnabled = false;
                            ActivityCompat.requestPermissions(
                                    ChatActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    PERMISSION_REQUEST_RECORD_AUDIO);
                        } else {
                            recordingEnabled = true;
                            startRecording();
                        }
                        break;

                    case 2:
                        stopRecording(recordingEnabled);
                        break;

                    case 3:
                        onRecordCancelled();
                        break;
                    case 4:
                        showRecordHint();

                }
            }
        });
        showRecordButton();
        garbageLine = findViewById(R.id.garbage_line);
        timerText = findViewById(R.id.timerText);
        inputPanel = findViewById(R.id.inputPannel);
        DebugLog.trace();
        // A chat opened while a block status is set starts with the input panel hidden.
        if (userBlockStatus != 0) {
            hideInputPanel();
        }
        int myGender = Triple.preferences.getInt("myGender", 0);
        // The interstitial is loaded only when Triple.adsEnabled is set and the stored myGender is
        // 1.
        if (Triple.adsEnabled == true && myGender == 1) loadInterstitialAd();

    }

    /**
     * Items of messageType 4 get no menu. Other items get one entry per string of
     * R.array.context_menu_chat with ids 0 to n-1, and image messages (type 1) get an extra "set
     * avatar" entry with id n, stored in avatarMenuItemId for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final ListView listView = (ListView) v;
        ChatMessage message = ((ChatMessage) listView.getItemAtPosition(info.position));
        if (message.messageType != 4) {
            final String[] menuItems = getResources().getStringArray(R.array.context_menu_chat);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
            int menuSize = menuItems.length;
            avatarMenuItemId = menuSize;
            if (message.messageType == 1)
                menu.add(Menu.NONE, menuSize, menuSize, R.string.setAvatar);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_actions, menu);
        return true;
    }

    /**
     * One unregister call covers all five action registrations; the adapter's media player is
     * released before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        messageAdapter.releasePlayer();
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so the next onResume reads the new unread count and block status.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.action_settings:
                openSettings();
                return true;
            case R.id.action_block_dialog:
                showBlockDialog();
                return true;
            case R.id.action_unblock_dialog:
                unblockUser();
                return true;
            // The home button goes through onBackPressed, so the interstitial counter applies to
            // it as well.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the recording timer, reports the newest item that is not of type 4, 5 or 8 as the last
     * message, marks this chat's incoming messages delivered in the database and stops status
     * polling. onResume starts polling again with a new executor.
     */
    @Override
    protected void onPause() {
        timerHandler.removeCallbacks(timerRunnable);
        if (messages.size() > 0) {
            for (int j = messages.size() - 1; j >= 0; j--) {
                if (messages.get(j).messageType != 4 & messages.get(j).messageType != 5 & messages.get(j).messageType != 8) {
                    sendLastMessageBroadcast(messages.get(j).id);
                    break;
                }
            }

        }
        app.database.markIncomingDelivered(userId);
        hideKeyboard();
        if (onlineScheduler != null)
            onlineScheduler.shutdown();
        super.onPause();
    }

    /**
     * Block is offered only when nobody is blocked and unblock only for the statuses this screen
     * sets, 1 and 5; for any other status, such as 2, both are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem blockDialog = menu.findItem(R.id.action_block_dialog);
        MenuItem unblockDialog = menu.findItem(R.id.action_unblock_dialog);
        if (userBlockStatus == 1 || userBlockStatus == 5) {
            blockDialog.setVisible(false);
            unblockDialog.setVisible(true);

        } else if (userBlockStatus == 0) {
            blockDialog.setVisible(true);
            unblockDialog.setVisible(false);
        } else {
            blockDialog.setVisible(false);
            unblockDialog.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {

            // A granted audio permission starts nothing by itself; recordingEnabled was false for
            // the gesture that asked, so the user slides again to record.
            case PERMISSION_REQUEST_RECORD_AUDIO: {
                DebugLog.trace();
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.trace();
                    if (ContextCompat.checkSelfPermission(ChatActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDeniedDialog(PERMISSION_REQUEST_RECORD_AUDIO);
                    }

                } else {
                    DebugLog.trace();
                    showPermissionDeniedDialog(PERMISSION_REQUEST_RECORD_AUDIO);

                }
                break;
            }
            // The grant is checked again with checkSelfPermission before the camera is launched; a
            // denial either way shows the settings dialog.
            case PERMISSION_REQUEST_CAMERA: {
                DebugLog.trace();
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.trace();
                    if (ContextCompat.checkSelfPermission(ChatActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED)
                        dispatchTakePicture();
                    else {
                        DebugLog.trace();
                        showPermissionDeniedDialog(PERMISSION_REQUEST_CAMERA);
                    }
                } else {
                    DebugLog.trace();
                    showPermissionDeniedDialog(PERMISSION_REQUEST_CAMERA);

                }
                break;
            }
            case PERMISSION_REQUEST_CAMERA_RECORD_VIDEO: {
                DebugLog.trace();
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DebugLog.trace();
                    if (ContextCompat.checkSelfPermission(ChatActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED)
                        startVideoCapture();
                    else {
                        DebugLog.trace();
                        showPermissionDeniedDialog(PERMISSION_REQUEST_CAMERA_RECORD_VIDEO);
                    }
                } else {
                    DebugLog.trace();
                    showPermissionDeniedDialog(PERMISSION_REQUEST_CAMERA_RECORD_VIDEO);

                }
                break;
            }

        }
    }

    /**
     * Rebuilds photoFile from the saved path so case 2 of onActivityResult can still read the shot
     * after the activity was recreated while the camera was open.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String restoredPath = savedInstanceState.getString("mCurrentPhotoPath");
        DebugLog.trace();
        if (restoredPath != null) {
            photoFile = new File(restoredPath);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status is re-read from the intent, which onSaveInstanceState and onNewIntent keep
        // current; the unread count is taken from it once, so a later resume does not bring back
        // a header the chat has dropped. On the first resume loadHistory has not finished yet, so
        // the header inserted here may find nothing; loadHistory then adds its own.
        unreadCount = getIntent().getIntExtra("unreaded_Messages", unreadCount);
        getIntent().removeExtra("unreaded_Messages");
        userBlockStatus = getIntent().getIntExtra("user_block_status", 0);
        DebugLog.trace();
        if (unreadCount > 0) {
            removeUnreadHeader();
            insertUnreadHeader(unreadCount);
        }
        // Polling and Triple.init run on every resume, and the partner's pending notification
        // count is cleared because the chat is now visible.
        startOnlinePolling();
        Triple.init(this);
        app.notificationHelper.removeUnread(userId);
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (photoPath != null) {
            savedInstanceState.putString("mCurrentPhotoPath", photoPath);

        }
        final Intent intent = getIntent();
        // Writing the status into the activity's intent lets onResume read the current value after
        // recreation instead of the launch value.
        intent.putExtra("user_block_status", userBlockStatus);

    }


    /**
     * Removes the existing indicator, searching from the end and removing at most one, then
     * appends a new one stamped now if typing, so the list holds at most one indicator and it sits
     * at the end.
     */
    public void setTypingIndicator(boolean typing) {
        DebugLog.trace();
        for (int i = messages.size(); i > 0; i--) {
            if (messages.get(i - 1).headerType == 4) {
                messages.remove(messages.get(i - 1));
                break;
            }

        }

        if (typing) {
            ChatMessage typingItem = new ChatMessage(true, 4, "", userId, false, (ChatMessage.currentTimeMillis()));
            messages.add(typingItem);
        }
        messageAdapter.notifyDataSetChanged();
    }

    public void showInputPanel() {
        inputPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Optionally removes the attachment file and its media store entry first. If the deleted
     * message is the newest known one and position is above 1, lastMessageId moves to the id of
     * the item before it; at positions 0 and 1 it is left as is. The row is then removed from the
     * database and the list.
     */
    public void deleteMessage(final int position, boolean deleteFile) {
        if (deleteFile & messages.get(position).fileUri != null) {

            String filePath = messages.get(position).fileUri.getPath();
            File f = new File(filePath);
            scanMediaFile(filePath, true, this);
            f.delete();
        }
        long msgId = messages.get(position).id;
        if (msgId == lastMessageId && position > 1)
            lastMessageId = messages.get(position - 1).id;
        app.database.deleteMessage(msgId);
        messages.remove(position);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Date header text: today and yesterday only within the same month and year, "d MMMM" for
     * other dates of the current year, and "dd MMMM yyyy" for other years. A message from the last
     * day of the previous month, viewed on the 1st, shows its date rather than yesterday.
     */
    public String formatDateHeader(final long timestamp) {
        String dateHeader = "";
        final Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeInMillis(timestamp);
        final Calendar now = Calendar.getInstance(Locale.US);
        if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            if (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                if (now.get(Calendar.DATE) == cal.get(Calendar.DATE)) {
                    dateHeader = getResources().getString(R.string.today);
                } else if ((now.get(Calendar.DATE) - cal.get(Calendar.DATE)) == 1) {
                    dateHeader = getResources().getString(R.string.yesterday);

                } else {
                    dateHeader = DateFormat.format("d MMMM", cal).toString();
                }
            } else {
                dateHeader = DateFormat.format("d MMMM", cal).toString();
            }
        } else {
            dateHeader = DateFormat.format("dd MMMM yyyy", cal).toString();
        }
        return dateHeader;
    }


    /**
     * A trailing notice of type 8, from a block with claim, is answered with type 9, and anything
     * else with type 6. sendMessage runs first and, for types 6 and 9, adds nothing to the list,
     * so the block notice is still the last item when changeUserBlockStatus(0) removes it. The
     * list must not be empty. The status is then stored and broadcast.
     */
    public void unblockUser() {
        int outMessageType;
        if (messages.get(messages.size() - 1).messageType == 8)
            outMessageType = 9;
        else outMessageType = 6;
        DebugLog.trace();
        sendMessage(new ChatMessage(outMessageType, true, userId, null, 0));
        changeUserBlockStatus(0);
        app.database.setUserStatus(userId, userBlockStatus);
        sendBlockBroadcast(userBlockStatus);
    }
}
