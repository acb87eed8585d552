/*
 * Runs a throwaway local HTTP server that answers with one custom header, and checks that
 * HTTP.getHeaderFields returns that header's values.
 */
package horror.clicker;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;

public class HTTPTest {
    @Test
    public void getHeaderFieldsReturnsTheServersHeaders() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Time", "12345");
            // Status 204 with length -1 sends no body, so the reply is only headers.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals(List.of("12345"), HTTP.getHeaderFields(uri).get("Time"));
        } finally {
            // Stops the server at once, even when the assertion fails.
            server.stop(0);
        }
    }
}
