package io.toro.martini.http;

import io.toro.martini.tracker.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of an {@link HttpRequestInterceptor} that tracks the headers and content of an initial request sent
 * to an http server.
 * <p>
 * This functions for simple contents declared by contents whose length can be calculated from headers. This
 * implementation will attempt to consume simple contents into memory, so this is likely not suitable for large
 * streaming content.
 *
 */
final class HttpRequestTrackingInterceptor implements HttpRequestInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(HttpRequestTrackingInterceptor.class);
    static final String KEY_REQUEST_SENT = "Request Sent";

    @Override
    public void process(HttpRequest request, HttpContext httpContext) {
        // Only HttpUriRequest instances are expected here; anything else fails hard rather than
        // going untracked.
        if (!(request instanceof HttpUriRequest)) {
            throw new AssertionError(
                    "Expecting a request of type '" + HttpUriRequest.class + "', but got '" + request + "'");
        }

        // Passing the request lets a newly wrapped context take its receiver id from the URI path.
        TrackableHttpContext ctx = TrackableHttpContext.create(httpContext, request);
        ctx.withTracker(t -> track(request, ctx, t));
    }

    private void track(HttpRequest request, TrackableHttpContext info, Tracker tracker) {
        // Requests without an entity, or with scope NONE or RESPONSE, get no start state and no
        // wrapped entity.
        if (!shouldContinue(request, info)) {
            return;
        }

        // Write the request attributes and move to the start state
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the writer flushes it into baos before the finally block reads the bytes.
        try (OutputStream requestSink = baos; PrintWriter writer = new PrintWriter(requestSink)) {
            writeRequestAttributes(request, writer);
        } catch (IOException e) {
            logger.warn("Failed to track at state '{}' due to exception", info.startState(), e);
        } finally {
            // Runs even after a write failure, so the start state is always recorded, possibly
            // with partial or empty content.
            tracker.moveTo(info.startState(), baos.toByteArray());
        }

        // Safe only because shouldContinue already confirmed the request encloses an entity.
        HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest) request;
        // The body is recorded under "Request Sent" when the wrapped entity is written out; a request
        // sent without an entity gets no body state.
        if (req.getEntity() != null) {
            req.setEntity(new StateTrackingHttpEntity(req.getEntity(), tracker, KEY_REQUEST_SENT));
        }
    }

    private void writeRequestAttributes(HttpRequest request, PrintWriter writer) {
        // Repeated headers are merged in arrival order, e.g. two Accept headers "a" and "b" become
        // "a, b".
        Map<String, String> headers = Stream.of(request.getAllHeaders())
                .collect(Collectors.toMap(Header::getName, Header::getValue, (first, second) -> first + ", " + second));
        RequestLine requestLine = request.getRequestLine();

        writer.println("<?xml version=\"1.0\"?>");
        writer.println("<request>");
        writer.printf("  <uri>%s</uri>%n", requestLine.getUri());
        writer.printf("  <method>%s</method>%n", requestLine.getMethod());
        writer.printf("  <protocol-version>%s</protocol-version>%n", requestLine.getProtocolVersion());
        writer.println("  <headers>");
        // Header names and values are written unescaped, so special characters can yield malformed
        // XML.
        headers.forEach((key, value) -> writer.printf("    <%s>%s</%s>%n", key, value, key));
        writer.println("  </headers>");
        writer.print("</request>");
    }

    private boolean shouldContinue(HttpRequest request, TrackableHttpContext info) {
        if (!(request instanceof HttpEntityEnclosingRequest)) {
            return false;
        }

        // Scope ALL or REQUEST enables request tracking; NONE and RESPONSE skip it.
        return info.scope() == TrackableHttpContext.Scope.ALL || info.scope() == TrackableHttpContext.Scope.REQUEST;
    }
}
