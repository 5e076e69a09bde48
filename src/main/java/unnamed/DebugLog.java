package unnamed;

import android.util.Log;

/**
 * Debug trace of the app. The callers' arguments were lost, so each call logs the place it was
 * called from.
 */
public class DebugLog {
    private static final String TAG = "Triple";

    public static void log() {
        Log.d(TAG, caller());
    }

    public static void d() {
        Log.d(TAG, caller());
    }

    public static void trace() {
        Log.v(TAG, caller());
    }

    private static String caller() {
        StackTraceElement e = new Throwable().getStackTrace()[2];
        return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
    }
}
