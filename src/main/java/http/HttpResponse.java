/*
 * Carries a status code and body pair with getters only; both fields are final and assigned once
 * in the constructor.
 */
package http;

/**
 * Immutable result of one request: the status code plus the body, which is null if no stream was
 * read.
 */
public class HttpResponse {

    private final String body;
    private final int statusCode;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
