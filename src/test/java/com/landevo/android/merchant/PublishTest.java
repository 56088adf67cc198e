/*
 * Drives the order-publishing form inside Delivery's DistributionFragment against the harness's
 * Store. It covers destination choice, per-row pricing, order source and code, submission, and the
 * merchant-status gate. Most tests call start() first, which signs the fixed merchant in, launches
 * Delivery and captures the fragment's root view in form. The row helpers lay out the distribution
 * list before each lookup so that its child views exist. Results are checked on screen and in the
 * orders the Store records for merchant 10001.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.login.Login;
import com.landevo.android.merchant.activity.order.ChooseDestination;
import com.landevo.android.merchant.dialog.CompleteInfoDialog;
import com.landevo.android.merchant.dialog.ResubmitOrderReminder;
import com.landevo.android.merchant.fragments.DistributionFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class PublishTest extends AppHarness {

	/**
	 * Both are set by start(); if no DistributionFragment is attached, form keeps its previous
	 * value, which is null on first use.
	 */
	private Delivery delivery;
	private View form;

	/**
	 * The fragments are scanned only after the status reaches the approved text. Calling start()
	 * again relaunches Delivery, which orderRowsKeepSourceAndCodes uses to see what outlives the
	 * activity.
	 */
	private void start() throws Exception {
		signIn(MOBILE, PASSWORD);
		delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("审核通过"));
		for (Fragment f : delivery.getSupportFragmentManager().getFragments())
			if (f instanceof DistributionFragment) form = f.getView();
	}

	private String formText(int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/**
	 * Measures and lays out at a fixed 1080x1920 so the list creates its child views; getChildAt
	 * and findViewHolderForAdapterPosition below read those children.
	 */
	private static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1080, 1920);
	}

	/** Opens ChooseDestination from the form and waits for its list. */
	private ChooseDestination chooser() throws Exception {
		form.findViewById(R.id.inputAddress).performClick();
		ChooseDestination c = next(ChooseDestination.class);
		RecyclerView list = c.findViewById(R.id.destinationList);
		// rows() skips the first and last adapter positions, so a count above 2 means at least one
		// named row is present.
		waitFor(() -> list.getAdapter().getItemCount() > 2);
		return c;
	}

	/** The names of the chooser's rows, as shown. */
	private static String rows(ChooseDestination c) {
		RecyclerView list = c.findViewById(R.id.destinationList);
		layout(list);
		StringBuilder s = new StringBuilder();
		// Positions 0 and count-1 are left out. With 5 adapter items, positions 1 to 3 give three
		// names, each ending in ';', as in chooseDestination's first assertion.
		for (int i = 1; i < list.getAdapter().getItemCount() - 1; i++)
			s.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText()).append(';');
		return s.toString();
	}

	/**
	 * row is an adapter position, so 3 is the third listed name. The click only sets the chooser's
	 * result, so the code and intent are handed to Delivery by hand; that is how the address
	 * reaches the form.
	 */
	private void pick(ChooseDestination c, int row) {
		RecyclerView list = c.findViewById(R.id.destinationList);
		layout(list);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		ShadowActivity sc = shadowOf(c);
		shadowOf(delivery).receiveResult(c.getIntent(), sc.getResultCode(), sc.getResultIntent());
	}

	private ListView list() {
		ListView list = form.findViewById(R.id.distributionList);
		layout(list);
		return list;
	}

	/**
	 * i is a child index in the laid-out distribution list, not an order number.
	 */
	private View row(int i, int id) {
		return list().getChildAt(i).findViewById(id);
	}

	/**
	 * Idles the main looper so work posted by the click, such as a price update or a popup, has
	 * run before the next read.
	 */
	private void tap(int i, int id) {
		row(i, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the row's source popup, then clicks the option with the given id in the newest popup
	 * window; idling again lets the row show the choice.
	 */
	private void source(int i, int choice) {
		tap(i, R.id.orderSource);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void code(int i, String code) {
		((EditText) row(i, R.id.orderCode)).setText(code);
	}

	/** The stand-in's live merchant row (its store offers no setter for status or shop place). */
	@SuppressWarnings("unchecked")
	private JSONObject merchant() throws Exception {
		// Reaches the Store's private merchants list by reflection. Tests change the first entry
		// in place, such as its coordinates or checkStatus, before launching so the app sees the
		// change.
		Field f = Store.class.getDeclaredField("merchants");
		f.setAccessible(true);
		return ((List<JSONObject>) f.get(store)).get(0);
	}

	/**
	 * Only the first sourceIdList entry of each order is compared, which matches the single-entry
	 * list asserted in submitPublishesOrder.
	 */
	private List<JSONObject> published(String type, String id) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : store.ordersOf("10001")) {
			JSONObject s = o.getJSONArray("sourceIdList").getJSONObject(0);
			if (s.getString("orderSourceType").equals(type) && s.getString("sourceId").equals(id)) l.add(o);
		}
		return l;
	}

	private void submit() {
		form.findViewById(R.id.submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Asserting the newest dialog is showing makes a missing confirmation fail here rather than on
	 * a later lookup.
	 */
	private static void agree() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.agree).performClick();
	}

	private static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void chooseDestination() throws Exception {
		start();
		ChooseDestination c = chooser();
		assertEquals("华南理工大学北区;五山科技广场;华南农业大学华山区;", rows(c));
		((TextView) c.findViewById(R.id.chooseDestination)).setText("huanan");
		// The filter text narrows the list to the two names asserted; the wait covers the list
		// reloading after the text changes.
		waitFor(() -> rows(c).equals("华南理工大学北区;华南农业大学华山区;"));
		c.findViewById(R.id.reset).performClick();
		assertEquals("", text(c, R.id.chooseDestination));
		// Splitting "a;b;c;" on ';' gives three parts because Java drops trailing empty strings,
		// so this waits for all three rows to return.
		waitFor(() -> rows(c).split(";").length == 3);
		pick(c, 3);
		assertTrue(c.isFinishing());
		assertEquals("华南农业大学华山区", formText(R.id.address));
		// For this destination the form shows a tiered-rate summary in priceInfo and hides the
		// price view, unlike the numeric price in the next test.
		waitFor(() -> formText(R.id.priceInfo).equals("今日累计1单，当前费率5，离下一阶梯还有10单。"));
		assertEquals(View.GONE, form.findViewById(R.id.price).getVisibility());
	}

	@Test
	public void priceFollowsRowsUpstairsAndThankFee() throws Exception {
		// Moving the merchant's coordinates before start changes which destinations the chooser
		// lists (two other names here) and how the form prices them.
		merchant().put("longitude", 113.2990).put("latitude", 23.0960);
		start();
		ChooseDestination c = chooser();
		assertEquals("中山大学南校区;康乐村;", rows(c));
		pick(c, 2);
		// Expected totals, in order: 6.0 for one row, and 12.0 once a similar row is added.
		// Upstairs on child 2 gives 16.0, and two add taps give 17.0 with that fee at 1.0, so one
		// tap is 0.5. One subtract gives 16.5, clear then subtract gives 16.0 with the fee at 0.0,
		// and one delete gives 8.0.
		waitFor(() -> formText(R.id.price).equals("6.0"));
		assertEquals("平均分配到各单", formText(R.id.priceInfo));
		form.findViewById(R.id.addSimilarOne).performClick();
		waitFor(() -> formText(R.id.price).equals("12.0"));
		tap(2, R.id.upStairs);
		assertEquals("上楼", ((TextView) row(2, R.id.upStairsText)).getText().toString());
		waitFor(() -> formText(R.id.price).equals("16.0"));
		tap(2, R.id.add);
		tap(2, R.id.add);
		assertEquals("17.0", formText(R.id.price));
		assertEquals("1.0", ((TextView) row(2, R.id.thankFee)).getText().toString());
		tap(2, R.id.substract);
		assertEquals("16.5", formText(R.id.price));
		tap(2, R.id.clear);
		tap(2, R.id.substract);
		assertEquals("16.0", formText(R.id.price));
		assertEquals("0.0", ((TextView) row(2, R.id.thankFee)).getText().toString());
		tap(0, R.id.delete);
		waitFor(() -> formText(R.id.price).equals("8.0"));
		tap(0, R.id.delete);
		assertEquals(2, list().getChildCount());
	}

	@Test
	public void orderRowsKeepSourceAndCodes() throws Exception {
		start();
		source(0, R.id.meituan);
		assertEquals("美团", ((TextView) row(0, R.id.orderSourceText)).getText().toString());
		// A similar row copies the first row's source. Changing row 1's source later leaves row 0
		// unchanged, so the rows do not share that field.
		form.findViewById(R.id.addSimilarOne).performClick();
		assertEquals("美团", ((TextView) row(1, R.id.orderSourceText)).getText().toString());
		code(0, "12");
		code(1, "13");
		assertEquals("12", ((TextView) row(0, R.id.orderCode)).getText().toString());
		assertEquals("13", ((TextView) row(1, R.id.orderCode)).getText().toString());
		source(1, R.id.eleme);
		assertEquals("美团", ((TextView) row(0, R.id.orderSourceText)).getText().toString());
		assertEquals("饿了么", ((TextView) row(1, R.id.orderSourceText)).getText().toString());
		// After the relaunch the first row shows the last source chosen, which was row 1's, so the
		// choice outlives the activity.
		start();
		assertEquals("饿了么", ((TextView) row(0, R.id.orderSourceText)).getText().toString());
	}

	@Test
	public void submitPublishesOrder() throws Exception {
		start();
		submit();
		// The incomplete-form toast appears with nothing filled in. It appears again after only a
		// destination and a code are set, before a source is chosen.
		assertEquals("请将信息填写完整", toast());
		pick(chooser(), 3);
		waitFor(() -> formText(R.id.price).equals("5.0"));
		code(0, "12");
		submit();
		assertEquals("请将信息填写完整", toast());
		source(0, R.id.eleme);
		tap(1, R.id.upStairs);
		// Upstairs on child 1 lifts the price from 5.0 to 6.0, and one add gives the 0.5 thank fee
		// stored below, so totalFee is 6.0 + 0.5 = 6.5.
		waitFor(() -> formText(R.id.price).equals("6.0"));
		tap(1, R.id.add);
		submit();
		// The confirmation dialog shows the address and "source#code" before agree sends the
		// order.
		assertEquals("华南农业大学华山区", dialogText(R.id.orderAddress));
		assertEquals("饿了么#12", dialogText(R.id.orderSource));
		agree();
		waitFor(() -> "发单成功！".equals(toast()));
		List<JSONObject> l = published("ELEME", "12");
		assertEquals(1, l.size());
		JSONObject o = l.get(0);
		assertEquals("NEW", o.getString("orderState"));
		assertEquals("D1002", o.getString("destinationId"));
		assertEquals(1, o.getJSONArray("sourceIdList").length());
		assertEquals(true, o.getBoolean("deliverToRoom"));
		assertEquals(0.5, o.getDouble("thankFee"), 0);
		assertEquals(6.0, o.getDouble("deliveryFee"), 0);
		assertEquals(6.5, o.getDouble("totalFee"), 0);
		// A successful publish resets the form to its empty state, so leftover rows cannot be sent
		// twice.
		assertEquals("请输入配送地址", formText(R.id.address));
		assertEquals("0.0", formText(R.id.price));
		assertEquals("计费策略", formText(R.id.priceInfo));
		assertEquals("", ((TextView) row(0, R.id.orderCode)).getText().toString());
		assertEquals("0.0", ((TextView) row(1, R.id.thankFee)).getText().toString());
	}

	@Test
	public void duplicateSourceIsResubmitted() throws Exception {
		// Seeds an existing order for merchant 10001 with the same source and code. The first
		// agree then brings up ResubmitOrderReminder, and the count stays 1 until that reminder is
		// agreed to as well.
		store.addOrder("10001", new JSONObject().put("destinationId", "D1001").put("sources", new JSONArray().put("MEITUAN#12")));
		start();
		pick(chooser(), 3);
		waitFor(() -> formText(R.id.price).equals("5.0"));
		source(0, R.id.meituan);
		code(0, "12");
		submit();
		agree();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ResubmitOrderReminder);
		// The reminder reuses the orderAddress view to list the duplicate sources, each followed
		// by ", ".
		assertEquals("美团#12, ", dialogText(R.id.orderAddress));
		assertEquals(1, published("MEITUAN", "12").size());
		agree();
		waitFor(() -> "发单成功！".equals(toast()));
		assertEquals(2, published("MEITUAN", "12").size());
	}

	@Test
	public void failedPublishShowsServerMessageAndAllowsRetry() throws Exception {
		start();
		pick(chooser(), 3);
		waitFor(() -> formText(R.id.price).equals("5.0"));
		source(0, R.id.otherSource);
		code(0, "A7");
		// The Store's private quotes map is emptied through reflection before submit, and the
		// publish then fails with the toast below. No order is recorded, the address stays, and
		// submit reopens a dialog, so the user can try again.
		Field f = Store.class.getDeclaredField("quotes");
		f.setAccessible(true);
		((Map<?, ?>) f.get(store)).clear();
		submit();
		agree();
		waitFor(() -> "价格已失效，请重新计价".equals(toast()));
		assertEquals(0, published("OTHER", "A7").size());
		assertEquals("华南农业大学华山区", formText(R.id.address));
		submit();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void publishingNeedsActiveMerchant() throws Exception {
		delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("已退出"));
		// While signed out, the submit button reads as a login prompt and opens Login.
		assertEquals("未登录", text(delivery, R.id.submit));
		click(delivery, R.id.submit);
		next(Login.class);
		signIn(MOBILE, PASSWORD);
		// Each case sets checkStatus, relaunches and waits for its status text. REGD expects a
		// CompleteInfoDialog on submit; the other three expect the given toast.
		String[][] cases = { { "REGD", "未完善信息", null }, { "TBAP", "审核中", "账户审核中，不能发单" },
				{ "RSTD", "账户被禁", "账户被禁，不能发单" }, { "RJCT", "审核拒绝", "审核拒绝，不能发单" } };
		for (String[] k : cases) {
			merchant().put("checkStatus", k[0]);
			delivery = launch();
			waitFor(() -> text(delivery, R.id.status).equals(k[1]));
			// Toasts are reset and any dialog left by the launch is dismissed. For REGD this is
			// the launch's own completion prompt, so the isShowing check below proves submit
			// opened a new one.
			ShadowToast.reset();
			Dialog before = ShadowDialog.getLatestDialog();
			if (before != null) before.dismiss();
			click(delivery, R.id.submit);
			if (k[2] == null) assertTrue(ShadowDialog.getLatestDialog() instanceof CompleteInfoDialog && ShadowDialog.getLatestDialog().isShowing());
			else assertEquals(k[2], toast());
		}
	}
}
