/*
 * Base class for the Robolectric tests. @Before starts a fresh server for each test and routes
 * plain http through it, and @After undoes both, so launch, rows and idleUntil work only between
 * them. System properties are global to the JVM, so a test that moves the proxy port, as the
 * server error test does, is cleaned up here. rows waits for the list before reading it, so tests
 * call it to know that loading has finished.
 */
package com.selsara.kidsflix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import api.example.CatalogueServer;
import com.learninglemmings.kidstube.sv.lite.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// The host's part for the tests and the start example: the catalogue server from stubs/
// behind the JVM's proxy settings, and VideoTube launched the way Android launches it.
public abstract class AppHost {

    protected HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = CatalogueServer.start();
        // The proxy makes URL.openStream send every http request, api.example included, to this
        // local port. There the server takes the path from the absolute request URI.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Stopping with no delay and clearing the properties keeps the next test from reaching a
        // closed port.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // Runs the main looper until done holds, ten seconds at most
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round advances the paused main looper by 20 ms, running whatever has come due, then
        // sleeps 20 ms of real time so background threads can progress. 500 rounds of sleep make
        // the ten seconds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    protected static VideoTube launch() {
        // setup() takes the activity through create, start and resume, so loading has begun but
        // need not have ended when it returns.
        return Robolectric.buildActivity(VideoTube.class).setup().get();
    }

    // The rows of the show list once it is shown: title | clip count | NEW or not
    protected static List<String> rows(VideoTube activity) throws InterruptedException {
        // Until loading ends, showlist may be missing or have no children yet.
        idleUntil(() -> activity.findViewById(R.id.showlist) instanceof ListView
                && ((ListView) activity.findViewById(R.id.showlist)).getChildCount() > 0);
        ListView list = activity.findViewById(R.id.showlist);
        List<String> rows = new ArrayList<>();
        // Only row views that are laid out are read, so rows beyond what fits on the screen would
        // be left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row reads, for example, Animals | 2 video clips | NEW. The last part appears only
            // when newoverlay is visible.
            rows.add(((TextView) row.findViewById(R.id.text)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.number_shows)).getText()
                    + (row.findViewById(R.id.newoverlay).getVisibility() == View.VISIBLE ? " | NEW" : ""));
        }
        return rows;
    }
}
