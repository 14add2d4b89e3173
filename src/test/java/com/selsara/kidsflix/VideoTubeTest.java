/*
 * Drives VideoTube and EpisodeList under Robolectric against AppHost's CatalogueServer, a fresh
 * one for each test. Each test launches the activity and waits through rows, dialog or nextStarted
 * until the asynchronous load has produced what it checks. It then clicks, presses keys or changes
 * the configuration. Error dialogs are told apart by the code that ends their message: (-1) for a
 * failed download, (-2) for no network and (-3) for a server error. Within one test the database
 * persists across launches, which the reload test relies on.
 */
package com.selsara.kidsflix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.learninglemmings.kidstube.sv.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VideoTubeTest extends AppHost {

    /**
     * The expected rows in server order. Only the first show is new, and the third has no stored
     * episodes, so its count is 0.
     */
    private static final List<String> CATALOGUE = Arrays.asList(
            "Animals | 2 video clips | NEW", "Counting | 1 video clips", "Colours | 0 video clips");

    // The latest dialog once it is one of the app's own, not the loading dialog
    private static AlertDialog dialog() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so the latest dialog may be the loading one. Waiting
        // past it returns an error, update or offer dialog.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static Intent nextStarted(VideoTube activity) throws InterruptedException {
        // peek waits without consuming the intent; get then removes it, so a later call sees the
        // next one.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsTheCatalogueWithThumbnails() throws InterruptedException {
        VideoTube activity = launch();
        assertEquals(CATALOGUE, rows(activity));
        ListView list = activity.findViewById(R.id.showlist);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.image);
            // the stub and the error image come from resources, a loaded thumbnail does not
            idleUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
        }
    }

    @Test
    public void reloadsWithoutDoublingAndKeepsTheLastGoodLoadWhenTheServerFails() throws InterruptedException {
        // The first launch stores the catalogue. The second must give the same three rows, not
        // six, even though DbInterface's inserts only append. The third, with the server down,
        // must still show what the earlier launches stored.
        rows(launch());
        assertEquals(CATALOGUE, rows(launch()));
        server.stop(0);
        assertEquals(CATALOGUE, rows(launch()));
    }

    @Test
    public void showsLoadingThenTheServerErrorWhenNothingIsStored() throws Exception {
        VideoTube activity;
        // A bound socket that is never accepted takes the connection but never answers, so the
        // load hangs while the loading state is checked. Closing the socket at the end of the
        // block makes the pending request fail.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Only the port changes; the host is still the loopback address set by AppHost, and
            // @After clears both.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            activity = launch();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Until the load ends, the first child of the content is expected to be a TextView
            // reading VideoTube.
            assertEquals("VideoTube", ((TextView) content.getChildAt(0)).getText().toString());
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            assertEquals("Loading", message(ShadowAlertDialog.getLatestAlertDialog()));
        }
        AlertDialog error = dialog();
        assertEquals("Server error", shadowOf(error).getTitle().toString());
        assertTrue(message(error).endsWith("(-3)"));
        // The back key on the error dialog is expected to finish the activity at once.
        error.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheConnectionErrorWithoutANetwork() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network stands for having no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VideoTube activity = launch();
        AlertDialog error = dialog();
        assertEquals("Connection error", shadowOf(error).getTitle().toString());
        assertTrue(message(error).endsWith("(-2)"));
        Thread.sleep(1000); // past the 800 ms after which the loading dialog shows while loading
        idleUntil(() -> true);
        assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is expected to finish the activity. Waiting, instead of checking at
        // once, allows the finish to be posted rather than immediate.
        idleUntil(activity::isFinishing);
    }

    @Test
    public void downloadsTheUpdateAndHandsItToTheInstaller() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow package info makes Utilities.getVersion return 0.9. That differs from the
        // catalogue's latest version, so CatalogueServer answers with an update instead of shows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        VideoTube activity = launch();
        AlertDialog update = dialog();
        assertTrue(message(update).contains("1.0"));
        // The positive button is expected to download the update with install set, giving an
        // ACTION_VIEW intent. Its file must hold exactly the bytes of stubs/files/VideoTube.apk,
        // which shows the whole body was copied.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/VideoTube.apk")),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // The update dialog is still usable after the download, and its negative button is
        // expected to finish the activity.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(activity::isFinishing);
    }

    @Test
    public void showsTheConnectionErrorWhenTheDownloadFails() throws InterruptedException {
        VideoTube activity = launch();
        rows(activity);
        // missing.apk is not in stubs/files, so CatalogueServer answers 404 and openStream throws.
        // The failed download then ends in DownloadManager's (-1) message.
        activity.executeUpdate("http://api.example/missing.apk");
        assertTrue(message(dialog()).endsWith("(-1)"));
    }

    @Test
    public void listsTheEpisodesOfATappedShowAndPlaysATappedOne() throws InterruptedException {
        VideoTube activity = launch();
        rows(activity);
        ListView shows = activity.findViewById(R.id.showlist);
        // Row 0 is Animals. Robolectric only records the started intent, so the test builds
        // EpisodeList from it itself.
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        Intent intent = nextStarted(activity);
        assertEquals(EpisodeList.class.getName(), intent.getComponent().getClassName());
        EpisodeList episodes = Robolectric.buildActivity(EpisodeList.class, intent).setup().get();
        assertEquals("Animals", episodes.getTitle().toString());
        ListView list = episodes.getListView();
        // Two episodes, matching Animals | 2 video clips, in server order. The second row is
        // therefore the dog clip, whose url the tap must open.
        assertEquals(2, list.getCount());
        assertEquals("The cat", ((TextView) list.getChildAt(0)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent play = shadowOf(episodes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://api.example/dog.mp4", play.getDataString());
    }

    @Test
    public void exitsOnTheSecondBackWithinTwoSeconds() throws InterruptedException {
        VideoTube activity = launch();
        rows(activity);
        // Both presses come without the clock advancing, so the second falls well within the two
        // seconds; the first only shows the toast.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsAdsAndOffersTheFullVersion() throws InterruptedException {
        // The controller is kept so that pause and resume can be driven. Clearing the text first
        // shows that resume loads the ad again, since the AdView shown here sets Ad only in
        // loadAd.
        ActivityController<VideoTube> controller = Robolectric.buildActivity(VideoTube.class).setup();
        VideoTube activity = controller.get();
        rows(activity);
        TextView ad = activity.findViewById(R.id.adView);
        assertEquals("Ad", ad.getText().toString());
        ad.setText("");
        controller.pause().resume();
        assertEquals("Ad", ad.getText().toString());

        // The close button is expected to offer the full version. The negative button dismisses
        // the offer, and a second offer's positive button opens the store page of the package id
        // without .lite.
        activity.findViewById(R.id.close_ads_view).performClick();
        AlertDialog offer = dialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> !offer.isShowing());
        activity.findViewById(R.id.close_ads_view).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.learninglemmings.kidstube.sv", nextStarted(activity).getDataString());
    }

    @Test
    public void keepsSwedishAndSendsTheScreenViewOnResume() throws InterruptedException {
        ActivityController<VideoTube> controller = Robolectric.buildActivity(VideoTube.class).setup();
        Configuration config = controller.get().getResources().getConfiguration();
        rows(controller.get());
        // Robolectric's default language is English, so sv here shows the app switched it. The
        // Tracker shown here logs each screen view, and the first is expected to name showList.
        assertEquals("sv", config.getLocales().get(0).getLanguage());
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("showList"));
        Configuration english = new Configuration(config);
        english.setLocale(Locale.ENGLISH);
        // The activity is asked for again because the change may recreate it. The app is expected
        // to put Swedish back over the English configuration.
        controller.configurationChange(english);
        assertEquals("sv", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
