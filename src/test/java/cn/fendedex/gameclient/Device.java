package cn.fendedex.gameclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import cn.fendedex.gameclient.service.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a device for the tests: what Android itself would do for the app.
 */
public final class Device {
	private Device() {
	}

	/** Creates DownloadService and hands its binder to the app's bindService, as the system does. */
	public static DownloadService bindDownloadService() {
		Application app = RuntimeEnvironment.getApplication();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
				new ComponentName(app, DownloadService.class), service.onBind(null));
		return service;
	}
}
