/*
 * Base activity that gives screens a translucent status bar, the bar's pixel height for sizing a
 * spacer view, and an empty handle hook that subclasses override to receive messages.
 */
package com.landevo.android.merchant.activity;

import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * 普通界面的基类
 */
public class AbstractActivity extends AppCompatActivity {

	// 透明状态栏，内容从屏幕顶部开始
	public void showStatusBar() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	// 状态栏高度（px）
	public int getStatusBarHeight() {
		int result = 0;
		// Looks the height up among the platform's own dimension resources; the result stays 0
		// when no such resource id is found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// 由ActivityHandler调用，子类处理自己的消息
	public void handle(Message msg) {

	}
}
