package de.renrator;

import android.util.Log;

/**
 * helpers the library uses for its own diagnostics
 */
public class InternalDev
{
    private static final String TAG = "renrator";

    /**
     * logs an exception with its stack trace
     * @param ex the exception to log
     */
    public static void devLog(Exception ex) {
        Log.e(TAG, ex.toString(), ex);
    }
}
