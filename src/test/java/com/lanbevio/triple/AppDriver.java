package com.lanbevio.triple;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        return Triple.syncManager.myId;
    }

    /** Closes the app's connection, so that the next test's server sees this user leave. */
    static void disconnect() {
        try {
            Field f = ChatClient.class.getDeclaredField("connection");
            f.setAccessible(true);
            ConnectionService connection = (ConnectionService) f.get(Triple.syncManager);
            if (connection != null) connection.shutdown();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
