/*
 * Turns a game's metadata into a started download: it checks storage, derives the APK and icon
 * paths, confirms both stay inside their directories, starts DownloadService with the details as
 * intent extras and then saves a DownloadTask through the application's database helper. The two
 * JSON entry points only map different key names onto the same parameters. A null result means the
 * storage check, the path check or the database save failed; in the last case the service has
 * already been started.
 */
package cn.fendedex.gameclient.download;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.service.DownloadService;
import cn.fendedex.gameclient.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class DownloadTaskFactory {
	public static DownloadTask createDownloadTask(final Context context, final int gameId, final String pkgName,
			final String appName, final String versionName, final int versionCode,
			final String downloadUrl, final String iconUrl, final String sig, final long fileLength,
            final int gameType, final String category) {
        // Without mounted external storage the user sees a toast and no paths are built.
        if (!AppUtil.isExternalStorageMounted()) {
            Toast.makeText(context, "未找到存储卡,请启用后重试", Toast.LENGTH_SHORT).show();
            return null;
        }

		String apkDir = AppUtil.getApkDir(context).toString();
		// For example, pkgName com.example.game with versionCode 12 gives
		// apkDir/com.example.game.12.apk, so each version gets its own file.
		String destFile = AppUtil.obtainStringBuilder()
				.append(apkDir)
				.append('/').append(pkgName).append('.').append(versionCode).append(".apk").toString();

		String iconExt = null;
		// The extension is whatever follows the last dot, for example "logo.png" gives "png". With
		// no dot, or with more than 4 characters after it, "jpg" is used. For "cdn.host/logo" the
		// remainder "host/logo" is too long, so "jpg" is used.
		int pos = iconUrl.lastIndexOf('.');
		if (pos == -1) {
			iconExt = "jpg";
		} else {
			// Anything after the dot counts, so a query string such as logo.png?v=1 leaves
			// png?v=1, which is over 4 characters and falls back to jpg.
			iconExt = iconUrl.substring(pos + 1);
			if (iconExt.length() > 4) {
				iconExt = "jpg";
			}
		}

		String imageDir = AppUtil.getImageDir(context).toString();
		String iconDestFile = AppUtil.obtainStringBuilder()
				.append(imageDir)
				.append('/').append(pkgName).append('.').append(iconExt).toString();

		// pkgName is joined into both paths, so a value with directory parts could point
		// elsewhere; either path resolving outside its directory stops the download before
		// anything is started.
		if (!isInsideDir(apkDir, destFile) || !isInsideDir(imageDir, iconDestFile)) {
			return null;
		}

		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("pkg_name", pkgName);
		intent.putExtra("download_app_name", appName);
		intent.putExtra("download_url", downloadUrl);
		intent.putExtra("download_dest_file", destFile);
		intent.putExtra("download_icon_url", iconUrl);
		intent.putExtra("download_icon_dest_file", iconDestFile);
		intent.putExtra("sig", sig);
		intent.putExtra("version_code", versionCode);
		context.startService(intent);

		DownloadTask task = new DownloadTask(gameId, pkgName, appName, versionName, versionCode, downloadUrl,
                destFile, iconUrl, iconDestFile, sig, gameType, category);

		if (!FendeDexClientApplication.getInstance().getDbHelper().saveDownload(task)) {
			task = null;
		}
		return task;
	}

	private static boolean isInsideDir(final String dir, final String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator is added so that, for base /x/apks, a sibling such as /x/apks2/a.apk
			// is not accepted. Canonical paths resolve .. and symlinks first, and an IOException
			// counts as outside.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

    public static DownloadTask createDownloadTaskFromJson(final Context context,
                                                          final JSONObject json) throws JSONException {
        return createDownloadTask(context,
                json.getInt("gameId"),
                json.getString("pkgName"),
                json.getString("appName"),
                json.getString("versionName"),
                json.getInt("versionCode"),
                json.getString("appUrl"),
                json.getString("appIconUrl"),
                json.has("sig") ? json.getString("sig") : "",
                json.has("size") ? json.getLong("size") : 0,
                json.getInt("gameType"),
                json.getString("category"));
    }

    public static DownloadTask createDownloadTaskFromGameJson(final Context context,
                                                               final JSONObject json) throws JSONException {
        return createDownloadTask(context,
                json.getInt("gameId"),
                json.getString("packageName"),
                json.getString("gameName"),
                json.getString("versionName"),
                json.getInt("versionCode"),
                json.getString("downUrl"),
                json.getString("logoImagePath"),
                json.has("signMD5") ? json.getString("signMD5") : "",
                json.has("fileSize") ? json.getLong("fileSize") : 0,
                json.getInt("gameType"),
                json.getString("category"));
    }
}
