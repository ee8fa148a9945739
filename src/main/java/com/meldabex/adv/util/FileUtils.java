/*
 * Offers whole-file read and write helpers and a way to open a data file. That data file ships as
 * an asset, but a copy may also live in the app's files directory. openDataStream first seeds the
 * files directory from the assets, for both the file and its companion "<name>.timestamp" file. It
 * then compares the two stored timestamps through getFileTimestamp and getAssetTimestamp and opens
 * the local copy unless it is older, otherwise the asset. Most failures are swallowed, so callers
 * get null, false or a timestamp of 0 instead of an exception.
 */
package com.meldabex.adv.util;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static byte readBytes(File file)[] {
        FileInputStream fis = null;
        FileChannel channel = null;
        byte[] bytes = null;
        try {
             fis = new FileInputStream(file);
             channel = fis.getChannel();
             // The array is sized from the channel's length, cast to int, and filled from position
             // 0.
             bytes = new byte[(int) channel.size()];
             channel.read(ByteBuffer.wrap(bytes));
        } catch (Exception e) {
        } finally {
            // The channel and the stream are closed separately, so a failure closing one does not
            // skip the other.
            if (null != channel) {
                try {
                    channel.close();
                } catch (IOException e) {

                }
            }
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        }
        return bytes;
    }

    public static boolean writeBytes(byte[] bytes, File file) {
        boolean result = false;
        // Null bytes return false without creating or truncating the file.
        if (bytes != null) {
            FileOutputStream out = null;
            try {
                // Opening a FileOutputStream this way replaces any existing contents.
                out = new FileOutputStream(file);
                out.write(bytes);
                // The result becomes true only after the whole write call succeeds.
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                    } catch (Exception e1) {
                    }
                    try {
                        out.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies the asset and its ".timestamp" file into the files dir if missing,
     * then opens the local copy when its timestamp is not older than the asset's,
     * otherwise the asset itself.
     */
    public static InputStream openDataStream(Context context,
                                             String prefix) {
        try {
            File assetFileStream = new File(context.getFilesDir(), prefix);
            // An existing local copy is kept as is; only a missing one is seeded from assets.
            if (!assetFileStream.exists()) {
                copyAssetToFile(context, prefix, assetFileStream);
            }
            {
                // The companion timestamp file is seeded the same way, so a freshly copied file
                // gets the asset's stamp.
                String prefixstamp = prefix + ".timestamp";
                File assetFileTimeStampStream = new File(context.getFilesDir(),
                        prefixstamp);
                if (!assetFileTimeStampStream.exists()) {
                    copyAssetToFile(context, prefixstamp,
                            assetFileTimeStampStream);
                }
            }
        } catch (Exception localException1) {
        }
        InputStream inputStream = null;
        // Example: local stamp 5 and asset stamp 3 open the local copy. A missing local stamp
        // reads as 0, so with an asset stamp of 3 the asset is used. If both stamps are 0, the
        // local copy is tried.
        if (getFileTimestamp(context, prefix) >= getAssetTimestamp(context,
                prefix)) {
            try {
                inputStream = context.openFileInput(prefix);
            } catch (Exception localException1) {
            }
        }
        // If the local copy could not be opened, the asset is the fallback; the result is null if
        // that also fails.
        if (inputStream == null) {
            try {
                inputStream = context.getAssets().open(prefix);
            } catch (Exception localException2) {
            }
        }
        return inputStream;
    }

    public static void copyAssetToFile(Context context, String assetName,
                                 File outputFile) throws IOException {
        InputStream inputStream = context.getAssets().open(assetName);
        // copyStreamToFile closes the asset stream, so nothing is left open here.
        copyStreamToFile(inputStream, outputFile);
    }

    public static void copyStreamToFile(InputStream inputStream,
                                  File outputFile) throws IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            {
                // The copy runs in 1 KB chunks until read returns -1, writing only the bytes
                // actually read.
                byte[] buffer = new byte[1024];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.flush();
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception localException) {
                }
            }
            // The caller's input stream is closed here too, so it cannot be reused after the copy.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception localException) {
                }
            }
        }
    }

    public static long getFileTimestamp(Context context, String fileName) {
        InputStream inputStream = null;
        try {
            // A missing local stamp file leaves the stream null, and the timestamp stays 0.
            inputStream = context
                    .openFileInput(fileName + ".timestamp");
        } catch (Exception localException) {
        }
        long timestamp = 0L;
        if (inputStream != null) {
            timestamp = readTimestamp(inputStream);
        }
        return timestamp;
    }

    public static long getAssetTimestamp(Context context, String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(
                    fileName + ".timestamp");
        } catch (Exception localException) {
        }
        long timestamp = 0L;
        if (inputStream != null) {
            timestamp = readTimestamp(inputStream);
        }
        return timestamp;
    }

    private static long readTimestamp(InputStream inputStream) {
        DataInputStream dataInputStream = null;
        long timestamp = 0L;
        try {
            dataInputStream = new DataInputStream(inputStream);
            // Only the first line is parsed, as a decimal long. An empty file makes readLine
            // return null, which parseLong rejects, so the error is logged and 0 is returned.
            timestamp = Long.parseLong(dataInputStream.readLine());

        } catch (Exception e) {
            Log.e("FileUtils", "", e);
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                // The underlying stream is closed as well, since it was handed over by the caller.
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("FileUtils", "", e);
            }
        }
        return timestamp;
    }

}
