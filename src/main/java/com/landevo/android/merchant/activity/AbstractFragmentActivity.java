package com.landevo.android.merchant.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * 含fragment界面的基类
 */
public class AbstractFragmentActivity extends FragmentActivity {

	// 透明状态栏，内容从屏幕顶部开始
	public void showStatusBar() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	// 状态栏高度（px）
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// 是否显示底部导航栏（屏幕实际高度大于可用高度）
	public boolean isNavigationBarShow() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		Point realSize = new Point();
		display.getSize(size);
		display.getRealSize(realSize);
		return realSize.y != size.y;
	}

	// 是否有实体按键
	public boolean checkDeviceHasPhysicKey(Context context) {
		return ViewConfiguration.get(context).hasPermanentMenuKey();
	}

	// 由FragmentActivityHandler调用，子类处理自己的消息
	public void handle(Message msg) {

	}
}
