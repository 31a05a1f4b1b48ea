/*
 * Fetches the status page beside a stream URL, reads it as UTF-8 text until the end or until the
 * task is cancelled, and parses it into a TrackInfo. Failures return null and set errorCode:
 * ERROR_IO for any network error, ERROR_BAD_HTML when the text does not parse.
 */
package com.velvivia.musicalexaamazik;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station data from the SHOUTcast v1 status page "7.html" next to the
 * stream: http://host:port/station/ gives http://host:port/station/7.html.
 */
final class ShoutcastMetadataTask extends MetadataTask<String, TrackInfo>
{
    ShoutcastMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        uri = params[0];
        StringBuilder page = new StringBuilder();
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "7.html").openConnection();
            // A SHOUTcast v1 server answers other user agents with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read stop a silent server from holding
            // the task indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                // Once cancelled, reading stops and whatever text has arrived is still parsed.
                for (int n; !isCancelled() && (n = reader.read(buffer)) != -1; )
                {
                    page.append(buffer, 0, n);
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            errorCode = ERROR_IO;
            return null;
        }
        try
        {
            // A non-numeric field makes TrackInfo throw NumberFormatException, a subclass of
            // IllegalArgumentException, so that case also ends as ERROR_BAD_HTML.
            return new TrackInfo(page.toString());
        }
        catch (IllegalArgumentException e)
        {
            errorCode = ERROR_BAD_HTML;
            return null;
        }
    }
}
