package io.toro.martini.http;

import com.google.common.base.Preconditions;

import io.toro.martini.tracker.NoopTrackerFactory;
import io.toro.martini.tracker.Tracker;
import io.toro.martini.tracker.TrackerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * A {@code CloseableHttpClient} that decorates another {@code CloseableHttpClient} and saves the request and response
 * messages on each request using a provided {@link io.toro.martini.tracker.TrackerFactory}.
 *
 */
public final class TrackableHttpClient extends CloseableHttpClient {
    private final CloseableHttpClient delegate;
    private final TrackerFactory trackerFactory;

    private TrackableHttpClient(CloseableHttpClient delegate, TrackerFactory trackerFactory) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate http client");
        // A null factory falls back to a no-op one instead of failing; the delegate must not be
        // null.
        this.trackerFactory = (trackerFactory != null) ? trackerFactory : NoopTrackerFactory.INSTANCE;
    }

    /**
     * Convenience method that creates a default client that wraps a {@code CloseableHttpClient} created by a default builder
     * and {@code trackerFactory}.
     *
     * @param trackerFactory Factory to save the tracking info with.
     * @return Appropriate http client instance.
     */
    public static CloseableHttpClient create(TrackerFactory trackerFactory) {
        return builder(trackerFactory).build();
    }

    /**
     * Convenience method that returns an {@code HttpClientBuilder} that can be used to create an trackable http client.
     *
     * @param trackerFactory Factory to save the tracking info with.
     * @return Builder for trackable http clients.
     */
    public static HttpClientBuilder builder(TrackerFactory trackerFactory) {
        return builder(trackerFactory, client -> client);
    }

    /**
     * Convenience method that returns an {@code HttpClientBuilder} that can be used to create a trackable http client.
     *
     * @param trackerFactory Factory to save the tracking info with.
     * @param postBuildOperator Operator to apply after a new {@code CloseableHttpClient} is created by the builder.
     * @return Builder for trackable http clients.
     */
    public static HttpClientBuilder builder(TrackerFactory trackerFactory,
                                            UnaryOperator<CloseableHttpClient> postBuildOperator) {
        // One shared instance so the request and response hooks use the same start-time key.
        DurationTrackingInterceptor interceptor = new DurationTrackingInterceptor();
        // addInterceptorFirst prepends, so the request tracker runs before the duration start;
        // addInterceptorLast appends, so duration is measured after the response tracker.
        return new Builder(trackerFactory, postBuildOperator)
                .addInterceptorFirst((HttpRequestInterceptor) interceptor)
                .addInterceptorFirst(new HttpRequestTrackingInterceptor())
                .addInterceptorLast(new HttpResponseTrackingInterceptor())
                .addInterceptorLast((HttpResponseInterceptor) interceptor);
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        TrackableHttpContext ctx = TrackableHttpContext.create(context, request);
        // Untracked calls pass the caller's original context straight through, without the
        // wrapper.
        if (ctx.scope() == TrackableHttpContext.Scope.NONE) {
            return delegate.execute(target, request, context);
        }

        // internalId() generates a fresh time-based id when none is set, so the tracker gets a new
        // id for each call.
        Tracker tracker = trackerFactory.create(ctx.internalId(), ctx);
        ctx.useTracker(tracker);
        // The wrapper context is sent on, so the interceptors find the tracker through it.
        try {
            return delegate.execute(target, request, ctx);
        } catch (IOException e) {
            tracker.moveTo(ctx.errorState(), e.toString().getBytes(StandardCharsets.UTF_8));
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    /**
     * Custom builder to create decorating http clients.
     *
     */
    static class Builder extends HttpClientBuilder {
        private final TrackerFactory trackerFactory;
        private final UnaryOperator<CloseableHttpClient> postBuild;

        Builder(TrackerFactory trackerFactory) {
            this(trackerFactory, client -> client);
        }

        Builder(TrackerFactory trackerFactory, UnaryOperator<CloseableHttpClient> postBuildOperator) {
            // Unlike the client constructor, a null factory is rejected here.
            this.trackerFactory = Preconditions.checkNotNull(trackerFactory, "null trackerFactory");
            this.postBuild = Preconditions.checkNotNull(postBuildOperator, "null postBuildOperator");
        }

        @Override
        public CloseableHttpClient build() {
            // Every client built this way is wrapped; the operator may decorate or replace it.
            TrackableHttpClient client = new TrackableHttpClient(super.build(), trackerFactory);
            return postBuild.apply(client);
        }
    }
}
