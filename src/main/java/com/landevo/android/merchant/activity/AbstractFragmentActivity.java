/*
 * Adds checks for a visible system navigation bar and a hardware menu key to the base activity.
 */
package com.landevo.android.merchant.activity;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewConfiguration;

/**
 * 含fragment界面的基类（AppCompatActivity即support FragmentActivity）
 */
public class AbstractFragmentActivity extends AbstractActivity {

	// 是否显示底部导航栏（屏幕实际高度大于可用高度）
	public boolean isNavigationBarShow() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		Point realSize = new Point();
		display.getSize(size);
		display.getRealSize(realSize);
		// The real size includes system bars and getSize does not, so for example 2340 against
		// 2208 px reports a visible bar.
		return realSize.y != size.y;
	}

	// 是否有实体按键
	public boolean checkDeviceHasPhysicKey(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}
}
