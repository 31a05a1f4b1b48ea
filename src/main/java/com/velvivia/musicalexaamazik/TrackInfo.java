/*
 * Parses the status line into six counts and the song title. A private no-argument instance serves
 * as the shared empty value.
 */
package com.velvivia.musicalexaamazik;

/**
 * What a SHOUTcast v1 server tells of its stream on its status page /7.html: one line of seven
 * comma-separated fields, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE, inside html and body tags.
 */
final class TrackInfo
{
    /**
     * Built with the private constructor, so all its counts are 0 and its title is empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    int currentListeners;
    /** 1 while the source is connected (shown as online), 0 otherwise. */
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbit/s. */
    int bitrate;
    private String songTitle = "";

    private TrackInfo()
    {
    }

    /**
     * Reads the fields of a status page. The song title is the rest of the line, commas and all.
     *
     * @throws IllegalArgumentException when the page is not a status line
     */
    TrackInfo(String statusPage)
    {
        // Tags are stripped and the text trimmed first, then a split limit of 7 keeps commas in
        // the title, e.g. "5,1,9,100,7,128,Artist - A, B" gives the title "Artist - A, B".
        String[] fields = statusPage.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, such as an error page with no commas, is rejected here.
        if (fields.length < 7)
        {
            throw new IllegalArgumentException("Not a status line: " + statusPage);
        }
        // A non-numeric count throws NumberFormatException, which is an IllegalArgumentException
        // and so matches the documented contract.
        currentListeners = Integer.parseInt(fields[0].trim());
        serverStatus = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6];
    }

    /** The one instance that stands for "nothing to show"; callers compare it by identity. */
    static TrackInfo empty()
    {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle()
    {
        return songTitle;
    }
}
