/*
 * Static stream, file and connection helpers. The copy and read helpers close only the streams
 * they open themselves, in finally blocks, with closeQuietly discarding close errors; streams
 * passed in by the caller stay open. readString opens a stream through a StreamSource and decodes
 * it whole with readAll.
 */
package com.opera.max.util;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLConnection;

public class IoUtils {
    /**
     * Any exception from close is discarded, and null is accepted.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static void closeQuietly(ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Reads in 16K-character chunks until read returns a negative count; the reader is left open.
     */
    public static String readAll(Reader reader) throws IOException {
        char[] buffer = new char[16 * 1024];
        StringBuilder sb = new StringBuilder();
        for (; ; ) {
            int read = reader.read(buffer, 0, buffer.length);
            if (read < 0) {
                break;
            }
            sb.append(buffer, 0, read);
        }
        return sb.toString();
    }

    /**
     * Supplies the stream for readString, which closes it afterwards.
     */
    public interface StreamSource {
        InputStream open();
    }

    public static String readString(StreamSource source, String encoding) throws IOException {
        String result = null;
        InputStream inputStream = null;
        InputStreamReader reader = null;

        try {
            inputStream = source.open();
            // An unsupported encoding throws here, and the finally block still closes the opened
            // stream.
            reader = new InputStreamReader(inputStream, encoding);
            result = readAll(reader);
        } finally {
            // The reader is closed before the stream it wraps; if the reader was never created,
            // the second call still closes the stream.
            closeQuietly(reader);
            closeQuietly(inputStream);
        }

        return result;
    }

    public static String readString(StreamSource source) throws IOException {
        return readString(source, "UTF-8");
    }

    /**
     * Recursively delete {@code dir} together with everything in it.
     */
    public static boolean deleteRecursively(File dir) {
        // Returns false when dir is null, does not exist or is a plain file; the result is that of
        // the final dir.delete(), which fails if any child could not be removed.
        boolean res = false;

        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
            res = dir.delete();
        }

        return res;
    }

    /**
     * (Re)create empty directory with given path, recursively deleting
     * content of the directory if it already exists.
     */
    public static boolean recreateDirectory(File dir) {
        // Returns true only if mkdirs succeeds. An existing plain file at that path makes
        // deleteRecursively return false, so nothing is created.
        boolean res = false;

        if (dir != null) {
            res = true;

            if (dir.exists()) {
                res = IoUtils.deleteRecursively(dir);
            }

            if (res) {
                res = dir.mkdirs();
            }
        }

        return res;
    }

    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Copies in 8K chunks until the end of the stream; neither stream is flushed or closed.
        while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
        }
    }

    /**
     * The caller keeps ownership of inputStream; only the file stream opened here is closed.
     */
    public static void copyToFile(InputStream inputStream, File target) throws IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(target);
            IoUtils.copy(inputStream, outputStream);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    /**
     * The caller keeps ownership of outputStream; only the file stream opened here is closed.
     */
    public static void copyFileToStream(File source, OutputStream outputStream)
            throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(source);
            IoUtils.copy(inputStream, outputStream);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    public static void disableConnectionReuse(URLConnection connection) {
        // Only on API levels below Jelly Bean MR2 is the request asked to close its connection
        // afterwards. A failure to set the header, for example on an already connected
        // URLConnection, is logged, not thrown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                connection.setRequestProperty("Connection", "close");
            } catch (Exception e) {
                Logger.error("IOUtils", "Failed to set Connection: close");
            }
        }
    }

}
