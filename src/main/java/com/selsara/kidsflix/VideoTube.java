/*
 * Starts on a splash layout and runs a background task that checks connectivity, fetches an update
 * notice plus shows and episodes as JSON, and replaces the local database contents with them. The
 * task returns a numeric status, and onPostExecute maps it to one of three outcomes: an error
 * dialog that exits, an update dialog, or the show list read back from the database. The list
 * binds rows through ShowsItemAdapter and the shared ImageLoader, opens EpisodeList on tap, and
 * loads a banner ad. The task writes showList, options, progressDialog and adView on the UI
 * thread, and the adapter, onResume and onBackPressed read them.
 */
package com.selsara.kidsflix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.learninglemmings.kidstube.sv.lite.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTube extends Activity {

    /**
     * Static, so one tracker is shared by all instances; each onCreate replaces it, and onResume
     * relies on onCreate having run first.
     */
    private static Tracker mTracker;

    AdView adView;
    /**
     * Built only on the list path of onPostExecute, just before the adapter that passes it to
     * displayImage is attached.
     */
    private DisplayImageOptions options;
    /**
     * Filled from the database in onPostExecute on every outcome; the adapter and click listener
     * index into it by position.
     */
    private List<Show> showList;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at zero,
     * so the first press always shows the toast.
     */
    private long lastPress;

    /**
     * Non-null from onPreExecute until onPostExecute dismisses it; the delayed show runnable and
     * onBackPressed both test it for null.
     */
    private ProgressDialog progressDialog = null;
    private AlertDialog exit_alert = null;
    /**
     * Process-wide singleton; the background task configures it through initImageLoader before the
     * first image is requested.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(R.xml.analytics);

        setContentView(R.layout.splash);
        // The task holds this activity; all further UI set-up happens in its onPostExecute.
        new fetchArticles(this).execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		/* Apply the application language */
        Utilities.setApplicationLanguage(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume records one screen view under the name "showList".
        mTracker.setScreenName("showList");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        /* Only load ads once the ad view has been set up */
        if (adView != null) {
		/* Request an ad, registering the test devices */
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("B02EEBB8646F32E30C3CE13C60C0CEC8")
                    .addTestDevice("A4FBB3E888EFDBBF1661AAD2898AAFBA")
                    .build();

            // adView stays null until onPostExecute reaches the list path, so no ad is requested
            // here before that; afterwards every resume requests a fresh ad.
            adView.loadAd(adRequest);
        }
		/* Apply the application language */
        Utilities.setApplicationLanguage(getApplicationContext());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The double-press exit only applies while no loading dialog is tracked; otherwise a
        // single press finishes at once.
        if (progressDialog == null && exit_alert == null) {
            // Clear display image cache
            AnimateFirstDisplayListener.displayedImages.clear();

            // Example: with lastPress at 0, a press at 10000 ms shows the toast and stores 10000;
            // a second press at 11500 ms is within the 2000 ms window, so default back handling
            // closes the activity. Emptying displayedImages first makes images fade in again on
            // the next showing.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastPress > 2000) {
                Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_SHORT).show();
                lastPress = currentTime;
            } else {
                super.onBackPressed();
            }
        } else {
            // Nulling progressDialog before finishing keeps the delayed runnable from showing the
            // dialog afterwards.
            progressDialog = null;
            exit_alert = null;
            this.finish();
        }
    }

    // Universal image loader setup function
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    // Function to be called when something wrong has happened
    public void showDialogAndExitApplication(String title, String message) {
        // The dialog's only button cancels it and finishes the activity, so any error shown here
        // ends the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoTube.this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        VideoTube.this.finish();
                    }
                });
        // Create an alert dialog that exits the program when back is pressed
        AlertDialog exit_alert = builder.create();
        // keyListener makes the back key finish the activity as well and swallows every other key.
        exit_alert.setOnKeyListener(keyListener);
        exit_alert.show();
    }

    // Function to be called when a new version is available
    public void showUpdateDialog(final String url, String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoTube.this);
        // The version string fills the format placeholder in update_text.
        builder.setTitle(getResources().getString(R.string.update_title))
                .setMessage(String.format(getString(R.string.update_text), version))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming hands the download URL to executeUpdate; the activity stays
                        // open.
                        executeUpdate(url);
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Declining closes the activity instead of continuing into the show list.
                        VideoTube.this.finish();
                    }
                });
        // Create an alert dialog that exits the program when back is pressed
        AlertDialog exit_alert = builder.create();
        exit_alert.setOnKeyListener(keyListener);
        exit_alert.show();
    }

    // Function to be called upon update button pressed
    public boolean executeUpdate(String apkurl) {
        // DownloadManager is built with this activity and the flag true, then run with the single
        // URL; the method always returns true.
        DownloadManager downloadManager = new DownloadManager(VideoTube.this, true);
        downloadManager.execute(apkurl);
        return true;
    }

    /**
     * Fades a bitmap in over 500 ms only the first time its URI is displayed, so recycled rows
     * that scroll back into view do not animate again.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized because image callbacks from every adapter instance share it;
         * onBackPressed empties it.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is neither animated nor recorded, so a later successful load of that
            // URI still fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Binds showList to show_list_item rows, reusing inflated views through a view holder kept in
     * the view's tag.
     */
    class ShowsItemAdapter extends BaseAdapter {

        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        @Override
        public int getCount() {
            // Reads the activity's current showList, so replacing that list changes what the next
            // layout pass shows.
            return showList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Show; callers look the show up in showList themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ShowsViewHolder holder;
            // Only a freshly inflated row runs findViewById for the three views; recycled rows
            // take them from the tag.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.show_list_item, parent, false);
                holder = new ShowsViewHolder();
                holder.text = (TextView) view.findViewById(R.id.text);
                holder.numbershows = (TextView) view.findViewById(R.id.number_shows);
                holder.image = (ImageView) view.findViewById(R.id.image);
                view.setTag(holder);
            } else {
                holder = (ShowsViewHolder) view.getTag();
            }

            holder.text.setText(showList.get(position).title);
            // Shows the episode count followed by the localized video_clips label, e.g. 12 becomes
            // "12 " plus that label.
            holder.numbershows.setText(showList.get(position).nbrOfEpisodes + " " + getResources().getString(R.string.video_clips));

            // An isNew of 0 hides the overlay and any other value shows it; both branches set
            // visibility because a recycled row may carry the previous row's state.
            if (showList.get(position).isNew == 0) {
                view.findViewById(R.id.newoverlay).setVisibility(View.INVISIBLE);
            } else {
                view.findViewById(R.id.newoverlay).setVisibility(View.VISIBLE);
            }

            // Loading is asynchronous: the stub drawable shows until the image arrives, then
            // animateFirstListener may fade it in.
            imageLoader.displayImage(showList.get(position).imageUrl, holder.image, options, animateFirstListener);

            return view;
        }

        private class ShowsViewHolder {
            public TextView text;
            public TextView numbershows;
            public ImageView image;
        }
    }

    /**
     * Loads data off the UI thread and returns a status: -2 no active or connected network, -3 no
     * JSON, -10 update offered, -4 shows missing or a JSON error during import, -5 empty show
     * array, 0 imported.
     */
    class fetchArticles extends AsyncTask<String, Void, Long> {

        public VideoTube activity;
        /**
         * Created at construction with the application context and closed on each branch of
         * onPostExecute.
         */
        DbInterface dbHelper = new DbInterface(getApplicationContext());
        /**
         * Set only when the server offers an update, and read by onPostExecute in the -10 case.
         */
        private String update_url = "";
        private String update_version = "";

        public fetchArticles(VideoTube activity) {
            this.activity = activity;    // Store reference to activity
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog object exists at once but is shown only after a delay, so a fast load
            // never flashes it.
            progressDialog = new ProgressDialog(VideoTube.this);
            // Show progress dialog after predetermined time
            Thread t = new Thread() {
                public void run() {
                    try {
                        // Sleep a little bit, good idea if network etc is fast
                        sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // By the time this runs, onPostExecute may have nulled progressDialog, and
                    // then nothing is shown; an interrupt only shortens the wait.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.setMessage(getResources().getString(R.string.loading));
                                progressDialog.setIndeterminate(false);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        }
                    });
                }
            };
            t.start();
        }

        @Override
        protected Long doInBackground(String... args) {

            // Initialisation runs on the worker thread once per process; later runs skip it.
            if(!imageLoader.isInited()){
                /* This must be done effectively in worker thread */
                initImageLoader(getApplicationContext());
            }

            long result;
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network and yields -2, the same as a
            // disconnected one.
            if (ni != null) {

                if (ni.isConnected() == false) {
                    // The connection error dialog is shown in onPostExecute
                    return -2L;
                } else {
                    // Call php script and parse json data
                    JSONParser jParser = new JSONParser();
                    // Make the parameters to the url
                    String url = "http://api.example/index.php?tag=getAll&lang=sv&pkgname=" + getPackageName() + "&version=" + Utilities.getVersion(getApplicationContext());
                    // The request carries the package name and the app version as query
                    // parameters.
                    JSONObject json = jParser.getJSONFromUrl(url);

                    // A null parser result is reported as -3 without touching the database.
                    if (json == null) {
                        result = -3;
                        return result;
                    }

                    try {
                        // A missing or malformed update object throws JSONException, which is
                        // swallowed so the show import still runs; only the exact string "true"
                        // yields -10 and skips the import.
                        JSONObject artObj = json.getJSONObject("update");
                        if (artObj.length() > 0) {
                            if (artObj.getString("update").equals("true")) {
                                update_url = artObj.getString("url");
                                update_version = artObj.getString("version");
                                result = -10;
                                return result;
                            }
                        }
                    } catch (JSONException ex) {
                    }

                    // Stays -4 if any JSONException is thrown below, including after resetDB has
                    // already cleared the tables.
                    result = -4;
                    try {
                        JSONArray artObj = json.getJSONArray("shows");
                        // An empty show array leaves the existing database untouched and yields
                        // -5.
                        if (artObj.length() > 0) {
                            // Cleanup database
                            dbHelper.resetDB();
                            // Add shows
                            dbHelper.addShows(artObj);
                            // Get and add episodes
                            artObj = json.getJSONArray("episodes");
                            // Episodes are read from the same response; a missing "episodes" array
                            // throws and leaves result at -4.
                            dbHelper.addEpisodes(artObj);
                            result = 0;
                        } else {
                            result = -5;
                        }
                    } catch (JSONException ex) {
                    }
                }
            } else {
                return -2L;
            }

            // Reached only with 0, -4 or -5.
            return result;
        }

        @Override
        protected void onPostExecute(Long args) {
            // Do this in main UI thread. Don't care about remaining background operations
            super.onPostExecute(args);
            // Fetch shows & episodes from local db
            showList = dbHelper.getShows();
            // The loading dialog must not stay over an error or update dialog
            if (progressDialog != null) {
                // Nulling the field also tells the delayed runnable from onPreExecute not to show
                // the dialog if it has not fired yet.
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Exit application if there is any network problem detected
            if (args == -1 || args == -2) {
                dbHelper.close();
                // The numeric status is appended in parentheses to the message, e.g. "(-2)".
                showDialogAndExitApplication(getString(R.string.title_connection_error), getString(R.string.no_connection) + " (" + args.toString() + ")");
            } else if ((args == -3 || args == -4 || args == -5) && !dbHelper.validDbExists()) {
                // -3, -4 and -5 end the app only when validDbExists reports no usable data;
                // otherwise they fall through to the final branch, which lists the previously
                // stored shows.
                dbHelper.close();
                showDialogAndExitApplication(getString(R.string.title_server_error), getString(R.string.server_error) + " (" + args.toString() + ")");
            } else if (args == -10) {
                dbHelper.close();
                // The update dialog takes the place of the list; the user either starts the
                // download or closes the activity.
                showUpdateDialog(update_url, update_version);
            } else {
                // Reached for 0, and for -3, -4 or -5 with a valid database; showList was already
                // read above, so the helper is not needed after this.
                dbHelper.close();
                //If all are set then we will proceed from here
                // UIL display options for showing shows and episodes
                options = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.ic_download)
                        .showImageForEmptyUri(R.drawable.ic_error)
                        .showImageOnFail(R.drawable.ic_error)
                        .cacheOnDisc(true)
                        .displayer(new RoundedBitmapDisplayer(10))
                        .build();

                // The splash layout is replaced only now, and the adapter attached below reads
                // options, which was just built.
                setContentView(R.layout.show_list);
                final ListView listView = (ListView) findViewById(R.id.showlist);
                final ViewTreeObserver vto = listView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                  @Override
                                                  public void onGlobalLayout() {
                                                      if (progressDialog != null) {
                                                          progressDialog.dismiss();
                                                          progressDialog = null;
                                                      }
                                                      ViewTreeObserver obs = listView.getViewTreeObserver();
                                                      // Removing the listener after the first layout pass
                                                      // makes it run once.
                                                      obs.removeOnGlobalLayoutListener(this);
                                                  }
                                              }
                );
                listView.setAdapter(new ShowsItemAdapter());
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                        // Example: tapping row 3 passes the title and showId of showList.get(3) to
                        // EpisodeList as data_title and show_id.
                        Intent i = new Intent(view.getContext(), EpisodeList.class);
                        i.putExtra("data_title", showList.get(position).title);
                        i.putExtra("show_id", showList.get(position).showId);
                        startActivity(i);
                    }
                });

                // Load an ad into the ad view
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("B02EEBB8646F32E30C3CE13C60C0CEC8")
                        .addTestDevice("A4FBB3E888EFDBBF1661AAD2898AAFBA")
                        .build();

                // From here on onResume also requests ads, because adView is no longer null.
                adView.loadAd(adRequest);

                ImageView image = (ImageView) findViewById(R.id.close_ads_view);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog uses the list view's context, and its negative button only
                        // closes it.
                        AlertDialog.Builder clearConfirmDialog = new AlertDialog.Builder(findViewById(R.id.showlist).getContext())
                                .setTitle(R.string.remove_ads_title)
                                .setMessage(R.string.remove_ads)
                                .setNegativeButton(R.string.button_keep_playing_free, null)
                                .setPositiveButton(String.format(getString(R.string.button_go_to_play), getString(R.string.market_name)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The store link is the base market URL resource joined
                                        // directly to the full-version package name resource.
                                        Intent browse = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(getString(R.string.base_url_to_market) + getString(R.string.full_version_package_name)));
                                        startActivity(browse);

                                        dialog.cancel();
                                    }
                                });

                        AlertDialog d = clearConfirmDialog.create();

                        d.show();
                    }
                });
            }
        }
    }

    /**
     * Shared by the error and update dialogs. Returning true consumes every key, so only back has
     * an effect: it dismisses the dialog and finishes the activity.
     */
    private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                VideoTube.this.finish();
            }
            return true;
        }
    };
}
