/*
 * Stand-in for Vitamio, a native media player that can't run on the JVM. The real one unpacks
 * its native libraries before first use; this one has none to unpack, so it is always ready.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    public static boolean isInitialized(Context context) {
        return context != null;
    }
}
