// Stand-in for Vitamio's io.vov.vitamio.Vitamio (not served): the stand-in player runs on the
// platform's MediaPlayer, so there are no native libraries to unpack.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
