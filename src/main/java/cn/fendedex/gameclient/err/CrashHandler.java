/*
 * Catches uncaught exceptions from any thread, writes a text report with package, device and stack
 * details into the crash directory, then hands the exception to the handler installed before it.
 * sendCachedReports, on a background thread, uploads the newest saved report from the Java and
 * native crash directories and deletes them all, while reportUnexpectedExit posts a fixed message.
 * Both upload paths go through uploadLog, which gzips a form body and posts it to the API host's
 * ClientLog endpoint. The helpers are package-private so the sender jobs can call them.
 */
package cn.fendedex.gameclient.err;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.net.HttpClientHolder;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.GzipUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    Context context;
    Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Keeps the previously installed default handler before replacing it, so uncaughtException can
     * chain to it after saving the report.
     */
    public CrashHandler(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private String buildStackTrace(Throwable raw) {
        StringBuilder sb = new StringBuilder();
        sb.append("==== Stack Trace ====\n");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        raw.printStackTrace(pw);
        sb.append(sw.toString()).append('\n');

        // The StringWriter is reused, so the Root Cause section holds the first trace text
        // followed by the cause's trace.
        Throwable cause = raw.getCause();
        if (cause != null) {
            cause.printStackTrace(pw);
            sb.append("==== Root Cause ====\n");
            sb.append(sw.toString()).append('\n');
        }

        pw.close();

        return sb.toString();
    }

    /**
     * Builds a query string from app version, uuid and channel, then posts the message as a
     * gzipped form body; any exception is printed and swallowed, so callers never see a failure.
     */
    void uploadLog(String msg) {
        StringBuilder url = new StringBuilder();
        url.append(FendeDexClientApplication.getInstance().getApiHost()).append("/ClientLog");
        url.append("?platform=android");
        url.append("&version=").append(AppUtil.getAppVersionName(context));
        url.append("&uuid=").append(AppUtil.getUuid(context));
        url.append("&ch=").append(AppUtil.getChannelId(context));

        HttpPost request = new HttpPost(url.toString());

        try {
            // The message is form-encoded as UTF-8 first, then passed through AppUtil.urlEncode
            // before the msg= key is prepended.
            msg = URLEncoder.encode(msg, "utf-8");
            msg = "msg=" + AppUtil.urlEncode(msg);

            byte[] gzippedContent = GzipUtil.gzip(msg);

            ByteArrayEntity entity = new ByteArrayEntity(gzippedContent);
            entity.setContentType("application/x-www-form-urlencoded");
            request.setEntity(entity);

            HttpResponse resp = HttpClientHolder.getClient().execute(request);
            resp.getStatusLine().getStatusCode();
            // The reply is not read, so it is released here to free its pooled connection.
            if (resp.getEntity() != null)
                resp.getEntity().consumeContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-empty array, since files[0] is read; the sort reorders the caller's array in
     * place.
     */
    void uploadLatest(File[] files) {
        // choose latest report
        Arrays.sort(files, new FileNameDescComparator(this));

        String msg = readFile(files[0]);
        uploadLog(msg);
    }

    File[] listReports(File dir) {
        // File.listFiles returns null when the directory is missing or cannot be read, which
        // CachedReportSender checks for.
        return dir.listFiles(new StacktraceFilter(this));
    }

    /**
     * Reads with the platform default charset and rejoins lines with '\n'; on a read error it
     * returns whatever was read so far, possibly an empty string.
     */
    private String readFile(File f) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f)));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return sb.toString();
    }

    void deleteFiles(File[] files) {
        for (File f : files) {
            f.delete();
        }
    }

    /**
     * Report layout is a dated header, package info, device info, then stack trace, written as
     * UTF-8. Every error is swallowed so the chained default handler still runs.
     */
    private void saveReport(Throwable raw) {
        FileOutputStream fos = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Crash Report (").append(new Date()).append(")\n\n");
            // System information
            sb.append(buildPackageInfo()).append('\n');
            sb.append(buildDeviceInfo()).append('\n');
            sb.append(buildStackTrace(raw)).append('\n');

            // The .stacktrace suffix is what StacktraceFilter matches, and the timestamp name is
            // what FileNameDescComparator orders by.
            String fileName = System.currentTimeMillis()
                    + ".stacktrace";
            File f = new File(AppUtil.getCrashDir(context), fileName);
            fos = new FileOutputStream(f);
            fos.write(sb.toString().getBytes("utf-8"));
        } catch (Exception e) {
            // just ignore
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }



    private long getAvailableRom() {
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // Both factors are longs, so the byte count does not overflow int; e.g. 1000 free blocks
        // of 4096 bytes gives 4096000.
        return availCount * blockSize;
    }

    private long getTotalRom() {
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        return blockCount * blockSize;
    }

    /**
     * ROM and RAM figures are raw byte counts; ROM is measured on the data partition.
     */
    private String buildDeviceInfo() {
        StringBuilder s = new StringBuilder();
        s.append("==== Device Info ====\n");
        s.append("Model: ");
        s.append(android.os.Build.MODEL).append('\n');
        s.append("OS Version: ");
        s.append(android.os.Build.VERSION.RELEASE).append('\n');
        s.append("SDK Version: ");
        s.append(android.os.Build.VERSION.SDK).append('\n');
        s.append("Device Name: ");
        s.append(android.os.Build.DEVICE).append('\n');
        s.append("Product Name: ");
        s.append(android.os.Build.PRODUCT).append('\n');
        s.append("Display: ");
        s.append(android.os.Build.DISPLAY).append('\n');
        s.append("Brand: ");
        s.append(android.os.Build.BRAND).append('\n');
        s.append("-------------------------------\n");
        s.append("Available ROM: ");
        s.append(getAvailableRom()).append('\n');
        s.append("Total ROM: ");
        s.append(getTotalRom()).append('\n');
        ActivityManager am = (ActivityManager) this.context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        s.append("Available RAM: ");
        s.append(mi.availMem).append('\n');

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        s.append("Screen Resolution: ");
        s.append(dis.getWidth()).append('x').append(dis.getHeight());
        s.append('\n');
        return s.toString();
    }

    private String buildPackageInfo() {
        PackageInfo pi = null;
        PackageManager pm = context.getPackageManager();
        try {
            // Only NameNotFoundException is caught, in which case pi stays null and the fallback
            // message is used.
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String content;
        if (pi == null) {
            content = "FATEL: PackageInfo is null, can't collect package info.";
        } else {
            StringBuilder s = new StringBuilder();
            s.append("==== Package Info ====\n");  
            s.append("Pkg Name: ");
            s.append(pi.packageName).append('\n');
            s.append("Version Code: ");
            s.append(pi.versionCode).append('\n');
            s.append("Version Name: ");
            s.append(pi.versionName).append('\n');
            
            s.append("Channel ID: ");
            s.append(AppUtil.getChannelId(context)).append('\n');

            // firstInstallTime and lastUpdateTime exist only from Gingerbread on; older systems
            // use the APK file's modification time for Last Update Time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                s.append("First Install Time: ");
                s.append(new Date(pi.firstInstallTime)).append('\n');
                s.append("Last Update Time: ");
                s.append(new Date(pi.lastUpdateTime)).append('\n');
            } else {
                File apk = new File(pi.applicationInfo.sourceDir); // apk file
                s.append("Last Update Time: ");
                s.append(new Date(apk.lastModified())).append('\n');
            }
            content = s.toString();
        }
        return content;
    }

    /**
     * Runs on a new thread because the upload does network I/O and must not block the caller.
     */
    public void sendCachedReports() {
        new Thread(new CachedReportSender(this)).start();
    }

    public void reportUnexpectedExit() {
        new Thread(new ExitLogSender(this)).start();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        System.err.println("CAUGHT EXCEPTION ===================");
        ex.printStackTrace(System.err);
        // The report is written synchronously before chaining, since the default handler normally
        // ends the process.
        saveReport(ex);
        this.defaultHandler.uncaughtException(thread, ex);
    }
}
