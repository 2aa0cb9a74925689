// Stand-in for Google's Maps SDK: nothing needs initialising here; 0 means success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
