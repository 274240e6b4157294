package app.net.headers;

import io.SourceBuffer;

import http.HeaderMap;

/**
 * HTTP 1.x headers parser.
 * */
public final class HeaderReader {
    public static final Companion Companion = new Companion();
    private long remaining;
    private final SourceBuffer source;

    public HeaderReader(SourceBuffer source) {
        this.source = source;
        // Maximum total length of header lines that may be read
        this.remaining = 262144;
    }

    public final HeaderMap readHeaders() {
        HeaderMap.HeaderMapBuilder builder = new HeaderMap.HeaderMapBuilder();

        // Reads until the first empty line, which ends the HTTP header block.
        while(true) {
            String line = this.readLine();
            if (line.length() == 0) {
                return builder.build();
            }

            builder.addLine(line);
        }
    }

    public final String readLine() {
        // Each line is limited by the remaining budget, which shrinks by every line's length
        // across the whole header block.
        String line = this.source.readLine(this.remaining);
        this.remaining -= line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
