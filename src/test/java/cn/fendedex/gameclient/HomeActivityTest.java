package cn.fendedex.gameclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import cn.fendedex.gameclient.activityauxiliary.FendeDexPagerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void startsWithSplashAndHomePage() {
		Device.bindDownloadService();
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
		FendeDexPagerLayout pager = activity.findViewById(R.id.viewPager);
		assertEquals(3, pager.getChildCount());
		assertNotNull(pager.getChildAt(0).findViewById(R.id.searchwebview));
		assertNotNull(pager.getChildAt(1).findViewById(R.id.rgBottomNavLocal));
		assertNotNull(pager.getChildAt(2).findViewById(R.id.lvDownload));
		assertEquals(1, pager.getmCurScreen());
		assertTrue(((RadioButton) activity.findViewById(R.id.rbTopFendeDex)).isChecked());
	}
}
