/*
 * Stores the catalogue in the SQLite file videotube.db as two tables with no keys, linked only by
 * show_id. addShows and addEpisodes only append rows, so replacing the catalogue takes resetDB
 * first and then both adds. Reads go through getShows, which turns each shows row into a Show with
 * its episode count, and getEpisodes, which returns a cursor the caller must close. validDbExists
 * tells whether any show is stored at all.
 */
package com.selsara.kidsflix;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// The local copy of the catalogue: the shows and episodes of the last good load
public class DbInterface extends SQLiteOpenHelper {

    public DbInterface(Context context) {
        super(context, "videotube.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so duplicate rows are kept. Both reads sort by the
        // implicit rowid, which keeps the order the arrays were inserted in.
        db.execSQL("CREATE TABLE shows (show_id INTEGER, title TEXT, image TEXT, is_new INTEGER)");
        db.execSQL("CREATE TABLE episodes (show_id INTEGER, title TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void resetDB() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row of the table.
        db.delete("shows", null, null);
        db.delete("episodes", null, null);
    }

    /**
     * Each element needs id, title, image and new. A missing key or an element that is not an
     * object throws JSONException, and the elements before it stay inserted because each insert
     * runs as its own statement.
     */
    public void addShows(JSONArray shows) throws JSONException {
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            getWritableDatabase().execSQL("INSERT INTO shows VALUES (?, ?, ?, ?)", new Object[]{
                    show.getInt("id"), show.getString("title"), show.getString("image"), show.getInt("new")});
        }
    }

    public void addEpisodes(JSONArray episodes) throws JSONException {
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.getJSONObject(i);
            getWritableDatabase().execSQL("INSERT INTO episodes VALUES (?, ?, ?)", new Object[]{
                    episode.getInt("show_id"), episode.getString("title"), episode.getString("url")});
        }
    }

    // The shows in server order, each with the number of its stored episodes
    public List<Show> getShows() {
        List<Show> shows = new ArrayList<Show>();
        // The correlated count gives 0 for a show with no episodes, as in the tests' Colours | 0
        // video clips. Episodes whose show_id matches no show are stored but never counted.
        Cursor c = getReadableDatabase().rawQuery("SELECT show_id, title, image, is_new,"
                + " (SELECT COUNT(*) FROM episodes e WHERE e.show_id = s.show_id)"
                + " FROM shows s ORDER BY rowid", null);
        while (c.moveToNext()) {
            Show show = new Show();
            show.showId = c.getInt(0);
            show.title = c.getString(1);
            show.imageUrl = c.getString(2);
            show.isNew = c.getInt(3);
            show.nbrOfEpisodes = c.getInt(4);
            shows.add(show);
        }
        c.close();
        return shows;
    }

    // The episodes of a show in server order: _id, title, url
    public Cursor getEpisodes(int showId) {
        // rowid is renamed _id because CursorAdapter, and so the SimpleCursorAdapter in
        // EpisodeList, needs a column of that name. The caller owns the cursor and closes it.
        return getReadableDatabase().rawQuery("SELECT rowid AS _id, title, url FROM episodes WHERE show_id = ? ORDER BY rowid",
                new String[]{String.valueOf(showId)});
    }

    public boolean validDbExists() {
        // Only shows are counted, so a stored catalogue with shows but no episodes counts as valid
        // and an empty one does not.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "shows") > 0;
    }
}
