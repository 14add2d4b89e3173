/*
 * Holds one row of DbInterface.getShows, including the stored episode count. isNew keeps the
 * server's new flag as an int.
 */
package com.selsara.kidsflix;

public class Show {
    public int showId;
    public String title;
    public String imageUrl;
    public int isNew;
    public int nbrOfEpisodes;
}
