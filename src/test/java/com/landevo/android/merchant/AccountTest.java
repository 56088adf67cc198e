/*
 * Drives the merchant app's account screens under Robolectric against the per-test server that
 * AppHarness starts, and compares what each screen shows with the server's store. Most tests sign
 * in first, which stores the merchant row, then launch the app and open a screen from Delivery's
 * drawer, running the main looper while background calls answer. Helpers lay lists out at a fixed
 * size so their rows exist, map data indices to adapter positions past the header, and scroll or
 * drag to fire load-more and refresh. Some tests use reflection on the store or on activities to
 * change or read state that has no public access.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.info.ShowWebInfo;
import com.landevo.android.merchant.activity.personal.Bill;
import com.landevo.android.merchant.activity.personal.BillDetail;
import com.landevo.android.merchant.activity.personal.Complaint;
import com.landevo.android.merchant.activity.personal.HistoryOrder;
import com.landevo.android.merchant.activity.personal.PersonalAccount;
import com.landevo.android.merchant.activity.personal.PersonalInfo;
import com.landevo.android.merchant.activity.personal.Setting;
import com.landevo.android.merchant.adapter.HistoryOrdertListAdapter;
import com.landevo.android.merchant.data.OrderData;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {

	/** Signed in, from the launcher, waiting until Delivery knows the merchant. */
	private Delivery signedIn() throws Exception {
		// Signing in comes first so that the merchant row is stored before launch builds any
		// activity.
		signIn(MOBILE, PASSWORD);
		Delivery delivery = launch();
		waitFor(() -> MainApplication.wetherLogin);
		return delivery;
	}

	/**
	 * Returns the local time at the start of the given hour, the given number of days before
	 * today, with minutes, seconds and milliseconds zeroed so two calls in one test agree. For
	 * example, daysAgo(0, 0) is today's midnight and daysAgo(1, 0) is yesterday's, and together
	 * they bound yesterday's orders.
	 */
	private static long daysAgo(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Adds one order of merchant 10001 to the store, bound for destination D1004, with the given
	 * state, publish time and a single source label.
	 */
	private void addOrder(String state, long publishTime, String source) throws Exception {
		store.addOrder("10001", new JSONObject().put("destinationId", "D1004").put("state", state)
				.put("publishTime", publishTime).put("sources", new JSONArray().put(source)));
	}

	/**
	 * Measures and lays out the list at exactly 480 by 800 pixels on each call, because under
	 * Robolectric a RecyclerView binds no rows until it has been laid out; callers call it again
	 * after scrolling so the new position gets bound.
	 */
	private static XRecyclerView list(Activity activity) {
		XRecyclerView list = activity.findViewById(R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static int rows(Activity activity) {
		// Two positions of the wrapped adapter's count hold no data, the header at 0 being one of
		// them, so both are taken off.
		return list(activity).getAdapter().getItemCount() - 2;
	}

	/** The row of data index i, brought into view. */
	private static View row(Activity activity, int i) {
		// Data index i sits at adapter position i + 1 behind the header; scrolling there and
		// laying out again makes its view holder exist, without which
		// findViewHolderForAdapterPosition would return null.
		list(activity).scrollToPosition(i + 1);
		return list(activity).findViewHolderForAdapterPosition(i + 1).itemView;
	}

	private static String at(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Scrolls down to the end (from a little above it, so a list already there loads more too). */
	private static void scrollToEnd(Activity activity) {
		list(activity).scrollBy(0, -100);
		list(activity).scrollBy(0, 100000);
	}

	private static void pullDown(Activity activity) {
		XRecyclerView list = list(activity);
		// The drag must start with the list at its top, so it is scrolled to 0 and laid out again
		// before the touches.
		list.scrollToPosition(0);
		list(activity);
		long t = SystemClock.uptimeMillis();
		// Down at y 10, a move to y 400 and up there make a 390 pixel pull from the top, all
		// stamped with the same time t; the tests use it to reload the list from its first page.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/**
	 * Opens the bill list from the drawer of a freshly signed-in Delivery and returns once the
	 * loading indicator is hidden, that is, once the first page has answered.
	 */
	private Bill openBills() throws Exception {
		click(signedIn(), R.id.myBill);
		Bill bill = next(Bill.class);
		waitFor(() -> bill.findViewById(R.id.indicator).getVisibility() == View.GONE);
		return bill;
	}

	@Test
	public void billsListedFilteredAndPaged() throws Exception {
		// Nine delivered orders at noon, 4 to 12 days ago, add a bill for each of those days to
		// the ones the seeded orders already give, 12 in all as the later scroll shows; the bill
		// of 2 days ago is then marked paid offline, its id being the merchant id and the day as
		// yyyyMMdd.
		for (int d = 4; d <= 12; d++) addOrder("DLVRD", daysAgo(d, 12), "OTHER#B" + d);
		store.billPaid("10001-" + new SimpleDateFormat("yyyyMMdd").format(new Date(daysAgo(2, 12))), "OFFLINE_PAY");
		Bill bill = openBills();
		// The first page holds 10 of the 12 bills.
		assertEquals(10, rows(bill));

		// The expected amount sums totalFee over every stored order published from yesterday's
		// midnight up to today's, the day that row 0 stands for.
		long dayStart = daysAgo(1, 0);
		double amount = 0;
		for (JSONObject o : store.ordersOf("10001"))
			if (o.getLong("publishTime") >= dayStart && o.getLong("publishTime") < daysAgo(0, 0)) amount += o.getDouble("totalFee");
		View first = row(bill, 0);
		String day = new SimpleDateFormat("yyyy/MM/dd").format(new Date(dayStart));
		assertEquals(day, at(first, R.id.beginDate));
		assertEquals(day, at(first, R.id.endDate));
		// Yesterday's bill shows as its id a '#' followed by today's midnight in milliseconds, the
		// end of the day it covers.
		assertEquals("#" + daysAgo(0, 0), at(first, R.id.id));
		assertEquals(String.format("%.2f元", amount), at(first, R.id.settleAmount));
		assertEquals("3", at(first, R.id.quantity));
		assertEquals("-", at(first, R.id.reduction));
		assertEquals("-", at(first, R.id.discount));
		assertEquals("未支付", at(first, R.id.settleStatus));
		assertEquals(View.VISIBLE, first.findViewById(R.id.pay).getVisibility());
		// Row 1 is the bill of 2 days ago marked paid above, so it shows the offline payment type
		// and no pay button.
		View paid = row(bill, 1);
		assertEquals("已支付", at(paid, R.id.settleStatus));
		assertEquals("支付方式：线下支付", at(paid, R.id.settleType));
		assertEquals(View.GONE, paid.findViewById(R.id.pay).getVisibility());

		// The notPaid box hides the one paid bill among the 10 loaded, and a second click brings
		// all 10 back.
		click(bill, R.id.notPaid);
		waitFor(() -> rows(bill) == 9);
		click(bill, R.id.notPaid);
		waitFor(() -> rows(bill) == 10);

		// Loading the second page adds the last two bills, 11 and 12 days old.
		scrollToEnd(bill);
		waitFor(() -> rows(bill) == 12);
		// Coming back reloads every page shown, not only the last one.
		store.billPaid("10001-" + new SimpleDateFormat("yyyyMMdd").format(new Date(daysAgo(12, 12))), "OFFLINE_PAY");
		ShopInfoTest.backTo(bill);
		// Row 11 is the bill of 12 days ago, which sits on the second page.
		waitFor(() -> "已支付".equals(at(row(bill, 11), R.id.settleStatus)));
		assertEquals(12, rows(bill));
		scrollToEnd(bill);
		waitFor(() -> "已全部获取".equals(toast()));
		assertEquals(12, rows(bill));

		// After a refresh the box filters the refreshed list, not the one shown before it.
		store.billPaid("10001-" + new SimpleDateFormat("yyyyMMdd").format(new Date(daysAgo(3, 12))), "OFFLINE_PAY");
		// The refresh goes back to the first page, with row 2, the bill of 3 days ago, now paid;
		// the filter then hides days 2 and 3, leaving 8, because the paid bill of day 12 is no
		// longer loaded.
		pullDown(bill);
		waitFor(() -> rows(bill) == 10 && "已支付".equals(at(row(bill, 2), R.id.settleStatus)));
		click(bill, R.id.notPaid);
		waitFor(() -> rows(bill) == 8);
		click(bill, R.id.notPaid);
		waitFor(() -> rows(bill) == 10);

		// A refresh that finds no bills empties the list.
		Field orders = store.getClass().getDeclaredField("orders");
		orders.setAccessible(true);
		synchronized (store) {
			((List<?>) orders.get(store)).clear();
		}
		pullDown(bill);
		waitFor(() -> rows(bill) == 0);
	}

	@Test
	public void payingABillHandsPrepayToWeChatAndLeavesItUnpaid() throws Exception {
		// With only the seeded orders there are 3 bills, as the refresh below confirms.
		Bill bill = openBills();
		row(bill, 0).findViewById(R.id.pay).performClick();
		waitFor(() -> bill.findViewById(R.id.indicator).getVisibility() == View.GONE);
		// the SDK got the request (and, with no WeChat app here, could not send it)
		boolean sent = false;
		// Any log line under the SDK's tag that starts with sendReq failed counts as the request
		// having reached the SDK.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) sent |= item.msg.startsWith("sendReq failed");
		assertTrue(sent);
		// Nothing paid the bill on the server, so after a refresh it still reads unpaid.
		pullDown(bill);
		waitFor(() -> rows(bill) == 3);
		assertEquals("未支付", at(row(bill, 0), R.id.settleStatus));
	}

	@Test
	public void billDetailListsThatDaysDeliveredOrders() throws Exception {
		// A cancelled order yesterday at 9:00 must stay out of the detail, which lists 2 rows even
		// with it present.
		addOrder("CXCL", daysAgo(1, 9), "OTHER#X1");
		Bill bill = openBills();
		row(bill, 0).findViewById(R.id.sendOrderDetail).performClick();
		BillDetail detail = next(BillDetail.class);
		// Row 0 is the one-day bill of yesterday, so the title shows yesterday as yyyyMMdd at both
		// ends of the range.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date(daysAgo(1, 12)));
		assertEquals("账单详情\n(" + day + "-" + day + ")", text(detail, R.id.title));
		waitFor(() -> rows(detail) == 2);
		assertEquals("五山科技广场", at(row(detail, 0), R.id.address));
		assertEquals("华南理工大学北区", at(row(detail, 1), R.id.address));
	}

	@Test
	public void historyShowsPastOrdersWithStatesAndPages() throws Exception {
		// One cancelled order an hour old, the newest of all, plus 17 completed orders 5 days ago
		// at 8:00, one minute apart; with the seeded orders the history holds 22, and the first
		// page shows 20 of them.
		addOrder("CXCL", System.currentTimeMillis() - 3600000, "OTHER#X1");
		for (int i = 0; i < 17; i++) addOrder("CMPL", daysAgo(5, 8) + i * 60000, "OTHER#C" + i);
		click(signedIn(), R.id.historyOrder);
		HistoryOrder history = next(HistoryOrder.class);
		waitFor(() -> rows(history) == 20);
		View cancelled = row(history, 0);
		assertEquals("已取消", at(cancelled, R.id.status));
		assertEquals(Color.RED, ((TextView) cancelled.findViewById(R.id.status)).getCurrentTextColor());
		JSONObject o = null;
		// The order bound for D1003 is taken to be the one row 1 shows, the last match in the
		// store's list winning, and its fees build the expected fee text.
		for (JSONObject x : store.ordersOf("10001")) if (x.getString("destinationId").equals("D1003")) o = x;
		View done = row(history, 1);
		assertEquals("已完成", at(done, R.id.status));
		assertEquals(Color.GREEN, ((TextView) done.findViewById(R.id.status)).getCurrentTextColor());
		assertEquals("五山科技广场", at(done, R.id.address));
		assertEquals("基础配送费(上楼)" + o.getDouble("baseFee") + "元， 感谢费" + o.getDouble("thankFee") + "元， 共计"
				+ o.getDouble("totalFee") + "元。", at(done, R.id.feeDetail));
		// The adapter's data list is read by reflection to check the merchant coordinates that the
		// first order carries.
		Field adapter = HistoryOrder.class.getDeclaredField("orderListAdapter");
		adapter.setAccessible(true);
		OrderData first = ((HistoryOrdertListAdapter) adapter.get(history)).mDatas.get(0);
		assertEquals("113.347", first.merchantLongitude);
		assertEquals("23.155", first.merchantLatitude);

		// A failed load-more leaves its page to the next one.
		String token = MainApplication.accessToken;
		// With the token swapped for an invalid value, the load-more fails with the signed-out
		// toast; restoring the token lets a later scroll fetch the same page.
		MainApplication.accessToken = "expired";
		scrollToEnd(history);
		waitFor(() -> "登录已失效，请重新登录".equals(toast()));
		MainApplication.accessToken = token;
		// Each pass scrolls again so that load-more is asked for repeatedly, until the 2 missing
		// orders arrive and the list holds 22.
		waitFor(() -> {
			scrollToEnd(history);
			return rows(history) == 22;
		});
	}

	@Test
	public void refusedComplaintStopsTheIndicator() throws Exception {
		signedIn();
		// The complaint screen is built directly with the id of the merchant's first stored order
		// and is submitted with nothing entered.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Complaint.class)
				.putExtra("id", store.ordersOf("10001").get(0).getString("id"));
		Complaint complaint = Robolectric.buildActivity(Complaint.class, intent).setup().get();
		click(complaint, R.id.submit);
		waitFor(() -> complaint.findViewById(R.id.indicator).getVisibility() == View.GONE);
		assertFalse(complaint.isFinishing());
	}

	@Test
	public void balanceShownHiddenAndDetailOpensHistory() throws Exception {
		click(signedIn(), R.id.myAccount);
		PersonalAccount account = next(PersonalAccount.class);
		// The balance comes from the server; the eye button swaps it with "-" and back.
		waitFor(() -> text(account, R.id.balance).equals("268.50"));
		click(account, R.id.eye);
		assertEquals("-", text(account, R.id.balance));
		click(account, R.id.eye);
		assertEquals("268.50", text(account, R.id.balance));
		click(account, R.id.profitDetail);
		next(HistoryOrder.class);
	}

	@Test
	public void settingsOpenServerPagesAndAccountSecurity() throws Exception {
		// the drawer's entry (the order rows of the first page have "setting" views too)
		((View) signedIn().findViewById(R.id.myBill).getParent()).findViewById(R.id.setting).performClick();
		Setting setting = next(Setting.class);
		// Three parallel arrays give, index by index, each entry's view id, the title of the page
		// it opens and the page name in its URL.
		int[] ids = { R.id.law, R.id.userInstruction, R.id.aboutUs };
		String[] titles = { "隐私政策", "用户指南", "关于我们" };
		String[] pages = { "protocol_saler", "user_guide", "aboutus" };
		for (int i = 0; i < 3; i++) {
			click(setting, ids[i]);
			ShowWebInfo page = next(ShowWebInfo.class);
			assertEquals(titles[i], text(page, R.id.title));
			String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
			assertEquals(MainApplication.baseUrl + "/privacy/" + pages[i] + ".html", url);
			// Each URL is also fetched from the test server over HTTP, which must answer 200.
			assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		}
		click(setting, R.id.accountSecurity);
		next(PersonalInfo.class);
	}

	/**
	 * Builds the message WeChat would send back: aimed at this app's package, naming the app's
	 * appid, with the response written into the bundle and the SDK's message token added.
	 * MMessageActV2.send then starts the app's WeChat entry activity, which the caller builds with
	 * next.
	 */
	private static void weChatSends(BaseResp resp) {
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
		args.content = "weixin://sendresp?appid=" + MainApplication.appid;
		args.flags = MMessageActV2.Args.INVALID_FLAGS;
		args.bundle = new android.os.Bundle();
		resp.toBundle(args.bundle);
		args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
	}

	@Test
	public void weChatResponsesReachOnResp() throws Exception {
		// A cancelled payment response that carries the openId oPAY1.
		PayResp pay = new PayResp();
		pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		pay.openId = "oPAY1";
		weChatSends(pay);
		next(WXEntryActivity.class);
		// Idling the main looper lets the entry activity handle the response and show its toast.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Resp openid = oPAY1", toast());

		// An auth response shows two toasts, the openid one first and then the code.
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.openId = "oAUTH2";
		auth.code = "c0de";
		weChatSends(auth);
		next(WXEntryActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("Resp openid = oAUTH2"));
		assertEquals("code = c0de", toast());
	}

	@Test
	public void serverErrorsReachTheUserBeforeAndOnDelivery() throws Exception {
		// MainActivity runs with no stored merchant; once the public key is known, PersonalAccount
		// is built directly, and with no token its request is refused with the signed-out toast.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> MainApplication.publicKey != null);
		Robolectric.buildActivity(PersonalAccount.class).setup();
		waitFor(() -> "登录已失效，请重新登录".equals(toast()));

		ShadowToast.reset();
		signIn(MOBILE, PASSWORD);
		// The Delivery intent that MainActivity queued at the start is built only now, after
		// signIn has stored the row.
		Delivery delivery = next(Delivery.class);
		waitFor(() -> MainApplication.wetherLogin);
		signIn(MOBILE, PASSWORD); // signed in elsewhere: the app's token is no longer valid
		click(delivery, R.id.myBill);
		// The bill list's refused load shows the signed-out toast as well as 已全部获取, and the
		// loading indicator ends hidden.
		Bill bill = next(Bill.class);
		waitFor(() -> "已全部获取".equals(toast()));
		assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
		assertEquals(View.GONE, bill.findViewById(R.id.indicator).getVisibility());
	}

	@Test
	public void backTwiceClosesDelivery() throws Exception {
		Delivery delivery = launch();
		// The first back press only warns with a toast; a second press right after it closes
		// Delivery.
		delivery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertFalse(delivery.isFinishing());
		delivery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(delivery.isFinishing());
	}
}
