/*
 * Sets up the app once per process and holds most of its shared state in static fields that
 * activities read directly. onCreate fills the preferences and folders first, then builds the
 * Retrofit file-transfer API, the database, the notification channel and helper, the chat client
 * and billing, in that order. Each later step can rely on the ones before it. A lifecycle callback
 * counts started activities to keep inBackground current. init opens the server connection only
 * after registration, and playFeedback plays short tones through one lazily created ToneGenerator.
 */
package com.lanbevio.triple;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.lanbevio.triple.api.FileTransferApi;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.io.File;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * The application: shared folders, settings, the chat server connection and the app's
 * database, notifications and billing.
 */
public class Triple extends Application {

    /** The servers' hosts; the system property "triple.host" points them all at another machine. */
    public static final String SERVER_HOST = System.getProperty("triple.host", "server.example");
    public static final String FILE_SERVER_HOST = System.getProperty("triple.host", "files.example");

    /**
     * These statics stay null until onCreate fills them, so code that runs before the Application
     * is created must not read them.
     */
    public static String packageName;
    public static SharedPreferences preferences;
    public static File imagesDir;
    public static File voiceDir;
    public static File videoDir;
    public static File securityDir;
    public static File logsDir;
    public static ChatClient syncManager;
    public static FileTransferApi apiService;
    /**
     * It is volatile, so a read on any thread sees the latest value that the lifecycle callbacks
     * wrote on the main thread.
     */
    public static volatile boolean inBackground = true;
    /** Interstitial ads are shown; Billing clears it for the ad-free subscription. */
    public static boolean adsEnabled = true;
    /** Back presses between two interstitials. */
    public static int backPressesPerAd = 3;

    /**
     * Tone constants passed to playFeedback as soundId.
     */
    public static final int incomingSoundId = ToneGenerator.TONE_PROP_BEEP;
    public static final int outgoingSoundId = ToneGenerator.TONE_PROP_ACK;
    public static final int trashSoundId = ToneGenerator.TONE_PROP_NACK;

    public ChatDatabase database;
    public NotificationHelper notificationHelper;
    public Billing billing;
    /**
     * This is the same folder as imagesDir; createFolders sets both.
     */
    public File picturesDir;

    /**
     * This counts activities that are started but not yet stopped, and only the lifecycle
     * callbacks registered in onCreate change it.
     */
    private int startedActivities;
    /** One generator for the app's sounds; each holds an audio track until it is released. */
    private static ToneGenerator toneGenerator;

    @Override
    public void onCreate() {
        super.onCreate();
        packageName = getPackageName();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        createFolders();
        EmojiManager.install(new GoogleEmojiProvider());
        // Every FileTransferApi call goes to port 8080 on FILE_SERVER_HOST. The RxJava2 adapter
        // lets the interface's methods return Rx types instead of Call.
        apiService = new Retrofit.Builder()
                .baseUrl("http://" + FILE_SERVER_HOST + ":8080/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(FileTransferApi.class);
        database = new ChatDatabase(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // NotificationHelper posts to the channel named after the app
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        notificationHelper = new NotificationHelper(this);
        // syncManager is static, and init reads it on every resume, so it must be set before any
        // activity resumes.
        syncManager = new ChatClient(this);
        billing = new Billing(this);
        // once billing is set up it reports a subscription already bought: no ads for a subscriber
        billing.getBillingSubject().subscribe(sku -> { if (Billing.SUB_SKU.equals(sku)) billing.checkAdsEnabled(); });
        // Android starts a new activity before it stops the old one, so the count stays above zero
        // while the user moves between screens. For example, A is started (1), B is started (2)
        // and A is stopped (1), leaving inBackground false; it turns true only when B is stopped
        // too (0).
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                startedActivities++;
                inBackground = false;
            }
            @Override public void onActivityStopped(Activity activity) {
                // Using <= rather than == still reports background if the count ever falls below
                // zero.
                inBackground = --startedActivities <= 0;
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Creates the app's folders when they are missing. */
    public void createFolders() {
        // getExternalFilesDir returns null when shared storage is not available, so the media
        // folders fall back to internal storage.
        File files = getExternalFilesDir(null);
        if (files == null) files = getFilesDir();
        imagesDir = mkdir(new File(files, "images"));
        picturesDir = imagesDir;
        voiceDir = mkdir(new File(files, "voice"));
        videoDir = mkdir(new File(files, "video"));
        // Security and logs folders always live in internal storage, whatever happened above.
        securityDir = mkdir(new File(getFilesDir(), "security"));
        logsDir = mkdir(new File(getFilesDir(), "logs"));
    }

    private static File mkdir(File dir) {
        // The result of mkdirs is ignored, so a folder that already exists, or one that could not
        // be made, is returned all the same.
        dir.mkdirs();
        return dir;
    }

    public ChatDatabase getDatabase() {
        return database;
    }

    /** Opens the connection to the chat server once the user is registered. */
    public static void init(Activity activity) {
        // The preference defaults to false, so nothing connects until registration writes true.
        if (preferences.getBoolean("registrationComplete", false)) {
            syncManager.createServerConnection();
        }
    }

    public static Uri getFileUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider", and it has to match the
        // FileProvider declared in the manifest, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void playFeedback(int soundId, Context context) {
        // The generator is made on the first call, at volume 60 on the notification stream, and
        // kept for every later sound.
        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
        // Each tone plays for 150 ms.
        toneGenerator.startTone(soundId, 150);
    }
}
