/*
 * Exercises signing in by password and by SMS code, signing out, and staying signed in across a
 * new launch, checking both the screens and the local merchant table read through Sqlite. Each
 * success ends in assertSignedIn. It expects the approved status, the shop name,
 * MainApplication.wetherLogin set, and exactly one table row pairing 10001 with the merchant's
 * token from the Store.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.login.Login;
import com.landevo.android.merchant.activity.login.LoginPhone;
import com.landevo.android.merchant.activity.personal.Setting;
import com.landevo.android.merchant.activity.registration.Register;
import com.landevo.android.merchant.dialog.ExitConfrimDialog;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.database.Sqlite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends AppHarness {
	private static final int[] CODES = { R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6 };

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void typeCode(Activity activity, String code) {
		// code needs at least six characters; character i goes into box i.
		for (int i = 0; i < 6; i++) type(activity, CODES[i], code.substring(i, i + 1));
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The merchant rows of the local table, as "userId/accessToken". */
	private static String rows() {
		SQLiteDatabase db = new Sqlite(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("select userId,accessToken from merchant", null);
		String rows = "";
		while (c.moveToNext()) rows += c.getString(0) + "/" + c.getString(1) + ";";
		c.close();
		db.close();
		return rows;
	}

	private Login openLogin() throws Exception {
		Delivery delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("已退出"));
		// Login is reached from the profile view of a signed-out Delivery.
		click(delivery, R.id.profile);
		return next(Login.class);
	}

	private void assertSignedIn(Delivery delivery) throws Exception {
		waitFor(() -> text(delivery, R.id.status).equals("审核通过"));
		assertEquals("五山小厨", text(delivery, R.id.name));
		assertTrue(MainApplication.wetherLogin);
		assertEquals("10001/" + store.merchantByMobile(MOBILE).getString("token") + ";", rows());
	}

	@Test
	public void passwordSignInOpensDelivery() throws Exception {
		Login login = openLogin();
		type(login, R.id.inputPhone, MOBILE);
		type(login, R.id.inputPwd, PASSWORD);
		click(login, R.id.login);
		waitFor(() -> login.isFinishing());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		// Password sign-in starts Delivery as a new task with the old task cleared.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
		assertSignedIn(next(Delivery.class));
	}

	@Test
	public void wrongPasswordStaysOnLoginAndLinksOpenOtherWays() throws Exception {
		Login login = openLogin();
		type(login, R.id.inputPhone, MOBILE);
		type(login, R.id.inputPwd, "654321");
		click(login, R.id.login);
		waitFor(() -> "登录失败，请检查手机号和密码".equals(toast()));
		assertFalse(login.isFinishing());
		// A failed sign-in starts nothing and writes no table row.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", rows());

		click(login, R.id.login_with_sms);
		next(LoginPhone.class);
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		click(again, R.id.newuser_reg);
		next(Register.class);
	}

	@Test
	public void smsSignInOpensDelivery() throws Exception {
		Login login = openLogin();
		click(login, R.id.login_with_sms);
		LoginPhone phone = next(LoginPhone.class);
		type(phone, R.id.inputPhone, MOBILE);
		// With the registered number, the button text turns 0xFF333333; the 10-digit number in the
		// next test leaves it 0xFFFFFFFF.
		assertEquals(0xFF333333, ((TextView) phone.findViewById(R.id.login)).getCurrentTextColor());
		click(phone, R.id.login);
		// Requesting a code swaps the phone entry for the code boxes.
		waitFor(() -> shown(phone, R.id.inputCode));
		assertFalse(shown(phone, R.id.inputPhoneNumber));
		assertEquals("已发送至" + MOBILE, text(phone, R.id.sendHint));
		// The code is read from the Store; filling the sixth box signs in without any button tap.
		typeCode(phone, store.latestSmsCode(MOBILE));
		waitFor(() -> phone.isFinishing());
		assertSignedIn(next(Delivery.class));
	}

	@Test
	public void smsSignInRefusesUnknownNumberAndWrongCodeAndResends() throws Exception {
		Login login = openLogin();
		click(login, R.id.login_with_sms);
		LoginPhone phone = next(LoginPhone.class);
		type(phone, R.id.inputPhone, "1380013800");
		assertEquals(0xFFFFFFFF, ((TextView) phone.findViewById(R.id.login)).getCurrentTextColor());
		type(phone, R.id.inputPhone, "13900000000");
		click(phone, R.id.login);
		waitFor(() -> "手机号未注册".equals(toast()));
		assertFalse(shown(phone, R.id.inputCode));

		type(phone, R.id.inputPhone, MOBILE);
		click(phone, R.id.login);
		waitFor(() -> shown(phone, R.id.inputCode));
		String first = store.latestSmsCode(MOBILE);
		// The wrong code is chosen to differ from the one sent: 111111 if the sent code is 000000,
		// otherwise 000000.
		typeCode(phone, first.equals("000000") ? "111111" : "000000");
		waitFor(() -> "验证码不正确或账户类型不对".equals(toast()));
		assertFalse(phone.isFinishing());

		// shown once the 60 s countdown ends
		click(phone, R.id.resendSms);
		// Resending clears all six boxes, and a new code must reach the Store before it is typed.
		for (int id : CODES) assertEquals("", text(phone, id));
		waitFor(() -> !first.equals(store.latestSmsCode(MOBILE)));
		typeCode(phone, store.latestSmsCode(MOBILE));
		waitFor(() -> phone.isFinishing());
		assertSignedIn(next(Delivery.class));
	}

	@Test
	public void staysSignedInOnNewStart() throws Exception {
		signIn(MOBILE, PASSWORD);
		// After an earlier signIn, a fresh launch shows the signed-in state directly.
		Delivery delivery = launch();
		assertSignedIn(delivery);
	}

	@Test
	public void signOutClearsRowAndDeliveryShowsSignedOut() throws Exception {
		signIn(MOBILE, PASSWORD);
		// MainActivity is set up only for the Intent it starts. Delivery is built from that Intent
		// under an ActivityController so its lifecycle can be driven later.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<Delivery> controller = Robolectric.buildActivity(Delivery.class, intent).setup();
		Delivery delivery = controller.get();
		waitFor(() -> text(delivery, R.id.status).equals("审核通过"));

		// the drawer's link (distribution rows hold views with the same id)
		((View) delivery.findViewById(R.id.profile).getParent()).findViewById(R.id.setting).performClick();
		// Delivery is paused and stopped because Setting covers it; restart through resume later
		// brings it back after the sign-out.
		controller.pause().stop();
		Setting setting = next(Setting.class);
		click(setting, R.id.exit);
		ExitConfrimDialog dialog = (ExitConfrimDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(R.id.agree).performClick();
		waitFor(() -> setting.isFinishing());
		// Sign-out empties the local table and clears the flag before Setting finishes.
		assertEquals("", rows());
		assertFalse(MainApplication.wetherLogin);

		controller.restart().start().resume();
		waitFor(() -> text(delivery, R.id.status).equals("已退出"));
		assertEquals("", text(delivery, R.id.name));
	}
}
