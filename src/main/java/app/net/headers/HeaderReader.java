/*
 * Parses HTTP/1.x header lines from a buffered source into OkHttp Headers, stopping at the first
 * empty line. Every readLine call draws down one shared length budget, so all lines read through
 * one instance share that cap.
 */
package app.net.headers;

import java.io.IOException;

import okhttp3.Headers;
import okio.BufferedSource;

/**
 * HTTP 1.x headers parser.
 * */
public final class HeaderReader {
    public static final Companion Companion = new Companion();
    private long remaining;
    private final BufferedSource source;

    public HeaderReader(BufferedSource source) {
        this.source = source;
        // Maximum total length of header lines that may be read
        this.remaining = 262144;
    }

    public final Headers readHeaders() throws IOException {
        Headers.Builder builder = new Headers.Builder();

        while(true) {
            String line = this.readLine();
            if (line.length() == 0) {
                return builder.build();
            }

            builder.addLenient$okhttp(line);
        }
    }

    public final String readLine() throws IOException {
        // Throws if no line ending appears within the remaining budget, so an overlong header
        // block fails rather than being buffered without bound.
        String line = this.source.readUtf8LineStrict(this.remaining);
        this.remaining -= line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
