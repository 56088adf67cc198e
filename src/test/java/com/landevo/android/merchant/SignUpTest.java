/*
 * Drives merchant sign-up end to end under Robolectric: it reaches Register from Delivery through
 * Login, answers the agreement dialog, submits phone and captcha, types the SMS code and sets a
 * password. Each step is checked on the screen and in the harness's store, which also supplies the
 * captcha and SMS codes the server issued. Each test first sets the device id, because the store
 * keeps the captcha under it. Clicks always idle the main looper so that work they post runs
 * before the asserts.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.login.Login;
import com.landevo.android.merchant.activity.registration.Register;
import com.landevo.android.merchant.dialog.RegProtocol;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.api.user.LoginController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends AppHarness {
	/**
	 * A number with no merchant in the store, unlike the harness's MOBILE, which the second test
	 * expects the server to refuse as already registered.
	 */
	private static final String NEW_MOBILE = "13912345678";

	/** Robolectric's ANDROID_ID is null; a device has one, and the server keeps its captcha under it. */
	@Before
	public void deviceId() {
		// Set before each test, so store.captchaCode is looked up under the same id the app sends.
		MainApplication.deviceId = "5f1d3a9c2b7e4f60";
	}

	/** From Delivery's profile link through Login's "new user" link to Register, with the agreement shown. */
	private static Register openRegister() throws Exception {
		Delivery delivery = launch();
		click(delivery, R.id.profile);
		click(next(Login.class), R.id.newuser_reg);
		Register register = next(Register.class);
		// Register shows the agreement dialog as soon as it opens, and every test answers it
		// before waiting for the captcha.
		assertTrue(ShadowDialog.getLatestDialog() instanceof RegProtocol);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return register;
	}

	/**
	 * Finds the button by id inside the dialog, not the activity, and clicks it through click so
	 * the dismissal is processed.
	 */
	private static void answer(Dialog dialog, int id) {
		click(dialog.findViewById(id));
	}

	private static void click(View view) {
		view.performClick();
		// Runs what the click posted to the main thread, such as a dialog dismissal or a screen
		// switch.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void type(Register register, int id, String text) {
		((EditText) register.findViewById(id)).setText(text);
	}

	private static boolean shown(Register register, int id) {
		return register.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Null until a captcha image has been set on the view.
	 */
	private BitmapDrawable captchaImage(Register register) {
		return (BitmapDrawable) ((ImageView) register.findViewById(R.id.imageCode)).getDrawable();
	}

	@Test
	public void registerCreatesAccountAndSetsPassword() throws Exception {
		Register register = openRegister();
		answer(ShadowDialog.getLatestDialog(), R.id.agree);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> captchaImage(register) != null);
		BitmapDrawable firstImage = captchaImage(register);
		click(register, R.id.imageCode);
		// Compares by identity: tapping the image fetches a new captcha, and the wait ends once
		// another drawable object replaces the first.
		waitFor(() -> captchaImage(register) != firstImage);

		type(register, R.id.inputPhone, NEW_MOBILE);
		type(register, R.id.inputImageCode, store.captchaCode(MainApplication.deviceId));
		// With both fields filled the confirm text is expected in 0xFF333333.
		assertEquals(0xFF333333, ((TextView) register.findViewById(R.id.confirm)).getCurrentTextColor());
		click(register, R.id.confirm);
		waitFor(() -> shown(register, R.id.inputCode));
		assertTrue(!shown(register, R.id.getCode));
		assertTrue(shown(register, R.id.timer));
		// Waits for the countdown to show 59s, so it has started after the code was sent.
		waitFor(() -> text(register, R.id.timer).equals("59s"));
		assertEquals("已发送至" + NEW_MOBILE, text(register, R.id.sendHint));

		String sms = store.latestSmsCode(NEW_MOBILE);
		for (int i = 0; i < 6; i++) {
			// Each digit goes into its own box in order; once the sixth is typed the code is
			// checked without any button, and the password step appears.
			type(register, new int[] { R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6 }[i], sms.substring(i, i + 1));
		}
		waitFor(() -> shown(register, R.id.setPWD));
		// The account already exists on the server with status REGD before any password is set.
		assertEquals("REGD", store.merchantByMobile(NEW_MOBILE).getString("checkStatus"));

		type(register, R.id.pwd1, "abc123");
		type(register, R.id.pwd2, "abc12");
		// Mismatched passwords keep the button text at 0xFFFFFFFF; a match changes it to
		// 0xFF333333.
		assertEquals(0xFFFFFFFF, ((TextView) register.findViewById(R.id.confirmPWD)).getCurrentTextColor());
		type(register, R.id.pwd2, "abc123");
		assertEquals(0xFF333333, ((TextView) register.findViewById(R.id.confirmPWD)).getCurrentTextColor());
		click(register, R.id.confirmPWD);
		waitFor(() -> shown(register, R.id.succeed));
		// The server holds Tools.md5 of the password, never the typed text.
		assertEquals(Tools.md5("abc123"), store.merchantByMobile(NEW_MOBILE).getString("password"));

		click(register, R.id.confirmSucceed);
		assertTrue(register.isFinishing());
		assertNotNull(next(Login.class));
	}

	@Test
	public void registerRefusesWrongCaptchaTakenNumberAndDeclinedAgreement() throws Exception {
		Register register = openRegister();
		answer(ShadowDialog.getLatestDialog(), R.id.agree);
		waitFor(() -> captchaImage(register) != null);
		String code = store.captchaCode(MainApplication.deviceId);

		type(register, R.id.inputPhone, MOBILE);
		// Picks a code that cannot be the real one: "2222" unless that is the real code, then
		// "3333".
		type(register, R.id.inputImageCode, "2222".equals(code) ? "3333" : "2222");
		click(register, R.id.confirm);
		// Read right after the click, with no wait.
		assertEquals("验证码错误！", toast());

		// The real code in lower case passes, so the captcha check ignores case; the server then
		// refuses the number.
		type(register, R.id.inputImageCode, code.toLowerCase());
		click(register, R.id.confirm);
		waitFor(() -> "手机号已注册".equals(toast()));
		assertTrue(shown(register, R.id.getCode));
		// No SMS code was issued for the refused number.
		assertNull(store.latestSmsCode(MOBILE));

		// A second Register built directly; its agreement dialog is now the latest one.
		Register declined = Robolectric.buildActivity(Register.class).setup().get();
		answer(ShadowDialog.getLatestDialog(), R.id.notAgree);
		assertTrue(declined.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void codeRequestFetchesMissingKeyAndFailedRegistrationIsShown() throws Exception {
		Register register = openRegister();
		answer(ShadowDialog.getLatestDialog(), R.id.agree);
		waitFor(() -> captchaImage(register) != null);
		// Clearing the key makes the code request fetch it first, and the flow is still expected
		// to reach the code boxes.
		MainApplication.publicKey = null;
		type(register, R.id.inputPhone, NEW_MOBILE);
		type(register, R.id.inputImageCode, store.captchaCode(MainApplication.deviceId));
		click(register, R.id.confirm);
		waitFor(() -> shown(register, R.id.inputCode));

		// the network is gone when the code is sent
		MainApplication.loginController = new LoginController("http://127.0.0.1:9/user");
		String sms = store.latestSmsCode(NEW_MOBILE);
		int[] codes = { R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6 };
		for (int i = 0; i < 6; i++) type(register, codes[i], sms.substring(i, i + 1));
		waitFor(() -> "注册失败，请重试".equals(toast()));
		// The progress indicator must be hidden again after the failure.
		assertTrue(!shown(register, R.id.indicator));
	}
}
