package org.ixnerio.pmpandroid.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands PMP's log to other apps (the feedback e-mail).
 */
public class LogFileUtil {

    private static final Logger logger = LoggerFactory.getLogger(LogFileUtil.class);
    private static final String LOG_FILE = "pmp_logs.txt";

    private LogFileUtil() {
    }

    /**
     * Copies the log LoggerUtil writes in the app's private files to external storage, where an
     * e-mail app can read it. The returned file does not exist when the copy failed (no log yet,
     * or no storage permission).
     */
    public static File extractLogToFileAndWeb(Context context) {
        File source = new File(context.getFilesDir(), LOG_FILE);
        File target = new File(Environment.getExternalStorageDirectory(), LOG_FILE);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            logger.error("Could not copy the log file to {}", target, e);
            target.delete();
        }
        return target;
    }
}
