/*
 * Sends a single HTTPS GET with URL-encoded query parameters and any added headers, and reads the
 * whole body as UTF-8 text. A caller builds the request, optionally chains addHeader calls, then
 * calls execute, which returns the status code and body.
 */
package http;

import com.zenvira.library.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

// Performs an HTTPS GET request with the given query parameters and headers.
public class HttpRequest {

    /**
     * Raw maps: the query string code casts every key and value to String.
     */
    private final Map params;
    private final Map headers;
    private final String url;

    public HttpRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    /**
     * Keys are written as they are and only values are encoded, in the map's iteration order; a
     * null value yields "key=". For example, a map with a single entry q mapped to "a b" gives
     * "q=a+b", and an empty map gives "".
     */
    private String buildQueryString(Map data) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();

        Iterator iterator = data.entrySet().iterator();
        if (!iterator.hasNext())
            return "";

        Map.Entry item = (Map.Entry) iterator.next();
        builder.append((String) item.getKey());
        builder.append("=");
        builder.append(item.getValue() != null ? URLEncoder.encode((String) item.getValue(), "UTF-8") : "");

        while (iterator.hasNext()) {
            item = (Map.Entry) iterator.next();
            builder.append("&");
            builder.append((String) item.getKey());
            builder.append("=");
            builder.append(item.getValue() != null ? URLEncoder.encode((String) item.getValue(), "UTF-8") : "");
        }

        return builder.toString();
    }

    private String appendQuery(String url, Map params) throws UnsupportedEncodingException  {
        String queryString = buildQueryString(params);

        if (queryString.isEmpty())
            return url;

        // When the URL already has a query, the new pairs are joined with "&", and no extra "&" is
        // added if the URL already ends with one. For example, "path?x=1" plus "q=a" gives
        // "path?x=1&q=a".
        if(url.contains("?"))
            return url.endsWith("&") ? url + queryString : url + "&" + queryString;

        return url+"?"+queryString;
    }

    private String readStream(InputStream stream) throws IOException {
        final int bufferSize = 8192;
        final int eof = -1;

        Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        int count = 0;
        char[] buffer = new char[bufferSize];
        StringBuilder sbResponse = new StringBuilder();

        // Reads in chunks of up to 8192 chars until end of stream, appending only the count
        // actually read.
        while((count=reader.read(buffer))!=eof) {
            sbResponse.append(buffer, 0, count);
        }

        return sbResponse.toString();
    }

    public HttpResponse execute() throws IOException {
        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        int statusCode;
        String responseBody = null;

        try {
            String queryUrl = appendQuery(url, params);
            Log.i("HttpRequest", "GET Request URL: " + queryUrl);
            // The cast requires an https URL; another scheme makes the cast throw.
            connection = (HttpsURLConnection) (new URL(queryUrl)).openConnection();
            // Connecting and reading each time out after 10 seconds.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");

            Set set = headers.entrySet();
            Iterator iterator = set.iterator();
            while(iterator.hasNext()) {
                Map.Entry map = (Map.Entry)iterator.next();
                connection.addRequestProperty((String)map.getKey(), (String)map.getValue());
            }

            connection.connect();

            statusCode = connection.getResponseCode();
            // For error statuses, HttpURLConnection throws an IOException here, so those responses
            // reach the caller as an exception rather than as an HttpResponse.
            inputStream = connection.getInputStream();

            if (null != inputStream) {
               responseBody = readStream(inputStream);
            }
        } finally {
            // Runs on success and on failure, closing the stream and releasing the connection
            // before any exception propagates.
            if(null != inputStream) {
                inputStream.close();
            }

            if(null != connection) {
                connection.disconnect();
            }
        }

        return new HttpResponse(statusCode, responseBody);
    }

    /**
     * Returns this so calls can be chained; headers take effect only if added before execute.
     */
    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

}
