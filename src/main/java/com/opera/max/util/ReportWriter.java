/*
 * Writes a semicolon-separated text report through a PrintWriter. Each section starts with a
 * "#name=" header line listing its columns, followed by rows written either from strings by
 * writeRow or from typed traffic values by writeRecord. The public column arrays supply header
 * lists to callers. Calls can be chained because the write methods return this. finish must come
 * last: it closes the stream and is the only place a write failure surfaces, because PrintWriter
 * records I/O errors instead of throwing them.
 */
package com.opera.max.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class ReportWriter {
    private final PrintWriter out;

    public static final String[] deviceInfoColumns = {
        "UID",
        "DATE",
        "DEVICE",
        "",
        "INSTALL_REFERRER",
        "PLATFORM",
        "ADVERTISING_ID",
        "CLIENT_VERSION",
        "SYS_VERSION",
    };

    public static final String[] trafficColumns = {
        "APPLICATION",
        "MODE(PROXY/DIRECT)",
        "NETWORK(RADIO/WiFi)",
        "RECEIVED_FOREGROUND",
        "RECEIVED_BACKGROUND",
        "ORIGINAL_FOREGROUND",
        "ORIGINAL_BACKGROUND",
        "SENT_FOREGROUND",
        "SENT_BACKGROUND",
        "SAVINGS_ENABLED"
    };

    public static final String[] appColumns = {
        "APPLICATION",
    };

    public static final String[] installColumns = {
        "TIME",
        "INSTALL",
        "APPLICATION",
        "NETWORK_TYPE",
        "INSTALLER",
        "VERSION",
    };

    public static final String[] foregroundColumns = {
        "APPLICATION",
        "TIME_FOREGROUND",
        "ESTIMATED_TIME_FOREGROUND",
    };

    public static final String[] eventColumns = {
        "APPLICATION",
        "TIME",
        "EVENT",
    };

    public ReportWriter(Writer out) {
        this.out = new PrintWriter(out);
    }

    public ReportWriter writeSection(String name, String... columns) {
        // The flag starts false, so the first value gets no leading separator and every later
        // value is preceded by ';'. For example, columns "A" and "B" produce "#name=A;B".
        boolean first = false;
        out.append('#').append(name).append('=');
        for (String column : columns) {
            if (first) {
                out.append(';');
            } else {
                first = true;
            }
            writeEscaped(column);
        }
        out.append('\n');
        return this;
    }

    public ReportWriter writeRow(String... fields) {
        boolean first = false;

        for (String field : fields) {
            if (first) {
                out.append(';');
            } else {
                first = true;
            }
            writeEscaped(field);
        }

        out.append('\n');

        return this;
    }

    /**
     * close flushes before closing, and checkError afterwards reports whether any earlier write,
     * the flush or the close failed.
     */
    public void finish() throws IOException {
        out.close();
        if (out.checkError()) {
            throw new IOException("Failed to write a report.");
        }
    }

    /**
     * Unlike finish, this ignores the error state, so a failed report ends without an exception.
     */
    public void close() {
        out.close();
    }

    private void writeEscaped(String field) {
        // A null column or field writes nothing, which leaves an empty value between its
        // separators.
        if (field == null)
            return;

        for (int i = 0; i < field.length(); ++i) {
            char c = field.charAt(i);
            switch (c) {
            case ';':
                out.append("");
                break;
            case '\n':
                out.append("");
                break;
            // '%' is written as "%25"; any character without a case of its own is copied
            // unchanged.
            case '%':
                out.append("%25");
                break;
            default:
                out.append(c);
                break;
            }
        }
    }

    /**
     * The row follows the order of trafficColumns, ten values in all, with each boolean printed as
     * 1 or 0.
     */
    public ReportWriter writeRecord(String name, boolean proxyMode, boolean onWiFi,
            long receivedForeground, long receivedBackground,
            long originalForeground, long originalBackground,
            long sentForeground, long sentBackground,
            boolean boostOn
            ) {
        out.append(name); out.append(';');

        out.print(proxyMode ? 1 : 0); out.append(';');
        out.print(onWiFi ? 1 : 0); out.append(';');

        out.print(receivedForeground); out.append(';');
        out.print(receivedBackground); out.append(';');

        // In proxy mode both original-byte values are left empty, but their separators are still
        // written so the row keeps ten columns. For example, a proxy row reads
        // "app;1;0;5;6;;;7;8;1".
        if (!proxyMode) {
            out.print(originalForeground);
        }
        out.append(';');
        if (!proxyMode) {
            out.print(originalBackground);
        }
        out.append(';');

        out.print(sentForeground); out.append(';');
        out.print(sentBackground); out.append(';');
        out.print(boostOn ? 1 : 0); out.append('\n');
        return this;
    }
}
