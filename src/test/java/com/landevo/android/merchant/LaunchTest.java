/*
 * Launches the app with nobody signed in and checks that Delivery shows the signed-out status, a
 * three-page main pager and an empty name.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.landevo.android.merchant.activity.Delivery;

import org.junit.Test;

public class LaunchTest extends AppHarness {

	@Test
	public void launcherShowsDeliverySignedOut() throws Exception {
		Delivery delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("已退出"));
		assertEquals(3, ((ViewPager) delivery.findViewById(R.id.mainViewPager)).getAdapter().getCount());
		assertEquals("", text(delivery, R.id.name));
	}
}
