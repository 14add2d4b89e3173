/*
 * Static helpers that keep no state of their own, so each can be called alone and in any order.
 */
package com.selsara.kidsflix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Utilities {

    // The version name of this package, as the catalogue server compares it
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty version name instead of an exception.
            return "";
        }
    }

    // The app is shown in the language that the catalogue is asked in
    public static void setApplicationLanguage(Context context) {
        // Swedish is fixed whatever the device language. setDefault changes the default locale for
        // the whole process, not just this context.
        Locale locale = new Locale("sv");
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    // Copies what is left of the stream in to out, as JSONParser and DownloadManager read it off the network
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream. With a non-empty buffer it blocks until at
        // least one byte arrives, so > 0 stops only at the end. Neither stream is closed here;
        // both callers close them.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
