package org.ixnerio.pmpandroid.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One root shell ("su") kept open for the whole app. The first command opens it (the device asks
 * the user to grant root then), later commands are written into the same shell. Commands block
 * until the shell has run them, so callers run them off the main thread.
 */
public class RootShell {

    private static final Logger logger = LoggerFactory.getLogger(RootShell.class);

    /**
     * Printed by the shell after each batch, followed by the batch's exit code.
     */
    private static final String EXIT_MARKER = "__PMP_ROOT_EXIT__";

    private static Process shell;
    private static Writer shellIn;
    private static BufferedReader shellOut;

    /**
     * A batch of commands for the root shell, with what to do when it has run.
     */
    public static class RootCommand {

        /**
         * Exit code of the batch: 0 when every command succeeded, else the code of the last
         * failing command, or of the shell itself when it ended (root refused). -1 until run.
         */
        public int exitCode = -1;

        private int failureToast = 0;
        private boolean reopenShell = false;
        private Callback callback;

        /**
         * Called once the batch has run, in the thread that ran it.
         */
        public interface Callback {
            void cbFunc(RootCommand state);
        }

        /**
         * @param stringId message shown in a toast when the batch fails; 0 shows nothing
         */
        public RootCommand setFailureToast(int stringId) {
            this.failureToast = stringId;
            return this;
        }

        /**
         * @param reopenShell true closes the shell that is open and runs the batch in a new one,
         *                    so root is asked for again
         */
        public RootCommand setReopenShell(boolean reopenShell) {
            this.reopenShell = reopenShell;
            return this;
        }

        public RootCommand setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Runs the commands in the root shell and waits for them, then calls the callback and,
         * if the batch failed, shows the failure toast.
         */
        public void run(Context context, List<String> commands) {
            exitCode = runInShell(commands, reopenShell);
            if (exitCode != 0) {
                logger.error("Root commands failed with exit code {}", exitCode);
            }
            if (callback != null) {
                callback.cbFunc(this);
            }
            if (exitCode != 0 && failureToast != 0) {
                final Context appContext = context.getApplicationContext();
                final int message = failureToast;
                // Toasts need the main thread; the commands may have run in any thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Writes the batch into the open shell (opening one when none is) and reads its output up to
     * the exit marker. One batch at a time.
     */
    private static synchronized int runInShell(List<String> commands, boolean reopen) {
        if (reopen) {
            closeShell();
        }
        try {
            if (shell == null) {
                ProcessBuilder builder = new ProcessBuilder("su");
                builder.redirectErrorStream(true);
                shell = builder.start();
                shellIn = new OutputStreamWriter(shell.getOutputStream(), "UTF-8");
                shellOut = new BufferedReader(new InputStreamReader(shell.getInputStream(), "UTF-8"));
            }
            StringBuilder script = new StringBuilder("__pmp_rc=0\n");
            for (String command : commands) {
                script.append("{\n").append(command).append("\n} || __pmp_rc=$?\n");
            }
            script.append("echo \"").append(EXIT_MARKER).append("$__pmp_rc\"\n");
            shellIn.write(script.toString());
            shellIn.flush();

            String line;
            while ((line = shellOut.readLine()) != null) {
                int marker = line.indexOf(EXIT_MARKER);
                if (marker >= 0) {
                    if (marker > 0) {
                        logger.debug("root: {}", line.substring(0, marker));
                    }
                    return Integer.parseInt(line.substring(marker + EXIT_MARKER.length()).trim());
                }
                logger.debug("root: {}", line);
            }
            // The shell ended before the batch did: su refused root or the shell died.
            int code = shell.waitFor();
            logger.error("Root shell ended with exit code {}", code);
            closeShell();
            return code != 0 ? code : -1;
        } catch (IOException | InterruptedException | NumberFormatException e) {
            logger.error("Root shell failed", e);
            closeShell();
            return -1;
        }
    }

    private static void closeShell() {
        if (shell != null) {
            shell.destroy();
            shell = null;
            shellIn = null;
            shellOut = null;
        }
    }
}
