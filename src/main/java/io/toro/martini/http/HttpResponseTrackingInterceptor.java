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
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of an {@link HttpResponseInterceptor} that tracks the headers and content of an initial response
 * sent from an http server.
 * <p>
 * This functions for simple contents declared by contents whose length can be calculated from headers, This
 * implementation will attempt to consume simple contents into memory, so this is likely not suitable for large
 * streaming content.
 *
 */
final class HttpResponseTrackingInterceptor implements HttpResponseInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(HttpResponseTrackingInterceptor.class);
    static final String KEY_RESPONSE_RECEIVED = "Response Received";

    @Override
    public void process(HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
        // No request is passed, because the context was already wrapped on the request side when
        // tracking is active.
        TrackableHttpContext ctx = TrackableHttpContext.create(httpContext);
        ctx.withTracker(t -> track(response, ctx, t));
    }

    private void track(HttpResponse response, TrackableHttpContext info, Tracker tracker) {
        // Only scope ALL or RESPONSE records the response.
        if (!shouldContinue(info)) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (OutputStream responseSink = baos; PrintWriter writer = new PrintWriter(responseSink)) {
            writeResponseAttributes(response, writer);
        } catch (IOException e) {
            logger.warn("Failed to track at state '{}' due to exception", KEY_RESPONSE_RECEIVED, e);
        } finally {
            // The response header snapshot is always recorded, even if writing it failed partway.
            tracker.moveTo(KEY_RESPONSE_RECEIVED, baos.toByteArray());
        }

        // A response without a body, such as a 204 or the reply to a HEAD request, gets no body state.
        if (response.getEntity() == null) {
            return;
        }

        // The body state is named after the status code, e.g. a 404 response body lands in state
        // "404".
        String stateName = response.getStatusLine().getStatusCode() + "";
        StateTrackingHttpEntity entity = new StateTrackingHttpEntity(response.getEntity(), tracker, stateName);
        // The body is recorded only when the caller reads and closes the content or writes the
        // entity out.
        response.setEntity(entity);
    }

    private void writeResponseAttributes(HttpResponse response, PrintWriter writer) {
        // Duplicate header names are joined with ", " in arrival order.
        Map<String, String> headers = Stream.of(response.getAllHeaders())
                .collect(Collectors.toMap(Header::getName, Header::getValue, (first, second) -> first + ", " + second));
        StatusLine statusLine = response.getStatusLine();

        writer.println("<?xml version=\"1.0\"?>");
        writer.println("<response>");
        writer.printf("  <status-code>%s</status-code>%n", statusLine.getStatusCode());
        writer.printf("  <reason-phrase>%s</reason-phrase>%n", statusLine.getReasonPhrase());
        writer.printf("  <protocol-version>%s</protocol-version>%n", statusLine.getProtocolVersion());
        // Logged as whatever the response locale's toString produces.
        writer.printf("  <locale>%s</locale>%n", response.getLocale());
        writer.println("  <headers>");
        // Names and values are not escaped.
        headers.forEach((key, value) -> writer.printf("    <%s>%s</%s>%n", key, value, key));
        writer.println("  </headers>");
        writer.print("</response>");
    }

    private boolean shouldContinue(TrackableHttpContext info) {
        return info.scope() == TrackableHttpContext.Scope.ALL || info.scope() == TrackableHttpContext.Scope.RESPONSE;
    }
}
