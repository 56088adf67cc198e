package com.landevo.android.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.login.Login;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StandInServer;

/**
 * Starts the app as Android does (MainActivity from the manifest, through MainApplication) on this
 * machine's Robolectric, prints what the screen shows (Delivery with its drawer open) and saves target/screenshot.png. It uses the
 * stand-in back end when one listens on the base URL's port, and starts one otherwise.
 * -Dlogin=mobile:password first signs in through the Login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 18080)) {
			System.out.println("Using the back end on port 18080");
		} catch (IOException e) {
			StandInServer.start(18080, "stubs/server");
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		Activity shown = started();
		settle();
		String login = System.getProperty("login", "");
		if (login.contains(":")) {
			shown.findViewById(R.id.profile).performClick();
			Login screen = (Login) started();
			((EditText) screen.findViewById(R.id.inputPhone)).setText(login.split(":")[0]);
			((EditText) screen.findViewById(R.id.inputPwd)).setText(login.split(":")[1]);
			settle();
			screen.findViewById(R.id.login).performClick();
			settle();
			shown = started();
			settle();
		}
		if (shown instanceof Delivery) {
			shown.findViewById(R.id.menu).performClick();
			settle();
		}
		View root = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing also moves the drawer to where its animation ends.
		root.draw(new Canvas(bitmap));
		System.out.println("== " + shown.getClass().getSimpleName() + " shows:");
		print(root);
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static Activity started() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the app's background calls answer and their messages run. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
