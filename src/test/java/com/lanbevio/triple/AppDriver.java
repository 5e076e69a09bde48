package com.lanbevio.triple;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Drives the app under test: its registration against the server replacement, waits, shutdown. */
class AppDriver {

    static Triple app() {
        return (Triple) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A user registered as the profile and search settings screens leave it, connected and given an id. */
    static int register(String login, String name, int age, int gender, String lang) {
        TestServers.start();
        Triple.preferences.edit()
                .putString("login", CryptoUtils.encrypt(login))
                .putString("MyName", name).putInt("MyAge", age).putInt("myGender", gender)
                .putString("MyLang", lang).putInt("searchGender", 2)
                .putInt("searchAgeFromValue", 18).putInt("searchAgeToValue", 99)
                .putBoolean("registrationComplete", true).commit();
        Triple.init(null);
        waitFor(() -> Triple.preferences.getInt("MyId", 0) > 0);
        waitFor(() -> TestServers.chat.getUser(Triple.syncManager.myId).isSynced());
        return Triple.syncManager.myId;
    }

    /** The last intent of this local broadcast that reaches the app from now on (in [0], null until one). */
    static Intent[] listen(String action) {
        Intent[] last = new Intent[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                last[0] = intent;
            }
        }, new IntentFilter(action));
        return last;
    }

    /** Closes the app's connection, so that the next test's server sees this user leave. */
    static void disconnect() {
        ConnectionService connection = connection();
        if (connection != null) connection.shutdown();
    }

    /** The app's connection to the chat server (ChatClient's), or null before it is opened. */
    static ConnectionService connection() {
        try {
            Field f = ChatClient.class.getDeclaredField("connection");
            f.setAccessible(true);
            return (ConnectionService) f.get(Triple.syncManager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device enters (true) or leaves doze; the app's connection drops or comes back. */
    static void doze(boolean idle) {
        shadowOf(app().getSystemService(android.os.PowerManager.class)).setIsDeviceIdleMode(idle);
        app().sendBroadcast(new Intent(android.os.PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        waitFor(() -> connection().isConnected() != idle);
    }
}
