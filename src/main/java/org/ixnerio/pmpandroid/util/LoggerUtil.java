/*
 * Configures log4j once per process to write every log level to a size-limited file in the app's
 * private files directory, flushing after each entry. A static flag turns repeat calls into
 * no-ops.
 */
package org.ixnerio.pmpandroid.util;

import android.content.Context;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class LoggerUtil {

    private static final String LOG_FILE = "pmp_logs.txt";
    private static boolean hasSetUpLog4J = false;

    private LoggerUtil() {

    }

    public static void setUpLog4J(Context appContext) {
        if (!hasSetUpLog4J) {
            // getFilesDir is the app's internal storage, so writing the log there needs no storage
            // permission.
            File logFile = new File(appContext.getFilesDir(), LOG_FILE);
            Log.i("PMP LoggerUtil", "storing logs at " + logFile.getPath());
            final LogConfigurator logConfigurator = new LogConfigurator();
            logConfigurator.setFileName(logFile.getPath());
            logConfigurator.setRootLevel(Level.ALL);
            logConfigurator.setUseFileAppender(true);
            // 1024 * 1024 = 1048576 bytes per log file before it rolls over; 5 rolled-over files
            // are kept.
            logConfigurator.setMaxFileSize(1024 * 1024);
            logConfigurator.setMaxBackupSize(5);
            logConfigurator.setImmediateFlush(true);
            logConfigurator.configure();
            // Set only after configure returns, so if any step above throws, a later call tries
            // the whole setup again.
            hasSetUpLog4J = true;
        }
    }

}
