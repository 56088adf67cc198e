package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.order.AutoOrderReminder;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.database.Sqlite;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;
import stubserver.Store;

/**
 * Each test gets a fresh stand-in back end (seeded from stubs/server) on the port of the app's
 * base-URL setting, and the app's static state as a fresh start leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected static final String MOBILE = "13800138000";
	protected static final String PASSWORD = "123456";
	private static StandInServer server;
	protected Store store;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(Uri.parse(MainApplication.baseUrl).getPort(), "stubs/server");
		store = server.store;
		MainApplication.publicKey = null;
		MainApplication.accessToken = null;
		MainApplication.merchantId = null;
		MainApplication.merchantName = null;
		MainApplication.mobile = null;
		MainApplication.wetherLogin = false;
		MainApplication.autoOrderEnabled = false;
		MainApplication.wetherCompleteInfo = 0;
		for (Class<?> c : new Class<?>[] { MainActivity.class, Delivery.class, AutoOrderReminder.class }) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background calls answer in between). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
			Thread.sleep(20);
		}
	}

	/** Builds the activity that the app started last, as Android would, checking its class. */
	protected static <T extends Activity> T next(Class<T> type) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the app from its launcher: MainActivity, which opens Delivery. */
	protected static Delivery launch() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		Delivery delivery = next(Delivery.class);
		waitFor(() -> MainApplication.publicKey != null);
		return delivery;
	}

	/** Signs the seeded merchant in through the app's client and keeps the row as Login does. */
	protected static void signIn(String mobile, String password) throws Exception {
		Tools.getPublicKey();
		String[] result = MainApplication.loginController.login(mobile, Tools.encryptDataByPublicKey(
				Tools.md5(password).getBytes(), Tools.getPubKey(MainApplication.publicKey)), "PASSWORD",
				MainApplication.deviceId, "MERCHANT");
		SQLiteDatabase db = new Sqlite(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("userId", result[1]);
		values.put("accessToken", result[0]);
		db.insert("merchant", null, values);
		db.close();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
