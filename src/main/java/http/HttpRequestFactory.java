/*
 * Builds an HttpRequest from a URL and a map of query parameters.
 */
package http;

import java.util.Map;

public class HttpRequestFactory {

    public HttpRequest create(String url, Map params) {
        return new HttpRequest(url, params);
    }

}
