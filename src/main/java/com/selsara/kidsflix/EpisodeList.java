/*
 * Reads show_id and data_title from the starting intent, takes a cursor of that show's episodes
 * from DbInterface and binds each title into a one-line row. The same cursor stays open while the
 * activity lives. Taps read the url from it, and onDestroy closes it first and then the helper.
 */
package com.selsara.kidsflix;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

// The episodes of the show that was tapped in VideoTube; a tap plays the episode's clip
public class EpisodeList extends ListActivity {

    private DbInterface dbHelper;
    private Cursor episodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("data_title"));
        dbHelper = new DbInterface(getApplicationContext());
        // Without a show_id extra, the query asks for show 0.
        episodes = dbHelper.getEpisodes(getIntent().getIntExtra("show_id", 0));
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, episodes,
                new String[]{"title"}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // List positions match cursor rows because the adapter was built on this cursor. Column 2
        // is url in the select of _id, title, url.
        episodes.moveToPosition(position);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(episodes.getString(2))));
    }

    @Override
    protected void onDestroy() {
        episodes.close();
        dbHelper.close();
        super.onDestroy();
    }
}
