/*
 * Boots the server and the device through Device, builds HomeActivity with Robolectric and waits
 * until the splash view is gone and the home tab's WebView has loaded a URL. It then walks the
 * visible view tree, printing each page URL and each non-empty text, and draws the decor view into
 * an ARGB_8888 bitmap that it writes as a PNG under target.
 */
package cn.fendedex.gameclient;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.fendedex.gameclient.activityauxiliary.FendeDexPagerLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the stand-in server and the app's launcher Activity as a device would, prints
 * what the home screen holds and saves a screenshot to target/home.png. Run it alone with
 * mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Device.server();
		Device.boot();
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The wait ends only when both hold, so the printout never shows the home tab before its
		// page is set; after 15 seconds Device.waitFor gives up.
		Device.waitFor("the home page", 15000, () -> activity.findViewById(R.id.splash).getVisibility() == View.GONE
				&& shadowOf(StartupTest.homeWebView(activity)).getLastLoadedUrl() != null);
		System.out.println("Home screen of " + activity.getString(R.string.app_name) + ":");
		print(activity.getWindow().getDecorView(), "  ");
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out decor view's size; native graphics mode lets draw put real
		// pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first walk: a view that is not VISIBLE is skipped with its whole subtree, so hidden
	 * tabs and the gone splash print nothing. The indent is passed on unchanged, so the output is
	 * flat.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView)
			System.out.println(indent + "page " + shadowOf((WebView) view).getLastLoadedUrl());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		if (view instanceof FendeDexPagerLayout) // only the page that shows
			print(((ViewGroup) view).getChildAt(((FendeDexPagerLayout) view).getCurrentScreen()), indent);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
