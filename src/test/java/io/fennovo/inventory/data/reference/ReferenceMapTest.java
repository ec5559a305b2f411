/*
 * Tests the two reference map kinds directly. One is a CSV file whose path carries query
 * parameters for separator, skipped lines, field count and picklist mode. The other is an HTTP
 * lookup against a local HttpServer whose replies are built from each request's query string. csv
 * writes a file into the app's files folder with ReferencesTest.write and loads it. A last test
 * checks JsonPath slice expressions on the same ITEMS sample.
 */
package io.fennovo.inventory.data.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReferenceMapTest {
    /**
     * Three items whose names are read by the JSON lookups and the slice test.
     */
    static final String ITEMS = "{\"items\":[{\"name\":\"One\"},{\"name\":\"Two\"},{\"name\":\"Three\"}]}";

    File folder = RuntimeEnvironment.getApplication().getFilesDir();

    CsvFileReferenceMap csv(String text, String query) throws IOException {
        File file = ReferencesTest.write(folder, "ref.csv", text);
        // The options ride on the file path as a query string, for example "?sep=;&skip=1".
        CsvFileReferenceMap map = new CsvFileReferenceMap(file.getPath() + query);
        map.load();
        return map;
    }

    @Test
    public void csvFileFollowsItsUriParameters() throws Exception {
        // The default separator is a comma; skip=1 drops the header line; fields=1 maps each code
        // to itself; with picklist=0 the third field is ignored.
        assertEquals(Map.of("1", "One"), csv("1,One\n", "").referenceMap);
        assertEquals(Map.of("1", "One"), csv("code;name\n1;One\n", "?sep=;&skip=1").referenceMap);
        assertEquals(Map.of("1", "1", "2", "2"), csv("1\n2\n", "?fields=1").referenceMap);
        assertEquals(Map.of("1", "One"), csv("1;One;4\n", "?sep=;&fields=3&picklist=0").referenceMap);

        // picklist=1 turns the third field into each item's count, here 4, while the name still
        // resolves.
        CsvFileReferenceMap picklist = csv("1;One;4\n", "?sep=;&fields=3&picklist=1");
        assertTrue(picklist.isPicklist());
        assertEquals(4, picklist.getPickList()[0].count);
        assertEquals("One", picklist.getReferenceOrThrow("1"));

        // Loading stops at the one-field row "2", so "3" is never read. load keeps the rows before
        // it, while loadOrThrow raises IOException.
        CsvFileReferenceMap shortRows = csv("1,One\n2\n3,Three\n", "");
        assertEquals(Map.of("1", "One"), shortRows.referenceMap);
        assertThrows(IOException.class, shortRows::loadOrThrow);

        // A path with no file loads without error and names nothing.
        CsvFileReferenceMap missing = new CsvFileReferenceMap(new File(folder, "none.csv").getPath());
        missing.loadOrThrow();
        assertThrows(ReferenceMap.ReferenceNotFoundException.class, () -> missing.getReferenceOrThrow("1"));
    }

    @Test
    public void httpLookupsFollowTheirOptionsAndAreCached() throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            requests.add(query);
            // Queries starting "json" get ITEMS, "id=0" gets an empty body, and the rest get "Name
            // " plus the query. A length of -1 tells HttpServer to send no body, and "id=9"
            // answers 404.
            byte[] body = (query.startsWith("json") ? ITEMS : query.equals("id=0") ? "" : "Name " + query)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(query.equals("id=9") ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/?";
        try {
            HttpReferenceMap text = new HttpReferenceMap(base + "id=<code>");
            assertEquals("Name id=5", text.getReferenceOrThrow("5"));
            // The repeat lookup is served from the cache, so only one request is recorded.
            assertEquals("Name id=5", text.getReferenceOrThrow("5"));
            assertEquals(List.of("id=5"), requests);

            // Both an empty body and a 404 count as not found. With "_inv_iev=1", the empty body
            // is returned as "" instead.
            assertThrows(ReferenceMap.ReferenceNotFoundException.class, () -> text.getReferenceOrThrow("0"));
            assertThrows(ReferenceMap.ReferenceNotFoundException.class, () -> text.getReferenceOrThrow("9"));
            assertEquals("", new HttpReferenceMap(base + "id=<code>&_inv_iev=1").getReferenceOrThrow("0"));

            String json = base + "json=<code>&_inv_format=json&_inv_xpath=";
            // "_inv_format=json" applies the JsonPath in "_inv_xpath" to the reply, so
            // "$.items[1].name" gives "Two". A path that matches nothing throws.
            assertEquals("Two", new HttpReferenceMap(json + "$.items[1].name").getReferenceOrThrow("a"));
            assertThrows(ReferenceMap.ReferenceNotFoundException.class,
                    () -> new HttpReferenceMap(json + "$.missing").getReferenceOrThrow("b"));
            // The recorded query is just "json=a": <code> is filled in and the "_inv_" options are
            // not sent to the server.
            assertEquals("json=a", requests.get(requests.size() - 2));
            assertEquals("3", new HttpReferenceMap(json + "$.items.length()").getReferenceOrThrow("c"));
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding port 0 and closing the socket gives a port with nothing listening. A failed
        // connection reads as not found and leaves the cache empty.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpReferenceMap offline = new HttpReferenceMap("http://127.0.0.1:" + closedPort + "/?id=<code>");
        assertThrows(ReferenceMap.ReferenceNotFoundException.class, () -> offline.getReferenceOrThrow("5"));
        assertTrue(offline.cache.isEmpty());
    }

    @Test
    public void jsonSlicesPickTheirItems() {
        // "[1:]" starts at index 1, "[-1:]" keeps the last item, "[:-1]" drops it, an end past the
        // size is clipped, and "[0,2]" picks both listed indices.
        assertEquals(List.of("Two", "Three"), JsonPath.read(ITEMS, "$.items[1:].name"));
        assertEquals(List.of("Three"), JsonPath.read(ITEMS, "$.items[-1:].name"));
        assertEquals(List.of("One", "Two"), JsonPath.read(ITEMS, "$.items[:-1].name"));
        assertEquals(List.of("Two", "Three"), JsonPath.read(ITEMS, "$.items[1:10].name"));
        assertEquals(List.of("One", "Three"), JsonPath.read(ITEMS, "$.items[0,2].name"));
    }
}
