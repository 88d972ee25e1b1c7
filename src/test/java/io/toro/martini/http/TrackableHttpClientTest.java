/*
 * Checks TrackableHttpClient end to end against a real HttpServer on loopback. Before each test a
 * server with two handlers is started and a client is built over an HttpContextTrackerFactory
 * backed by InMemoryRepository. The tests then assert which documents, state names, state contents
 * and properties reach the repository for calls with and without a TrackableHttpContext, for each
 * scope, for a failed connection and for unsupported sources. The client is closed and the server
 * stopped after each test.
 */
package io.toro.martini.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.Tracker;
import io.toro.martini.tracker.TrackerRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TrackableHttpClientTest {
    /**
     * JUnit 4 makes a new test instance per test method, so every test starts with an empty
     * repository.
     */
    private final InMemoryRepository repository = new InMemoryRepository();
    private HttpServer server;
    private CloseableHttpClient client;
    private String url;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, and the server listens on the loopback address
        // only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context also receives "/items", since no more specific context matches it. It
        // answers with a fixed-length body of "hello".
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(UTF_8);
            exchange.getRequestBody().close();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/empty", exchange -> {
            exchange.getRequestBody().close();
            // A length of -1 tells HttpServer that the response has no body, which suits the 204
            // status.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The path "/items" is what the tests expect as the document's receiverId when no context
        // is given.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
        client = TrackableHttpClient.create(new HttpContextTrackerFactory(repository));
    }

    @After
    public void stop() throws IOException {
        client.close();
        server.stop(0);
    }

    @Test
    public void getWithoutContextRecordsDocumentResponseAndDuration() throws IOException {
        try (CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            assertEquals("hello", EntityUtils.toString(response.getEntity()));
        }

        assertEquals(1, repository.documents.size());
        Document document = repository.documents.get(0);
        // UUID.fromString throws if the generated internal id is not a UUID, so this line is
        // itself the check.
        UUID.fromString(document.internalId());
        assertEquals("local", document.senderId());
        assertEquals("/items", document.receiverId());
        assertEquals("Anonymous", document.username());
        assertEquals("HTTP", document.type().name());
        // The states map keeps insertion order: the response headers state comes first, then the
        // body under the status code as its name.
        assertEquals(Arrays.asList("Response Received", "200"), repository.stateNames());
        assertTrue(repository.state("Response Received").contains("<status-code>200</status-code>"));
        assertEquals("hello", repository.state("200"));
        // Only the key is checked, because the measured duration varies from run to run.
        assertTrue(repository.properties.containsKey("Duration(ms)"));
    }

    @Test
    public void builderReturnsWhatTheOperatorMadeOfTheTrackableClient() {
        CloseableHttpClient made = HttpClients.createMinimal();
        CloseableHttpClient[] given = new CloseableHttpClient[1];

        // The test expects the operator to receive a TrackableHttpClient and build to return
        // whatever the operator returns, here an unrelated minimal client.
        CloseableHttpClient built = TrackableHttpClient.builder(new HttpContextTrackerFactory(repository), c -> {
            given[0] = c;
            return made;
        }).build();

        assertSame(made, built);
        assertTrue(given[0] instanceof TrackableHttpClient);
    }

    @Test
    public void postWithContextRecordsRequestThenResponse() throws IOException {
        HttpPost post = new HttpPost(url);
        // The two values of one header are expected to show in the recorded request as a single
        // element, "a, b".
        post.addHeader("X-Tag", "a");
        post.addHeader("X-Tag", "b");
        post.setEntity(new StringEntity("payload", UTF_8));
        // With a context, its ids and type name become the document's fields, and startState names
        // the request-headers state in place of the default "Request Started" seen in the test
        // below.
        TrackableHttpContext context = TrackableHttpContext.builder().internalId("order-1").senderId("shop")
                .receiverId("warehouse").documentTypeId("Order").startState("Started").build();

        try (CloseableHttpResponse response = client.execute(post, context)) {
            EntityUtils.consume(response.getEntity());
        }

        Document document = repository.documents.get(0);
        assertEquals(Arrays.asList("order-1", "shop", "warehouse", "Order"),
                Arrays.asList(document.internalId(), document.senderId(), document.receiverId(), document.type().name()));
        assertEquals(Arrays.asList("Started", "Request Sent", "Response Received", "200"), repository.stateNames());
        String request = repository.state("Started");
        // Passing the recorded text as the message shows it when the check fails.
        assertTrue(request, request.contains("<method>POST</method>") && request.contains("<uri>/items</uri>")
                && request.contains("<X-Tag>a, b</X-Tag>"));
        assertEquals("payload", repository.state("Request Sent"));
    }

    @Test
    public void postWithoutEntityAndResponseWithoutBodyRecordOnlyHeaders() throws IOException {
        // With no request entity and no response body, the test expects neither a "Request Sent"
        // state nor a status-code state.
        try (CloseableHttpResponse response = client.execute(new HttpPost(url.replace("/items", "/empty")),
                TrackableHttpContext.builder().build())) {
            assertEquals(204, response.getStatusLine().getStatusCode());
        }

        assertEquals(Arrays.asList("Request Started", "Response Received"), repository.stateNames());
    }

    @Test
    public void scopesLimitWhatIsRecorded() throws IOException {
        // Each scope runs against its own repository in statesOfPost, so these calls leave the
        // shared repository empty for the check at the end.
        assertEquals(Arrays.asList("Request Started", "Request Sent"), statesOfPost(TrackableHttpContext.Scope.REQUEST));
        assertEquals(Arrays.asList("Response Received", "200"), statesOfPost(TrackableHttpContext.Scope.RESPONSE));

        // Both a NONE scope and TrackableHttpContext.none() are expected to let the call go
        // through normally while saving no document.
        for (HttpContext context : Arrays.asList(TrackableHttpContext.builder().scope(TrackableHttpContext.Scope.NONE)
                .build(), TrackableHttpContext.none())) {
            try (CloseableHttpResponse response = client.execute(new HttpGet(url), context)) {
                assertEquals("hello", EntityUtils.toString(response.getEntity()));
            }
        }
        assertTrue(repository.documents.isEmpty());
    }

    @Test
    public void failedCallRecordsErrorStateAndRethrows() throws IOException {
        int closedPort;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // later connect is expected to fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        HttpGet get = new HttpGet("http://127.0.0.1:" + closedPort + "/");

        IOException thrown = assertThrows(IOException.class,
                () -> client.execute(get, TrackableHttpContext.builder().errorState("Delivery Failed").build()));

        // The error state, named by errorState, is expected to be the only state, and its content
        // is the thrown exception's toString.
        assertEquals(Arrays.asList("Delivery Failed"), repository.stateNames());
        assertEquals(thrown.toString(), repository.state("Delivery Failed"));
    }

    @Test
    public void createRefusesNullFactory() {
        assertThrows(NullPointerException.class, () -> TrackableHttpClient.create(null));
    }

    @Test
    public void factoryRecordsNothingForUnsupportedSources() {
        HttpContextTrackerFactory factory = new HttpContextTrackerFactory(repository);
        // Neither a String nor none() is supported, yet each tracker still returns the id it was
        // given and accepts calls without recording anything.
        for (Object source : Arrays.asList("not a context", TrackableHttpContext.none())) {
            Tracker tracker = factory.create("id-1", source);
            tracker.moveTo("State", new byte[0]);
            tracker.put("Key", "Value");
            assertEquals("id-1", tracker.id());
        }
        assertTrue(repository.documents.isEmpty() && repository.states.isEmpty() && repository.properties.isEmpty());
    }

    private List<String> statesOfPost(TrackableHttpContext.Scope scope) throws IOException {
        InMemoryRepository scoped = new InMemoryRepository();
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity("payload", UTF_8));
        // Resources close in reverse order: first the response, then the scoped client.
        try (CloseableHttpClient scopedClient = TrackableHttpClient.create(new HttpContextTrackerFactory(scoped));
             CloseableHttpResponse response = scopedClient.execute(post,
                     TrackableHttpContext.builder().scope(scope).build())) {
            EntityUtils.consume(response.getEntity());
        }
        return scoped.stateNames();
    }

    /**
     * The caller's repository, kept in memory: the documents saved, and the states and properties of the last one.
     */
    static final class InMemoryRepository implements TrackerRepository {
        /**
         * States and properties from all documents share one map each and are keyed by name, so a
         * later entry with the same name replaces an earlier one.
         */
        final List<Document> documents = new ArrayList<>();
        final Map<String, byte[]> states = new LinkedHashMap<>();
        final Map<String, String> properties = new HashMap<>();
        /**
         * Caching by name means a type name maps to the same Type instance every time, which
         * matters because Type compares by identity.
         */
        private final Map<String, Document.Type> types = new HashMap<>();

        @Override
        public synchronized Document.Type createOrGetType(String name) {
            // Every method is synchronized on the repository, so each access to these collections
            // is serialized.
            return types.computeIfAbsent(name, Document.Type::new);
        }

        @Override
        public synchronized void save(Document document) {
            documents.add(document);
        }

        @Override
        public synchronized void addState(Document document, String state, byte[] content) {
            // Fails the test if a state arrives for a document that was never saved, so save must
            // come before any addState.
            assertTrue(documents.contains(document));
            states.put(state, content);
        }

        @Override
        public synchronized void addProperty(Document document, String key, String value) {
            assertTrue(documents.contains(document));
            properties.put(key, value);
        }

        synchronized List<String> stateNames() {
            // Returns a copy, so later recording does not change a list that has already been
            // returned.
            return new ArrayList<>(states.keySet());
        }

        synchronized String state(String name) {
            // Throws NullPointerException if no state of that name was recorded.
            return new String(states.get(name), UTF_8);
        }
    }
}
