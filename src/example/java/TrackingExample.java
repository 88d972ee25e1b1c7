/*
 * Sends a GET and then a POST to the URL given on the command line, through a client made by
 * TrackableHttpClient.create over an HttpContextTrackerFactory. The factory is given an in-line
 * TrackerRepository that stores nothing and instead writes each saved document, and every state
 * and property recorded against it, to standard output. Neither request is given an HttpContext,
 * so what gets printed is whatever the factory records for context-less calls.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import io.toro.martini.http.HttpContextTrackerFactory;
import io.toro.martini.http.TrackableHttpClient;
import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.TrackerRepository;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * An example: sends a GET and a POST to the URL given as its one argument through a trackable client, with a
 * repository that prints what it is given.
 *
 */
public class TrackingExample {

    public static void main(String[] args) throws IOException {
        // Without exactly one argument the program exits with status 2 before any client is built,
        // so args[0] below is always present.
        if (args.length != 1) {
            System.err.println("usage: TrackingExample URL");
            System.exit(2);
        }

        // createOrGetType here builds a new Type on every call and caches nothing, so two
        // documents of the same type name get distinct Type instances.
        TrackerRepository repository = new TrackerRepository() {
            @Override
            public Document.Type createOrGetType(String name) {
                return new Document.Type(name);
            }

            @Override
            public void save(Document document) {
                // The leading %n puts a blank line before each document, so the state and property
                // lines printed after it read as belonging to it.
                System.out.printf("%ndocument %s: sender %s, receiver %s, type %s%n", document.internalId(),
                        document.senderId(), document.receiverId(), document.type().name());
            }

            @Override
            public void addState(Document document, String state, byte[] content) {
                // The content is decoded as UTF-8 whatever it holds.
                System.out.printf("  state '%s':%n%s%n", state, new String(content, UTF_8));
            }

            @Override
            public void addProperty(Document document, String key, String value) {
                System.out.printf("  property %s = %s%n", key, value);
            }
        };

        // The POST entity is set before the client exists, and a StringEntity can be re-read, so
        // the tracker can read it as well as send it.
        HttpPost post = new HttpPost(args[0]);
        post.setEntity(new StringEntity("hello from the example", UTF_8));
        try (CloseableHttpClient client = TrackableHttpClient.create(new HttpContextTrackerFactory(repository))) {
            // The GET runs first and then the POST, and both go through the same client and
            // repository.
            for (HttpUriRequest request : Arrays.asList(new HttpGet(args[0]), post)) {
                try (CloseableHttpResponse response = client.execute(request)) {
                    // Reading the whole body lets HttpClient release the connection for reuse when
                    // the response is closed.
                    EntityUtils.consume(response.getEntity());
                }
            }
        }
    }
}
