/*
 * Drives the home screen's web pages: it makes sure an unpacked HTML template exists in app
 * storage, then shows its pages in tabs of web views switched by a bottom radio bar. On start it
 * compares the stored version code with the installed one and then does one of three things:
 * copies the bundled template on a worker thread, unpacks a downloaded template, or loads
 * index.html at once. pageDir starts as a plain path used for unpacking and becomes a file URL
 * through toFileUrl, after which every page address is built from it. Links clicked in any tab
 * arrive at handleUrl through UrlInterceptClient and open a detail popup, switch to the categories
 * tab, or load in place.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RadioGroup;

import cn.fendedex.gameclient.HomeActivity;
import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.ExecutorUtil;
import cn.fendedex.gameclient.util.NativeUtil;
import cn.fendedex.gameclient.webclient.BridgeChromeClient;
import cn.fendedex.gameclient.webclient.TextSelectLongClickListener;
import cn.fendedex.gameclient.webview.WebViewManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HomePageController extends AuxiliaryBase implements View.OnClickListener {

    /**
     * One client set is built in initWebViews and handed to every web view that createWebView
     * adds, so all tabs route links and long clicks alike.
     */
    private WebChromeClient chromeClient;
    private UrlInterceptClient webViewClient;
    private TextSelectLongClickListener longClickListener;
    /**
     * Package-visible so the callbacks posted back to the UI thread can select the home tab and
     * load its page.
     */
    WebViewManager webViewManager;
    /**
     * Starts as a plain directory path; toFileUrl turns it into a file URL, and the back and tab
     * logic compares page URLs against that form.
     */
    String pageDir;
    /**
     * Tab ids are the web view ids returned by WebViewManager.addWebView, and -1 marks a tab not
     * yet created. Only the home tab is made at start; the others are made on their first click or
     * link.
     */
    int homeTabId = -1;
    private int categoriesTabId = -1;
    private int neededTabId = -1;
    private int newsTabId = -1;

    /**
     * Shows game and notice details over the tabs, and also takes the back key and network
     * retries.
     */
    private GameDetailPopup popupView;
    private RadioGroup bottomNavGroup;

    public HomePageController(HomeActivity activity, CustomView view, boolean forceCopy) {
        super(activity, view);
        // In the app's own files, where no other app can change the pages that run with the bridge.
        File dir = this.activity.getFilesDir();
        pageDir = dir.getAbsolutePath() + "/html";
        initWebViews();
        bindBottomNav();
        popupView = new GameDetailPopup(this.activity);
        SharedPreferences pref = this.activity.getSharedPreferences("FendeDexClient", Context.MODE_PRIVATE);
        int curVersionCode = 0;
        try {
            PackageInfo pi = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            curVersionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
        // The stored version code is written only after a bundled copy succeeds. So a first
        // install (stored 0) or an app upgrade, say stored 11 and installed 12, makes
        // loadTemplateAsync(true, 12) copy the bundled template again.
        int sourceVersionCode = pref.getInt("pref_cur_version_code", 0);
        if (sourceVersionCode < curVersionCode) {
            loadTemplateAsync(true, curVersionCode);
        } else if (!NativeUtil.fileExists(pageDir + "/index.html")) {
            loadTemplateAsync(false, 0);
        } else {
            // Only with forceCopy can a downloaded template replace the present pages, and that
            // check and unpack run on this thread.
            if (forceCopy && NativeUtil.fileExists(dir + "/.latest_template.zip")) {
                extractLatestTemplate(dir);
            } else {
                // Pages are already in place, so the path becomes a file URL and index.html loads
                // directly.
                toFileUrl();
                webViewManager.selectWebView(homeTabId);
                webViewManager.loadUrl(pageDir + "/index.html");
            }
        }
    }

    /**
     * Takes what a single read returns, at most eight bytes, stops at the first line break and
     * parses the rest as a decimal, so 37 followed by a newline gives 37. An empty stream or text
     * that is not a number is logged and gives 0.
     */
    private int readVersion(InputStream is) {
        int version = 0;
        try {
            byte[] buf = new byte[8];
            int len = is.read(buf);
            StringBuilder versionStr = new StringBuilder();
            for (int i = 0; i < len; i++) {
                if (buf[i] == '\n' || buf[i] == '\r') {
                    break;
                }
                versionStr.append((char) buf[i]);
            }
            version = Integer.parseInt(versionStr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * An error goes to the caller, so a template that was only partly unpacked is not used.
     */
    void unzipTemplate(InputStream source, File destFile) throws IOException {
        ZipEntry zipEntry = null;
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            destFile.mkdirs();
            zipInputStream = new ZipInputStream(source);
            byte[] buffer = new byte[4096];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                File entryFile = new File(destFile, zipEntryName);
                // Entries whose canonical path lands outside destFile, for example a name like
                // ../x, are skipped rather than written.
                if (!isInsideDir(destFile, entryFile)) {
                    zipInputStream.closeEntry();
                    continue;
                }
                if (!zipEntry.isDirectory()) {
                    // Each file entry is copied in 4096-byte chunks until the entry ends; a stream
                    // left open by a failed write is closed in the finally block.
                    fileOutputStream = new FileOutputStream(entryFile);
                    int len = 0;
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.close();
                } else {
                    entryFile.mkdirs();
                }
                zipInputStream.closeEntry();
            }
        } finally {
            AppUtil.closeQuietly(fileOutputStream);
            AppUtil.closeQuietly(zipInputStream);
        }
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved; the separator suffix keeps
     * a sibling such as html2 from passing as inside html.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Scans the downloaded archive only for its version entry and compares it with the version
     * file in the present pages; only a strictly newer download replaces them.
     */
    private void extractLatestTemplate(File dir) {
        ZipInputStream zipInputStream = null;
        FileInputStream sourceInput = null;
        try {
            zipInputStream = new ZipInputStream(activity.openFileInput(".latest_template.zip"));
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                if ("version".equals(zipEntryName)) {
                    int newVersion = readVersion(zipInputStream);
                    // A missing or unreadable version stops the scan and the present pages stay.
                    if (newVersion <= 0) break;
                    // pageDir is still a bare path here because toFileUrl runs only in the finally
                    // block.
                    sourceInput = new FileInputStream(new File(pageDir, "/version"));
                    if (newVersion > readVersion(sourceInput)) {
                        zipInputStream.closeEntry();
                        AppUtil.closeQuietly(zipInputStream);
                        AppUtil.closeQuietly(sourceInput);
                        // The scan stream has been read past the version entry, so the archive is
                        // opened again and unpacked whole into tmp_template. The old pages are
                        // deleted only after that unpack succeeds, then the temporary directory
                        // takes their place.
                        File tmpPageDir = new File(dir, "tmp_template");
                        unzipTemplate(activity.openFileInput(".latest_template.zip"), tmpPageDir);
                        File pageDirFile = new File(pageDir);
                        AppUtil.deleteDirectory(pageDirFile, true);
                        tmpPageDir.renameTo(pageDirFile);
                        // Cleared so the finally block does not close the scan stream a second
                        // time.
                        zipInputStream = null;
                    }
                    break;
                }
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AppUtil.closeQuietly(zipInputStream);
            AppUtil.closeQuietly(sourceInput);
            // Runs even after an error, so the home tab gets index.html loaded on the UI thread
            // from whichever pages are present.
            toFileUrl();
            application.runOnUiThread(new IndexLoadCallback(this));
        }
    }

    private void loadTemplateAsync(boolean forceCopy, int versionCode) {
        // Unpacking runs on the executor; TemplateExtractTask posts the page load back to the UI
        // thread when it is done.
        ExecutorUtil.execute(new TemplateExtractTask(this, forceCopy, versionCode));
    }

    /**
     * Makes a web view, switches to it and loads url, returning the new id for the caller's tab
     * field.
     */
    private int createTab(String url) {
        int webViewId = createWebView();
        webViewManager.selectWebView(webViewId);
        webViewManager.loadUrl(url);
        return webViewId;
    }

    private int createWebView() {
        int webViewId = webViewManager.addWebView(webViewClient, chromeClient);
        WebView web = webViewManager.getWebView(webViewId);
        AppUtil.configureWebView(web);
        // The long-click listener is attached only below API level 14.
        if (Build.VERSION.SDK_INT < 14) {
            web.setOnLongClickListener(longClickListener);
        }
        return webViewId;
    }

    /**
     * Each start path in the constructor reaches this after its unpacking, because unzipping and
     * reading the version file need the bare path.
     */
    final void toFileUrl() {
        pageDir = "file://" + pageDir;
    }

    private void bindBottomNav() {
        bottomNavGroup = (RadioGroup) view.findViewById(R.id.rgBottomNavLocal);
        bottomNavGroup.findViewById(R.id.rbBottomHome).setOnClickListener(this);
        bottomNavGroup.findViewById(R.id.rbBottomCategories).setOnClickListener(this);
        bottomNavGroup.findViewById(R.id.rbBottomNeeded).setOnClickListener(this);
        bottomNavGroup.findViewById(R.id.rbBottomNews).setOnClickListener(this);
    }

    /**
     * Must run before any page loads, since the constructor and the callbacks select homeTabId,
     * which is created here as the first web view.
     */
    private void initWebViews() {
        webViewManager = new WebViewManager(activity, (ViewGroup) view.findViewById(R.id.webviewWrapper));
        webViewClient = new UrlInterceptClient(this, application.getImageLoader());
        chromeClient = new BridgeChromeClient();
        longClickListener = new TextSelectLongClickListener();
        homeTabId = createWebView();
        webViewManager.selectWebView(homeTabId);
        application.addWebViewManager(webViewManager);
    }

    @Override
    public void onAttach() {
    }

    public void showGameInfo(String gameJson) {
        popupView.showGameInfo(gameJson);
    }

    public void setNetworkAvailable(boolean available) {
        // Applies the flag to every web view the manager holds, and lets the popup retry its load.
        webViewManager.forEachWebView(new NetworkAvailableCallback(this, available));
        popupView.retryLoad(available);
    }

    @Override
    public void onDetach() {

    }

    public void handleUrl(String uri) {
        // Chooses by substring. game_detail and notice_detail open the popup with types 1 and 2.
        // ablum_detail checks the categories button and loads in that tab, creating it on first
        // use. Any other URL loads in the current tab.
        if (uri.contains("game_detail")) {
            popupView.showDetailPage(uri, 1, true);
        } else if (uri.contains("notice_detail")) {
            popupView.showDetailPage(uri, 2, true);
        } else if (uri.contains("ablum_detail")) {
            bottomNavGroup.check(R.id.rbBottomCategories);
            if (categoriesTabId != -1) {
                webViewManager.selectWebView(categoriesTabId);
                webViewManager.loadUrl(uri);
            } else {
                categoriesTabId = createTab(uri);
            }
        } else {
            webViewManager.loadUrl(uri);
        }
    }

    @Override
    public void onPause() {
        // The popup's download service binding is released whenever the host pauses.
        popupView.unbindDownloadService();
    }

    /**
     * Returns true when the back press was used. An open popup gets the key first. Otherwise the
     * current web view goes back in its history, except on the ablum and category pages. If
     * nothing went back and this is not the home tab, the categories tab first returns from
     * ablum_detail to ablum and from any other page to category. After that, or in other tabs, the
     * bar and view switch to home. On the home tab the press counts only if history went back.
     */
    public boolean handleBack() {
        boolean goBack = false;
        boolean handled = true;
        if (popupView.isShowing()) {
            popupView.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            if (webViewManager.getCurrentWebView().getUrl() == null
                    || (!webViewManager.getCurrentWebView().getUrl().startsWith(pageDir + "/ablum.html")
                    && !webViewManager.getCurrentWebView().getUrl().equals(pageDir + "/category.html"))) {
                goBack = webViewManager.goBack();// 正常返回
            }
            if (!goBack && webViewManager.getCurrentIndex() != homeTabId) {
                if (webViewManager.getCurrentIndex() == categoriesTabId) {// 如果在专辑的WebView情况下，先回退到ablum或category页面
                    if (webViewManager.getCurrentWebView().getUrl() != null
                            && webViewManager.getCurrentWebView().getUrl().startsWith(pageDir + "/ablum_detail.html")) {
                        webViewManager.loadUrl(pageDir + "/ablum.html");
                        return true;
                    }
                    if (webViewManager.getCurrentWebView().getUrl() != null
                            && !webViewManager.getCurrentWebView().getUrl().equals(pageDir + "/category.html")) {
                        webViewManager.loadUrl(pageDir + "/category.html");
                        return true;
                    }
                }
                bottomNavGroup.check(R.id.rbBottomHome);
                webViewManager.selectWebView(homeTabId);
            } else {
                handled = goBack;
            }
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        // Home, needed and news tabs are created lazily with createTab. When selectWebView returns
        // false for an existing tab, the current page is reloaded instead.
        switch (v.getId()) {
            case R.id.rbBottomHome: {
                if (!webViewManager.selectWebView(homeTabId)) {
                    webViewManager.reload();
                }
                break;
            }
            case R.id.rbBottomCategories: {
                if (categoriesTabId == -1) {
                    categoriesTabId = createTab(pageDir + "/category.html");
                } else {
                    // The categories tab is reset to category.html when it shows a page other than
                    // category or ablum, and is then selected; a null URL falls through to the
                    // select-or-reload branch.
                    if (webViewManager.getWebView(categoriesTabId).getUrl() != null &&
                            (!webViewManager.getWebView(categoriesTabId).getUrl().equals(pageDir + "/category.html")
                                    && !webViewManager.getWebView(categoriesTabId).getUrl().equals(pageDir + "/ablum.html"))) {
                        webViewManager.getWebView(categoriesTabId).loadUrl(pageDir + "/category.html");
                    } else if (!webViewManager.selectWebView(categoriesTabId)) {
                        webViewManager.getWebView(categoriesTabId).reload();
                    }
                    webViewManager.selectWebView(categoriesTabId);
                }
                break;
            }
            case R.id.rbBottomNeeded: {
                if (neededTabId == -1) {
                    neededTabId = createTab(pageDir + "/bb.html");
                } else if (!webViewManager.selectWebView(neededTabId)) {
                    webViewManager.reload();
                }
                break;
            }
            case R.id.rbBottomNews: {
                if (newsTabId == -1) {
                    newsTabId = createTab(pageDir + "/notice.html");
                } else if (!webViewManager.selectWebView(newsTabId)) {
                    webViewManager.reload();
                }
                break;
            }
        }
    }
}
