/*
 * Installs a process-wide handler for uncaught exceptions when the app starts. On a crash it posts
 * the stack trace, together with device and package details, as a URL-encoded form. The crashing
 * thread waits while the post runs on a separate thread. It then passes the exception to the
 * handler that was installed before, so default crash handling still follows.
 */
package stil.annn8.wago.bug;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用于程序crash后的bug收集
 */
public class BugfulApp extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // The handler is constructed before setDefaultUncaughtExceptionHandler runs, so its
    // constructor captures the previous handler rather than this one.
    Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(
        getApplicationContext()));
  }

  /**
   * Shared through the outer application; assigned in the handler's constructor and called after
   * each report.
   */
  private Thread.UncaughtExceptionHandler mDefaultUEH;

  public class MyUncaughtExceptionHandler implements
      Thread.UncaughtExceptionHandler {

    private PackageInfo mPackInfo = null;

    public MyUncaughtExceptionHandler(Context ctx) {
      try {
        // Flags 0 requests basic package info; on failure mPackInfo stays null, and sendBug falls
        // back to placeholder values.
        mPackInfo = ctx.getPackageManager().getPackageInfo(
            ctx.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
      try {
        // Prints the stack trace into a string so it can be sent as a form field.
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        final String bugStr = result.toString();
        printWriter.close();
        // The platform refuses network calls on the main thread, so the report goes out from a
        // thread of its own, and a failure there comes back through get().
        FutureTask<Void> report = new FutureTask<Void>(new Runnable() {
          @Override
          public void run() {
            sendBug(bugStr);
          }
        }, null);
        new Thread(report).start();
        // Blocks until sendBug returns. An exception thrown inside run comes back as
        // ExecutionException and is caught below, as is an interrupt.
        report.get();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Reached whether or not the report succeeded, so normal crash handling always goes ahead.
      mDefaultUEH.uncaughtException(thread, ex);
    }

    /**
     * Runs on the report thread while the crashing thread waits. Package fields fall back to
     * "unknown" when the lookup in the constructor failed.
     */
    private final void sendBug(String bugStr) {
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      // Field names are single letters; the values come from Build, the package info and the stack
      // trace.
      nvps.add(new BasicNameValuePair("d", Build.DEVICE));
      nvps
          .add(new BasicNameValuePair("n", mPackInfo != null ? mPackInfo.packageName
              : "unknown"));
      nvps.add(new BasicNameValuePair("m", Build.MODEL));
      nvps.add(new BasicNameValuePair("s", Build.VERSION.SDK));
      nvps.add(new BasicNameValuePair("v", mPackInfo != null ? mPackInfo.versionName
          : "unknown"));
      nvps.add(new BasicNameValuePair("b", bugStr));
      // Only IOException is caught here; runtime exceptions reach the FutureTask and come back to
      // the crashing thread through get().
      try {
        HttpPost httpPost = new HttpPost("http://bugreport.example/bug");
        // The form is encoded as UTF-8, so non-ASCII characters in the trace are sent intact.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.execute(httpPost);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }
}
