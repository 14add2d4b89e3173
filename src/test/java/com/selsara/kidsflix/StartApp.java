/*
 * Adds nothing to AppHost's setup: its one test prints each row that rows returns and fails only
 * on rows' ten-second timeout.
 */
package com.selsara.kidsflix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start example: launches the app against the catalogue server in stubs/ and prints
// the show list as it is shown. Run it with: mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHost {

    @Test
    public void start() throws InterruptedException {
        for (String row : rows(launch())) {
            System.out.println(row);
        }
    }
}
