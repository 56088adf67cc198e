/*
 * Launch screen that starts a background request for the server public key, opens Delivery and
 * finishes itself at once, so it never stays on the back stack. Its static instance and nHandler
 * let other code reach it and show API error text as a toast before Delivery exists.
 */
package com.landevo.android.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.data.constant.MessageWhat;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.handler.ActivityHandler;

/**
 * 启动界面：获取公钥并进入接单发单界面
 */
public class MainActivity extends AbstractActivity {

	// 消息处理器（Delivery尚未创建时接收接口的错误信息）
	public ActivityHandler nHandler = new ActivityHandler(this);

	private static MainActivity mInstance = null;

	public static MainActivity getInstance() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getInstance returns null until this runs, and nothing shown clears the reference
		// afterwards.
		mInstance = this;

		// 获取服务器公钥
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on its own thread; MainApplication.publicKey stays null until this returns,
				// and Login checks for that before logging in.
				Tools.getPublicKey();
			}
		}).start();

		Intent intent = new Intent(this, Delivery.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case MessageWhat.SHOW_API_MSG:
			// Expects the message bundle to carry the text under the key "msg"; a missing key
			// would throw on toString.
			Toast.makeText(getApplicationContext(), msg.getData().get("msg").toString(), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
}
