/*
 * An immutable pair of a response body and the time it was received, in seconds. The body is kept
 * as Object, so the reader casts it to the type it expects.
 */
package net;

/**
 * Body of one HTTP answer with the server time it was received at (seconds, from the Date
 * header or the local clock).
 */
public final class HttpResponse {
    public final long timestamp;
    public final Object body;

    public HttpResponse(long timestamp, Object body) {
        this.timestamp = timestamp;
        this.body = body;
    }
}
