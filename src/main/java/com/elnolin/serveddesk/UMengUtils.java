// Stand-in for the UMeng analytics SDK setup: analytics is not part of this build, so nothing is
// reported.
package com.elnolin.serveddesk;

import android.content.Context;
import android.util.Log;

public class UMengUtils {
    private UMengUtils() {
    }

    /**
     * Only writes one debug log line; the context argument is not used and no analytics setup
     * takes place.
     */
    public static void initUMeng(Context context) {
        Log.d("UMengUtils", "analytics disabled (stand-in)");
    }
}
