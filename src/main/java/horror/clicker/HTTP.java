/*
 * Opens a fresh connection to the URI, reads only the response headers, and disconnects before
 * returning them, so no body is ever read.
 */
package horror.clicker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

class HTTP {
    /**
     * Requests the URI and returns the response header fields. A bad URI throws; a request that
     * gets no answer gives no fields.
     */
    public static Map<String, List<String>> getHeaderFields(String uri) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            return connection.getHeaderFields();
        } finally {
            // Runs even when reading the headers throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
