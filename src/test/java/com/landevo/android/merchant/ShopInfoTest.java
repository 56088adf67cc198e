/*
 * Covers a merchant's shop information from start to finish. It registers a new merchant through
 * the app's API clients and shows the prompt Delivery gives until information is complete. It
 * fills CompleteInfo with pickers, agreement and four gallery photos, edits information already on
 * file, and views it in PersonalInfo. Review-state changes are made directly on the Store, and
 * backTo replays Delivery's return to the front so the new status shows. openPicker retries until
 * a list that loads in the background has items, and assertStored reads back what a submit saved,
 * including the uploaded images.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.test.platform.app.InstrumentationRegistry;

import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.personal.PersonalInfo;
import com.landevo.android.merchant.activity.personal.Setting;
import com.landevo.android.merchant.activity.registration.CompleteInfo;
import com.landevo.android.merchant.activity.registration.RegConfirm;
import com.landevo.android.merchant.dialog.CompleteInfoDialog;
import com.landevo.android.merchant.dialog.CompleteInfoProtocolDialog;
import com.landevo.android.merchant.popupwindow.ShopImagePopupWindow;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

public class ShopInfoTest extends AppHarness {
	/**
	 * NEW_MOBILE is a second number used only by registerNew; ID is the 18-digit number that
	 * IDCardValidateTest accepts.
	 */
	static final String NEW_MOBILE = "13912345678", ID = "440106199003071231";
	Delivery delivery;
	/**
	 * Arrays paired by index: upload link ADD[n] fills image view IMG[n].
	 */
	static final int[] ADD = { R.id.add1, R.id.add2, R.id.add3, R.id.add4 }, IMG = { R.id.img1, R.id.img2, R.id.img3, R.id.img4 };

	/** Registers a new merchant (state REGD) through the app's clients, as Register does; returns its id. */
	String registerNew() throws Exception {
		// Data flows step to step. The parsed key encrypts each secret, the captcha code for the
		// device comes from the Store, and the SMS code for the number comes from the Store.
		// register returns the id that setPassword needs, and the password is MD5-hashed before it
		// is encrypted.
		Tools.getPublicKey();
		PublicKey key = Tools.getPubKey(MainApplication.publicKey);
		String device = "device-5";
		MainApplication.commonControllerAPI.getCaptcha(device);
		MainApplication.commonControllerAPI.getSmsCode(NEW_MOBILE,
				Tools.encryptDataByPublicKey(store.captchaCode(device).getBytes(), key), device);
		String id = MainApplication.loginController.register(NEW_MOBILE, true,
				Tools.encryptDataByPublicKey(store.latestSmsCode(NEW_MOBILE).getBytes(), key), "MERCHANT", device);
		MainApplication.loginController.setPassword(NEW_MOBILE,
				Tools.encryptDataByPublicKey(Tools.md5(PASSWORD).getBytes(), key), id, device);
		signIn(NEW_MOBILE, PASSWORD);
		return id;
	}

	/** Delivery comes back to the front (another screen closed), so it runs onRestart..onResume. */
	static void backTo(Activity a) {
		// Calls the lifecycle callbacks directly in the order pause, stop, restart, start, resume,
		// then idles so work posted from them runs before the caller checks anything.
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
		i.callActivityOnRestart(a);
		i.callActivityOnStart(a);
		i.callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A square photo of the given size in the device's gallery (its bytes served by the resolver); its content Uri. */
	static Uri photo(int size) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The colour depends on the size so each picture differs; for example, size 10 gives
		// 0xFF000000 + 10000.
		b.eraseColor(0xFF000000 + size * 1000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "shop" + size + ".png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// insert only creates the MediaStore row. The supplier makes each openInputStream on the
		// Uri return a new stream over the PNG bytes.
		shadowOf(cr).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(out.toByteArray()));
		return uri;
	}

	/** Taps the four "upload" links and answers each gallery pick with a photo (sizes 10, 20, 30, 40). */
	static void pickPhotos(CompleteInfo ci) throws Exception {
		for (int n = 0; n < 4; n++) {
			click(ci, ADD[n]);
			// Each tap must start an ACTION_PICK for a result; for example, n = 2 answers with a
			// 30-pixel photo.
			Intent request = shadowOf(ci).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, request.getAction());
			shadowOf(ci).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo(10 * (n + 1))));
		}
		showsPhotos(ci, 10, 20, 30, 40);
	}

	/** Waits until img1..img4 show bitmaps of the given widths. */
	static void showsPhotos(CompleteInfo ci, int... widths) throws Exception {
		for (int n = 0; n < 4; n++) {
			ImageView img = ci.findViewById(IMG[n]);
			// Copied to a local because the lambda cannot capture the changing n.
			int width = widths[n];
			waitFor(() -> img.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == width);
		}
	}

	static List<String> items(AlertDialog d) {
		List<String> l = new ArrayList<>();
		// Labels come from the list adapter's items through toString, in display order.
		for (int i = 0; i < d.getListView().getCount(); i++) l.add(d.getListView().getAdapter().getItem(i).toString());
		return l;
	}

	/** Taps the view and returns the picker dialog once it lists something (the list loads in the background). */
	static AlertDialog openPicker(Activity a, int id) throws Exception {
		// A one-slot array lets the lambda hand back the dialog. Each try clicks and waits for a
		// dialog newer than the one before. An empty one is dismissed, and the outer wait clicks
		// again until the list has loaded.
		AlertDialog[] shown = { null };
		waitFor(() -> {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			click(a, id);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d.getListView().getCount() > 0) shown[0] = d;
			else d.dismiss();
			return shown[0] != null;
		});
		return shown[0];
	}

	static void choose(AlertDialog d, String item) {
		ListView lv = d.getListView();
		// indexOf returns -1 for a label not listed, so item must be one of the picker's labels.
		int i = items(d).indexOf(item);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		// The item click selects the row, the positive button confirms, and idling lets the
		// activity show the choice.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the form as the user would: texts, city 广州市, district 天河区, agreement, four photos. */
	static void fill(CompleteInfo ci, String shop) throws Exception {
		type(ci, R.id.name, shop);
		type(ci, R.id.contactPerson, "张三");
		type(ci, R.id.phone, "13712345678");
		type(ci, R.id.addressDetail, "天河区五山路1号");
		type(ci, R.id.idCode, ID);
		// The city comes first because the district picker refuses without one, as
		// completeInformation's toast shows.
		choose(openPicker(ci, R.id.chooseCity), "广州市");
		choose(openPicker(ci, R.id.chooseDist), "天河区");
		((CheckBox) ci.findViewById(R.id.checkboxAgree)).setChecked(true);
		pickPhotos(ci);
	}

	/** Checks what the server holds after a submit. */
	void assertStored(String mobile, String shop) throws Exception {
		JSONObject m = store.merchantByMobile(mobile);
		// A submit moves the merchant to TBAP, which Delivery shows as 审核中.
		assertEquals("TBAP", m.getString("checkStatus"));
		// The same codes and coordinates are expected whether they come from the pickers or from
		// the stored data that an edit starts with.
		assertEquals(Arrays.asList(shop, "张三", "13712345678", "天河区五山路1号", ID, "440100", "440000"), Arrays.asList(
				m.getString("shopName"), m.getString("contact"), m.getString("contactNo"), m.getString("address"),
				m.getString("idCode"), m.getString("cityCode"), m.getString("provinceCode")));
		assertEquals(113.3612, m.getDouble("longitude"), 1e-9);
		assertEquals(23.1247, m.getDouble("latitude"), 1e-9);
		// Robolectric's MediaStore.getBitmap gives a 100 px stand-in bitmap for any picked photo.
		JSONObject info = MainApplication.infoController.getMerchantInfo(m.getString("id"), m.getString("token"));
		for (String pic : new String[] { "logo", "licensePic", "hygLicensePic", "livePic" }) {
			// Each picture field holds a URL, so the check downloads and decodes the image it
			// serves rather than trusting the text.
			try (InputStream in = new URL(info.getString(pic)).openStream()) {
				byte[] jpeg = in.readAllBytes();
				assertEquals(pic, 100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
			}
		}
	}

	/** A new merchant signs in; Delivery prompts to complete the information and the user agrees. */
	CompleteInfo openCompletion() throws Exception {
		registerNew();
		delivery = launch();
		// The prompt may appear after the status loads, hence the wait before agree.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CompleteInfoDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
		return next(CompleteInfo.class);
	}

	static PersonalInfo personalInfo(Delivery delivery) throws Exception {
		((View) delivery.findViewById(R.id.profile).getParent()).findViewById(R.id.setting).performClick();
		click(next(Setting.class), R.id.accountSecurity);
		return next(PersonalInfo.class);
	}

	@Test
	public void completionPromptAndReviewStates() throws Exception {
		String id = registerNew();
		delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("未完善信息"));
		// A new merchant shows its masked number as the name, and the prompt appears at once.
		assertEquals("13xxxxxxxx", text(delivery, R.id.name));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CompleteInfoDialog && dialog.isShowing());
		// Back leaves the prompt open; only agree closes it and opens CompleteInfo.
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.agree).performClick();
		assertFalse(dialog.isShowing());
		next(CompleteInfo.class);

		// Each Store change shows only after backTo replays Delivery's return. Passing review
		// gives 审核通过, restricting gives 账户被禁, and rejecting gives 审核拒绝.
		store.reviewMerchant(id, true);
		backTo(delivery);
		waitFor(() -> text(delivery, R.id.status).equals("审核通过"));
		store.restrictMerchant(id);
		backTo(delivery);
		waitFor(() -> text(delivery, R.id.status).equals("账户被禁"));
		store.reviewMerchant(id, false);
		backTo(delivery);
		waitFor(() -> text(delivery, R.id.status).equals("审核拒绝"));
	}

	@Test
	public void completeInformation() throws Exception {
		CompleteInfo ci = openCompletion();
		assertEquals("完善商家信息", text(ci, R.id.headName));

		// Before a city is chosen, the district picker refuses with a toast.
		click(ci, R.id.chooseDist);
		assertEquals("请先选择所在城市", toast());
		AlertDialog cities = openPicker(ci, R.id.chooseCity);
		assertEquals(Arrays.asList("广州市", "深圳市"), items(cities));
		choose(cities, "广州市");
		assertEquals("广州市", text(ci, R.id.city));
		// The district picker is cancelled once with its negative button before the real choice.
		openPicker(ci, R.id.chooseDist).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog districts = openPicker(ci, R.id.chooseDist);
		assertEquals(Arrays.asList("天河区", "海珠区"), items(districts));
		choose(districts, "天河区");
		assertEquals("天河区", text(ci, R.id.dist));

		click(ci, R.id.protocol);
		Dialog protocol = ShadowDialog.getLatestDialog();
		assertTrue(protocol instanceof CompleteInfoProtocolDialog && protocol.isShowing());
		// Agreeing in the protocol dialog ticks the agreement box, which fill sets directly
		// instead.
		protocol.findViewById(R.id.agree).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) ci.findViewById(R.id.checkboxAgree)).isChecked());
		click(ci, R.id.showExample1);
		PopupWindow example = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(example instanceof ShopImagePopupWindow && example.isShowing());

		type(ci, R.id.name, "新店");
		type(ci, R.id.contactPerson, "张三");
		type(ci, R.id.phone, "13712345678");
		type(ci, R.id.addressDetail, "天河区五山路1号");
		type(ci, R.id.idCode, ID);
		pickPhotos(ci);
		// The submit closes CompleteInfo and opens RegConfirm; after RegConfirm is confirmed,
		// Delivery's return shows the under-review status.
		click(ci, R.id.submit);
		waitFor(ci::isFinishing);
		assertStored(NEW_MOBILE, "新店");
		RegConfirm confirm = next(RegConfirm.class);
		click(confirm, R.id.confirm);
		assertTrue(confirm.isFinishing());
		backTo(delivery);
		waitFor(() -> text(delivery, R.id.status).equals("审核中"));
	}

	@Test
	public void submitRejectsMissingFieldBadPhoneAndBadId() throws Exception {
		CompleteInfo ci = openCompletion();
		// Checks appear in this order: photos first (an empty form gets the photo toast), then
		// empty fields, then a 10-digit phone number, then the ID checksum message from
		// IDCardValidate.
		click(ci, R.id.submit);
		assertEquals("请从本机选择相应照片", toast());
		fill(ci, "新店");
		type(ci, R.id.addressDetail, "");
		click(ci, R.id.submit);
		assertEquals("有信息未填", toast());
		type(ci, R.id.addressDetail, "天河区五山路1号");
		type(ci, R.id.phone, "1371234567");
		click(ci, R.id.submit);
		assertEquals("无效手机号", toast());
		type(ci, R.id.phone, "13712345678");
		type(ci, R.id.idCode, "440106199003071232");
		click(ci, R.id.submit);
		assertEquals("身份证无效，不是合法的身份证号码。", toast());
		// Nothing was sent: the form stays open and the Store still holds REGD.
		assertFalse(ci.isFinishing());
		assertEquals("REGD", store.merchantByMobile(NEW_MOBILE).getString("checkStatus"));
	}

	@Test
	public void editReviewedInformation() throws Exception {
		signIn(MOBILE, PASSWORD);
		// merchantId and accessToken are set on MainApplication so that setMerchantInfo, called
		// directly, acts for merchant 10001.
		MainApplication.merchantId = "10001";
		MainApplication.accessToken = store.merchantByMobile(MOBILE).getString("token");
		String[] b64 = new String[4];
		// Widths 10, 20, 30 and 40 go in as arguments b64[2], b64[1], b64[3], b64[0]. The form
		// shows img1 to img4 as 10 to 40, which ties each argument slot to an image view.
		for (int n = 0; n < 4; n++)
			b64[n] = Tools.getImageBase64(Bitmap.createBitmap(10 * (n + 1), 10 * (n + 1), Bitmap.Config.ARGB_8888));
		MainApplication.infoController.setMerchantInfo("天河区五山路1号", "张三", "13712345678", "五山小厨",
				b64[2], b64[1], b64[3], b64[0], "113.3612", "23.1247", "440100", "440000", ID);
		store.reviewMerchant("10001", true);
		delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("审核通过"));
		click(personalInfo(delivery), R.id.changeInfo);
		CompleteInfo ci = next(CompleteInfo.class);
		assertEquals("修改商家信息", text(ci, R.id.headName));
		waitFor(() -> text(ci, R.id.name).equals("五山小厨"));
		assertEquals(Arrays.asList("张三", "13712345678", "天河区五山路1号", ID, "广州市"), Arrays.asList(text(ci, R.id.contactPerson),
				text(ci, R.id.phone), text(ci, R.id.addressDetail), text(ci, R.id.idCode), text(ci, R.id.city)));
		showsPhotos(ci, 10, 20, 30, 40);

		type(ci, R.id.name, "五山新店");
		// Only the district is picked again; the city filled from stored data is kept.
		choose(openPicker(ci, R.id.chooseDist), "天河区");
		pickPhotos(ci);
		click(ci, R.id.submit);
		waitFor(ci::isFinishing);
		next(RegConfirm.class);
		assertStored(MOBILE, "五山新店");
	}

	/** 广州市 without a radius and 南山区 without a latitude: each is left out of its picker whole, and editing still fills the form. */
	@Test
	@SuppressWarnings("unchecked")
	public void placeWithNullNumber() throws Exception {
		// Reflection reaches the Store's private city and district lists; city 0 loses its radius
		// and district 2 its latitude, each set to JSON null.
		Field cities = Store.class.getDeclaredField("cities"), districts = Store.class.getDeclaredField("districts");
		cities.setAccessible(true);
		districts.setAccessible(true);
		((List<JSONObject>) cities.get(store)).get(0).put("radius", JSONObject.NULL);
		((List<JSONObject>) districts.get(store)).get(2).put("latitude", JSONObject.NULL);
		signIn(MOBILE, PASSWORD);
		delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("审核通过"));
		click(personalInfo(delivery), R.id.changeInfo);
		CompleteInfo ci = next(CompleteInfo.class);
		waitFor(() -> text(ci, R.id.name).equals("五山小厨"));
		AlertDialog picker = openPicker(ci, R.id.chooseCity);
		assertEquals(Arrays.asList("深圳市"), items(picker));
		choose(picker, "深圳市");
		assertEquals(Arrays.asList("福田区"), items(openPicker(ci, R.id.chooseDist)));
	}

	@Test
	public void viewInformation() throws Exception {
		signIn(MOBILE, PASSWORD);
		delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("审核通过"));
		PersonalInfo info = personalInfo(delivery);
		// The phone number is shown masked.
		assertEquals(Arrays.asList("五山小厨", "审核通过", "广州市天河区五山路371号", "李明", "138xxxx8000"), Arrays.asList(text(info, R.id.name),
				text(info, R.id.status), text(info, R.id.addressDetail), text(info, R.id.personName), text(info, R.id.phoneText)));
		// When the merchant is approved, tapping the status starts nothing; after a rejection the
		// same tap opens CompleteInfo.
		click(info, R.id.status);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(info, R.id.changeInfo);
		next(CompleteInfo.class);

		store.reviewMerchant("10001", false);
		backTo(delivery);
		waitFor(() -> text(delivery, R.id.status).equals("审核拒绝"));
		PersonalInfo rejected = personalInfo(delivery);
		assertEquals("审核拒绝", text(rejected, R.id.status));
		click(rejected, R.id.status);
		next(CompleteInfo.class);
	}
}
