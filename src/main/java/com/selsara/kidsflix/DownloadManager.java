/*
 * Fetches the file at the URL given to execute on a background thread into the app's external
 * files folder. Back on the UI thread, onPostExecute either reports a failure or, when install is
 * set, opens the file with the package installer. doInBackground passes the File, or null on
 * failure, to onPostExecute. With install false, a good download ends there: the file is kept and
 * nothing is shown.
 */
package com.selsara.kidsflix;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.learninglemmings.kidstube.sv.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Downloads the new version of the app and, when asked to, hands it to the package installer
public class DownloadManager extends AsyncTask<String, Void, File> {

    private final VideoTube activity;
    private final boolean install;

    public DownloadManager(VideoTube activity, boolean install) {
        this.activity = activity;
        this.install = install;
    }

    @Override
    protected File doInBackground(String... urls) {
        File file = new File(activity.getExternalFilesDir(null), Uri.parse(urls[0]).getLastPathSegment());
        try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
            Utilities.copy(in, out);
            return file;
        } catch (IOException e) {
            // Any failure becomes null, including a 404, which openStream turns into an
            // IOException. A partly written file is left in place.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            // The (-1) suffix tells this download failure apart from the other error codes the
            // tests check, (-2) and (-3).
            activity.showDialogAndExitApplication(activity.getString(R.string.title_connection_error),
                    activity.getString(R.string.no_connection) + " (-1)");
        } else if (install) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            activity.startActivity(intent);
        }
    }
}
