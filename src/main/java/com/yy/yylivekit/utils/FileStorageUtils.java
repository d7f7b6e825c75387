package com.yy.yylivekit.utils;

import android.content.Context;

import com.yy.yylivekit.log.YLKLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small text caches kept as files in the app's private storage.
 */
public class FileStorageUtils {

    private static final String TAG = "FileStorageUtils";

    /** The cached text, or null when there is none. */
    public static String getCache(Context context, String name) {
        // A missing file throws FileNotFoundException, an IOException, so having no cache returns
        // null just as a read failure does.
        try (FileInputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // An empty file yields an empty string, not null.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** mode is Context.openFileOutput's: 0 replaces the file. */
    public static void setCache(String content, Context context, String name, int mode) {
        try (FileOutputStream out = context.openFileOutput(name, mode)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write failures are only logged, never thrown to the caller.
            YLKLog.e(TAG, "setCache " + name + " failed: " + e);
        }
    }
}
