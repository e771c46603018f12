package utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves a .m3u playlist to the stream it lists first. It runs on the player service's worker
 * thread with a connection of its own, apart from CustomHttpClient, whose single connection the
 * app's AsyncTasks share.
 */
public class ParserM3UToURL {

    /**
     * Returns the first line that is neither blank nor a # comment, or the given url itself when
     * the playlist can't be read or lists nothing.
     */
    public static String parse(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#"))
                        return line;
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e("ParserM3UToURL", "playlist can't be read: " + url, e);
        }
        return url;
    }
}
