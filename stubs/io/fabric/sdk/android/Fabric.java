// Stand-in for the Fabric SDK (crash and analytics reporting), which is not served: it keeps the
// kits that the app starts, so the app's checks find exactly those.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Kit> kits;

    /**
     * Each call replaces the kits; real Fabric keeps the first.
     */
    public static void with(Context context, Kit... startedKits) {
        kits = new ArrayList<>(Arrays.asList(startedKits));
    }

    public static boolean isInitialized() {
        return kits != null;
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        if (kits != null) {
            for (Kit kit : kits) {
                if (type.isInstance(kit)) return type.cast(kit);
            }
        }
        return null;
    }
}
