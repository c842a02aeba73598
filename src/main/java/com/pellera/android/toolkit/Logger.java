/*
 * Writes log messages to Logcat and, while the device debugging preference is on, appends them to
 * a text file in the public Documents directory from a background AsyncTask.
 * actualizeMediaStorage, under the same preference, asks the media scanner to index that file so
 * it becomes visible outside the app; both paths build the location from FILE.
 */
package com.pellera.android.toolkit;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.pellera.android.app.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public final class Logger {

    /**
     * Name of the log file; the writer and the scan task both place it directly under the public
     * Documents directory.
     */
    public static final String FILE = "pellera_log.txt";
    public static final Logger INSTANCE = new Logger();

    private Logger() {}

    /**
     * Background task that hands the log file path to the media scanner; it takes its Context from
     * the constructor because execute() is called with no arguments, leaving contexts empty.
     */
    public static final class UpdateMediaStorageTask extends AsyncTask<Context, Void, Void> {
        private final Context context;

        public UpdateMediaStorageTask(Context context) {
            this.context = context;
        }

        public final Context getContext() {
            return context;
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                String string = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    .toString() + "/") + FILE;
                File text = new File(string);
                // No MIME types and no completion callback are passed, so the scan is
                // fire-and-forget.
                MediaScannerConnection.scanFile(context, new String[]{text.getPath()}, null, null);
            } catch (Exception e) {
                Logger.INSTANCE.logEvent(context, "Exception occurred in Logger: logEvent! e =" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
    }

    public void actualizeMediaStorage(Context context) {
        try {
            // Scanning is skipped unless device debugging is enabled, the same condition under
            // which logEvent writes the file.
            if (new Preferences(context).getFeatureDeviceDebuggingEnabled()) {
                new UpdateMediaStorageTask(context).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeLogToFile(final String text) {
        try {
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... p0) {
                    try {
                        File file =
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
                        // Creates the Documents directory and any missing parents before the first
                        // write.
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        File file2 = new File(file, FILE);
                        // Opened in append mode, so each event is added after the existing log
                        // contents instead of replacing them.
                        FileOutputStream fileOutputStream = new FileOutputStream(file2, true);
                        try {
                            OutputStreamWriter outWriter = new OutputStreamWriter(fileOutputStream);
                            outWriter.write(text);
                            // Closing the writer flushes its buffered text; the finally block
                            // still closes the stream if write throws.
                            outWriter.close();
                        } finally {
                            fileOutputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(text);
        } catch (Exception e) {
        }
    }

    /**
     * Event will be logged to Logcat, and with device debugging on also to the log file.
     */
    public static void logEvent(Context context, String text) {
        //LogCat output
        Log.i(Tools.INSTANCE.getLOG_TAG(), text);
        if (new Preferences(context).getFeatureDeviceDebuggingEnabled()) {
            // The trailing newline keeps each event on its own line in the file.
            INSTANCE.writeLogToFile(text + "\n");
        }
    }

}
