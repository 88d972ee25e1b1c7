/*
 * Measures the time between request and response interception and records it, in whole
 * milliseconds, on the context's tracker. The request side stores a nanoTime start in the shared
 * HttpContext. The response side reads it back and writes the elapsed value under "Duration(ms)",
 * but only when a tracker is attached.
 */
package io.toro.martini.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * An implementation of a {@code HttpRequestInterceptor} and {@code HttpResponseInterceptor} that records the durations
 * in milliseconds of requests and writes them to the tracker.
 *
 */
final class DurationTrackingInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {
    private static final String KEY_DURATION = "Duration(ms)";
    private static final String KEY_REQUEST_START = DurationTrackingInterceptor.class.getName() + ".START_NANOS";

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        long start = System.nanoTime();
        context.setAttribute(KEY_REQUEST_START, start);
    }

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        long now = System.nanoTime();
        Object startAttribute = context.getAttribute(KEY_REQUEST_START);
        // No stored start means the request side never ran on this context, so nothing is
        // recorded.
        if (startAttribute == null) {
            return;
        }

        long start = (long) startAttribute;
        // The conversion truncates, so 1,999,999 ns gives 1 ms.
        long elapsed = TimeUnit.MILLISECONDS.convert(now - start, TimeUnit.NANOSECONDS);
        TrackableHttpContext ctx = TrackableHttpContext.create(context);
        ctx.withTracker(t -> t.put(KEY_DURATION, elapsed + ""));
    }
}
