/*
 * Handles uncaught exceptions by building a plain-text report with the throwable, its direct
 * cause, device details and firmware details. The report is written as a time-stamped log file
 * under FileConfig.CRASH_LOG_DIR_PATH, and the crash is then passed to the handler that was the
 * default when this object was built. Because that handler is captured in the constructor, the
 * object has to be built before it is set as the default; otherwise it would pass crashes to
 * itself.
 */
package com.seldetor.trace;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.utils.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context = null;
    /**
     * Captured at construction. If it is null, the crash is only written to the file and nothing
     * else handles it.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * SimpleDateFormat is not thread-safe; this instance is used only inside uncaughtException.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public CrashHandler(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] stack = e.getStackTrace();
        StringBuffer stackTrace = new StringBuffer(e.toString());
        final String lineSeparator = "\r\n";
        stackTrace.append(lineSeparator + lineSeparator);

        stackTrace.append("--------- Stack trace ---------\n\n");
        for (int i = 0; i < stack.length; i++) {
            stackTrace.append("    ");
            stackTrace.append(stack[i].toString());
            stackTrace.append(lineSeparator);
        }
        // Append the cause's stack trace, if any
        Throwable cause = e.getCause();
        if (cause != null) {
            stackTrace.append("-------------------------------\n\n");
            stackTrace.append("--------- Cause ---------\n\n");
            stackTrace.append(cause.toString());
            stackTrace.append(lineSeparator + lineSeparator);
            stack = cause.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                stackTrace.append("    ");
                stackTrace.append(stack[i].toString());
                stackTrace.append(lineSeparator);
            }
        }
        stackTrace.append("-------------------------------\n\n");
        stackTrace.append("--------- Device ---------\n\n");
        stackTrace.append("Brand: ");
        stackTrace.append(Build.BRAND);
        stackTrace.append(lineSeparator);
        stackTrace.append("Device: ");
        stackTrace.append(Build.DEVICE);
        stackTrace.append(lineSeparator);
        stackTrace.append("Model: ");
        stackTrace.append(Build.MODEL);
        stackTrace.append(lineSeparator);
        stackTrace.append("Metric: ");

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Only the four listed densities get a label. Any other densityDpi, for example 480,
        // leaves the Metric line blank.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                stackTrace.append("LDPI ");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                stackTrace.append("MDPI ");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                stackTrace.append("HDPI ");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                stackTrace.append("XHDPI ");
                break;
            default:
                break;
        }

        stackTrace.append(lineSeparator);
        stackTrace.append("Id: ");
        stackTrace.append(Build.ID);
        stackTrace.append(lineSeparator);
        stackTrace.append("Product: ");
        stackTrace.append(Build.PRODUCT);
        stackTrace.append(lineSeparator);
        stackTrace.append("-------------------------------\n\n");
        stackTrace.append("--------- Firmware ---------\n\n");
        stackTrace.append("SDK: ");
        stackTrace.append(Build.VERSION.SDK);
        stackTrace.append(lineSeparator);
        stackTrace.append("Release: ");
        stackTrace.append(Build.VERSION.RELEASE);
        stackTrace.append(lineSeparator);
        stackTrace.append("Incremental: ");
        stackTrace.append(Build.VERSION.INCREMENTAL);
        stackTrace.append(lineSeparator);
        stackTrace.append("-------------------------------\n\n");

        long time = System.currentTimeMillis();
        // The name joins a date stamp to the second with the time in milliseconds, as
        // trace_crash_<yyyy-MM-dd-HH-mm-ss>_<millis>.log, so two crashes in the same second still
        // get different names.
        String fileName = "trace_crash_" + dateFormat.format(new Date()) + "_" + time + ".log";

        String logDirPath = FileConfig.CRASH_LOG_DIR_PATH;
        // If the path is null or empty, nothing is written, but the crash is still passed on
        // below.
        if (!TextUtils.isEmpty(logDirPath)) {
            File logDir = new File(logDirPath);
            // FileUtils.deleteContents runs on the directory before the new report is written into
            // it. A write failure is only printed, so the crash still reaches the default handler.
            FileUtils.deleteContents(logDir);
            File file = new File(logDir, fileName);
            try {
                FileUtils.stringToFile(file.getAbsolutePath(), stackTrace.toString());
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
        // If no earlier handler was captured, this method returns after writing the file and the
        // crash gets no further handling here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
