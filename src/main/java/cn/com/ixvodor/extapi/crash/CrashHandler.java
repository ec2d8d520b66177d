/*
 * Hooks uncaught exceptions for the whole process through one eagerly created instance. init
 * stores a context, installs this handler and remembers whichever handler was installed before. On
 * a crash the handler logs the stack trace, appends it with a timestamp to crash.log in the app's
 * files directory when a context is known, and then passes the exception to the remembered
 * handler.
 */
package cn.com.ixvodor.extapi.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：记录日志并写入 files/crash.log，然后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // This check stops a second init from saving this handler as its own predecessor, which
        // would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String trace = Log.getStackTraceString(ex);
        Log.e(TAG, "线程 " + thread.getName() + " 异常：\n" + trace);
        if (context != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // The true flag opens the file in append mode, so earlier crashes stay in it; a write
            // failure is only logged, so the chain below still runs.
            try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "crash.log"), true)) {
                writer.write(time + " " + thread.getName() + "\n" + trace + "\n");
            } catch (IOException e) {
                Log.e(TAG, "写入崩溃日志失败", e);
            }
        }
        // Passing the exception to the earlier handler keeps that handler's behaviour; when none
        // was saved, the method simply returns.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
