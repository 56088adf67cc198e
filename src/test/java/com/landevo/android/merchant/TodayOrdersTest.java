/*
 * Exercises Delivery's order tabs against the harness store: orders are seeded for merchant
 * "10001", the app signs in and loads, and rows are read from the tab fragments' RecyclerView. The
 * private adapter is read by reflection, the list is laid out by hand so view holders exist, and
 * reload treats a replaced adapter list as a finished load. Thread stack scans find
 * DeliveryFragment's anonymous classes by their $N names, to check that overlapping loads list
 * each order once and that tickers end with their activity. Server-side effects are checked by
 * reading the store again by order id.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.personal.Complaint;
import com.landevo.android.merchant.adapter.DeliveryFragmetListAdapter;
import com.landevo.android.merchant.fragments.DeliveryFragment;
import com.landevo.android.merchant.fragments.FinishedFragment;
import com.landevo.android.merchant.tool.MainApplication;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TodayOrdersTest extends AppHarness {
	/**
	 * One minute in milliseconds; publishTime is moved back by minutesAgo of these.
	 */
	private static final long MIN = 60000;

	/**
	 * Seeds one order with a single source, a state and a publish time minutesAgo before now; the
	 * returned object carries the id the store gave it.
	 */
	private JSONObject order(String state, String dest, String source, long minutesAgo) throws Exception {
		return store.addOrder("10001", new JSONObject().put("destinationId", dest).put("sources", new JSONArray().put(source))
				.put("state", state).put("publishTime", System.currentTimeMillis() - minutesAgo * MIN));
	}

	/**
	 * Seeds an order with a rider attached, as the rider buttons (call, cancel taken order,
	 * complaint) need.
	 */
	private JSONObject ridden(String state) throws Exception {
		return store.addOrder("10001", new JSONObject().put("destinationId", "D1003").put("sources", new JSONArray().put("ELEME#77"))
				.put("state", state).put("riderUserId", "20001").put("riderMobile", "13900139000").put("riderRealName", "王师傅"));
	}

	/**
	 * Returns the store's current copy of the order; throws with the id when no order of merchant
	 * "10001" has it.
	 */
	private JSONObject server(String id) throws Exception {
		for (JSONObject o : store.ordersOf("10001")) if (o.getString("id").equals(id)) return o;
		throw new AssertionError(id);
	}

	/** Signs in, starts the app, waits for the tab's first load, then opens the tab (which loads again). */
	private <T extends Fragment> T open(Class<T> type, int tab, int rows) throws Exception {
		signIn(MOBILE, PASSWORD);
		Delivery d = launch();
		// This status text shows the merchant check finished before the fragments are searched.
		waitFor(() -> text(d, R.id.status).equals("审核通过"));
		T f = null;
		// If several fragments match, the last one wins.
		for (Fragment x : d.getSupportFragmentManager().getFragments()) if (type.isInstance(x)) f = type.cast(x);
		// An effectively final copy for the lambdas below.
		T g = f;
		// The first load must show exactly rows items, with the empty view shown only when rows is
		// 0.
		waitFor(() -> adapter(g).getItemCount() == rows && g.getView().findViewById(R.id.defaultSurface).getVisibility() == (rows == 0 ? View.VISIBLE : View.GONE));
		// Selecting the tab loads again, and the test waits for that load too.
		reload(g, () -> click(d, tab));
		return f;
	}

	private static DeliveryFragmetListAdapter adapter(Fragment f) throws Exception {
		// The field name as it is spelled in the fragments; reflection is needed because the field
		// is private.
		Field a = f.getClass().getDeclaredField("deliveryFragmetListAdapter");
		a.setAccessible(true);
		return (DeliveryFragmetListAdapter) a.get(f);
	}

	/** Runs the action and waits until the tab has replaced its rows with a fresh load. */
	private static void reload(Fragment f, Runnable action) throws Exception {
		// Compared by identity: a load is done once the adapter holds another list object, so a
		// load that only refilled the same list would never end this wait.
		List<?> before = adapter(f).mDatas;
		action.run();
		waitFor(() -> adapter(f).mDatas != before);
	}

	private static RecyclerView laidOut(Fragment f, int height) {
		RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.list);
		// A RecyclerView that was never measured and laid out has no children, and
		// findViewHolderForAdapterPosition would return null.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, height);
		return rv;
	}

	private static View row(Fragment f, int i) {
		// A height of 100000 lays out every row; order i is at adapter position i + 1 because
		// position 0 holds no order.
		return laidOut(f, 100000).findViewHolderForAdapterPosition(i + 1).itemView;
	}

	private static String t(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void tap(View row, int id) {
		row.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String hhmm(long t) {
		// Formats a time as the cancel and finish labels show it, in the default time zone.
		return new SimpleDateFormat("HH:mm").format(new Date(t));
	}

	/** The row shows label(mm:ss) with the time the order has waited, counted no earlier than since. */
	private static void assertWaited(Fragment f, int i, String label, JSONObject o, long since) throws Exception {
		String s = t(row(f, i), R.id.orderStatus);
		// Expects the label followed by (mm:ss), each part two digits.
		Matcher m = Pattern.compile(Pattern.quote(label) + "\\((\\d\\d):(\\d\\d)\\)").matcher(s);
		assertTrue(s, m.matches());
		// The shown wait in ms; e.g. "待派单(03:05)" is (3 * 60 + 5) * 1000 = 185000.
		long shown = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000, t = o.getLong("publishTime");
		// The bounds allow 1 s for truncation to whole seconds: an order published 180000 ms
		// before since must show at least 179000, and never more than now minus publish time.
		assertTrue(s, shown >= since - t - 1000 && shown <= System.currentTimeMillis() - t);
	}

	/** Live threads that are running code of the given class. */
	private static Set<Thread> running(String cls) {
		Set<Thread> s = new HashSet<>();
		// Scans one snapshot of all thread stacks; a thread counts if any frame belongs to the
		// class.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : e.getValue()) if (frame.getClassName().equals(cls)) s.add(e.getKey());
		return s;
	}

	private static void drag(View v, float from, float to) {
		long now = SystemClock.uptimeMillis();
		// A pull-down at x = 100: down at from, move and up at to, 50 ms apart, which the tests
		// use to refresh the list.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, from, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, to, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, to, 0));
	}

	@Test
	public void followTodaysOrders() throws Exception {
		// Published a day ago; the tab is expected to show 7 of these 8 seeded orders, leaving
		// this one out.
		order("DLVRD", "D1001", "MEITUAN#9", 1440);
		// No state is set; with two sources and a thank fee of 1.0 the row is expected to total
		// 11.0.
		JSONObject fresh = store.addOrder("10001", new JSONObject().put("destinationId", "D1001").put("sources", new JSONArray().put("MEITUAN#1").put("ELEME#2"))
				.put("thankFee", 1.0).put("publishTime", System.currentTimeMillis() - 2 * MIN));
		JSONObject resend = order("RESEND", "D1002", "OTHER#3", 3), packed = order("PACKED", "D1003", "ELEME#4", 4);
		JSONObject assigned = order("ASSIGNED", "D1004", "MEITUAN#5", 5), taken = order("TAKEN", "D1001", "MEITUAN#6", 6);
		// Still NEW but 40 minutes old, so the row shows it as timed out at the store's expiredAt.
		JSONObject expired = order("NEW", "D1002", "ELEME#7", 40);
		JSONObject system = order("CXCL_BY_SYSTEM", "D1003", "ELEME#8", 50);
		// Taken before the load, as the lower bound for the waited times.
		long since = System.currentTimeMillis();
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 7);
		Delivery d = (Delivery) f.getActivity();
		assertEquals(View.VISIBLE, d.findViewById(R.id.redCircle).getVisibility());
		// The two ended orders come first, ahead of the waiting and running ones.
		assertEquals("超时取消于" + hhmm(expired.getLong("expiredAt")), t(row(f, 0), R.id.orderStatus));
		assertEquals("系统异常，取消于" + hhmm(server(system.getString("id")).getLong("endTime")), t(row(f, 1), R.id.orderStatus));
		assertWaited(f, 2, "待派单", fresh, since);
		View r = row(f, 2);
		assertEquals("华南理工大学北区", t(r, R.id.address));
		assertEquals("阶梯计价 感谢费1.0", t(r, R.id.feeDetail));
		assertEquals("11.0", t(r, R.id.totalFee));
		ListView sources = (ListView) r.findViewById(R.id.orderSourceList);
		assertEquals("美团", t(sources.getChildAt(0), R.id.source));
		assertEquals("#2", t(sources.getChildAt(1), R.id.sourceId));
		assertWaited(f, 3, "待派单", resend, since);
		assertWaited(f, 4, "待抢单", packed, since);
		assertEquals("待取单", t(row(f, 5), R.id.orderStatus));
		assertEquals("已取单", t(row(f, 6), R.id.orderStatus));

		// A new order published now, picked up only by the pull-down refresh below.
		order("TB_SEND", "D1001", "OTHER#10", 0);
		RecyclerView rv = laidOut(f, 600);
		reload(f, () -> drag(rv, 50, 400));
		assertEquals(8, adapter(f).getItemCount());
		assertTrue(t(row(f, 2), R.id.orderStatus).startsWith("待发单("));
	}

	@Test
	public void overlappingReloadsListEachOrderOnce() throws Exception {
		order("CXCL_BY_SYSTEM", "D1003", "ELEME#8", 50);
		order("NEW", "D1001", "MEITUAN#1", 1);
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 2);
		// The anonymous class that loads the list; the $4 suffix depends on its declaration order
		// in DeliveryFragment.
		String loader = DeliveryFragment.class.getName() + "$4";
		// The test holds the store's monitor while switching tabs twice and until two loader
		// threads are seen running together.
		synchronized (store) {
			for (int i = 0; i < 2; i++) {
				f.getActivity().findViewById(R.id.finishedOrder).performClick();
				f.getActivity().findViewById(R.id.deliveryOrder).performClick();
			}
			while (running(loader).size() < 2) Thread.sleep(20);
		}
		while (!running(loader).isEmpty()) Thread.sleep(20);
		// Runs the results the loaders posted; two orders must show twice, not four times.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, adapter(f).getItemCount());
	}

	@Test
	public void rotatedScreenKeepsItsListAndTickersStopWithIt() throws Exception {
		// The anonymous ticker class in DeliveryFragment.
		String ticker = DeliveryFragment.class.getName() + "$1";
		// Tickers already running are excluded, so only those this activity starts are checked.
		Set<Thread> before = running(ticker);
		order("NEW", "D1001", "MEITUAN#1", 1);
		signIn(MOBILE, PASSWORD);
		ActivityController<Delivery> rotated = Robolectric.buildActivity(Delivery.class).setup();
		waitFor(() -> MainApplication.wetherLogin);
		// Recreating the activity stands for a rotation; the sleep lets the old instance's work
		// run on.
		rotated.recreate();
		Thread.sleep(1500);
		click(rotated.get(), R.id.deliveryOrder);
		Fragment shown = null;
		for (Fragment x : rotated.get().getSupportFragmentManager().getFragments()) if (x instanceof DeliveryFragment) shown = x;
		Fragment f = shown;
		waitFor(() -> adapter(f).getItemCount() == 1);
		// After destroy, each ticker thread started during this test must end.
		rotated.destroy();
		Set<Thread> live = running(ticker);
		live.removeAll(before);
		waitFor(() -> live.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void emptyDayThenLoadMore() throws Exception {
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 0);
		Delivery d = (Delivery) f.getActivity();
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.defaultSurface).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.redCircle).getVisibility());
		// Order i is published 12 - i minutes ago, so #0 is the oldest and #11 the newest.
		for (int i = 0; i < 12; i++) order("NEW", "D1001", "MEITUAN#" + i, 12 - i);
		reload(f, () -> drag(laidOut(f, 600), 50, 400));
		// The first page holds 10 of the 12.
		assertEquals(10, adapter(f).getItemCount());
		assertEquals(View.GONE, f.getView().findViewById(R.id.defaultSurface).getVisibility());
		// Scrolling to the end loads the rest; the oldest order, #0, ends up as the last row.
		laidOut(f, 600).scrollBy(0, 100000);
		waitFor(() -> adapter(f).getItemCount() == 12);
		assertEquals("#0", t(((ListView) row(f, 11).findViewById(R.id.orderSourceList)).getChildAt(0), R.id.sourceId));
	}

	@Test
	public void cancelWaitingOrder() throws Exception {
		JSONObject o = order("NEW", "D1001", "MEITUAN#1", 1);
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 1);
		reload(f, () -> tap(row(f, 0), R.id.cancelOrder));
		assertEquals("订单取消成功！", toast());
		assertEquals(0, adapter(f).getItemCount());
		JSONObject s = server(o.getString("id"));
		assertEquals("CXCL_BY_MANUAL", s.getString("orderState"));
		// The fragment at index 2 is taken to be the finished tab.
		FinishedFragment done = (FinishedFragment) f.getFragmentManager().getFragments().get(2);
		reload(done, () -> click(f.getActivity(), R.id.finishedOrder));
		assertEquals("手工取消于" + hhmm(s.getLong("endTime")), t(row(done, 0), R.id.orderStatus));
	}

	@Test
	public void cancelOrderRiderHasThenGiveUp() throws Exception {
		JSONObject o = ridden("TAKEN");
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 1);
		// The same button first asks the rider to confirm a cancel, and then, labelled
		// differently, withdraws that request.
		assertEquals("取消订单", t(row(f, 0), R.id.cancelTakenOrder));
		reload(f, () -> tap(row(f, 0), R.id.cancelTakenOrder));
		assertTrue(server(o.getString("id")).getBoolean("cxclToConfirm"));
		assertEquals("TAKEN", server(o.getString("id")).getString("orderState"));
		assertEquals("等待骑手确认取消", t(row(f, 0), R.id.orderStatus));
		assertEquals("放弃取消", t(row(f, 0), R.id.cancelTakenOrder));
		reload(f, () -> tap(row(f, 0), R.id.cancelTakenOrder));
		assertEquals("订单操作成功！", toast());
		assertFalse(server(o.getString("id")).getBoolean("cxclToConfirm"));
		assertEquals("已取单", t(row(f, 0), R.id.orderStatus));
		assertEquals("取消订单", t(row(f, 0), R.id.cancelTakenOrder));
	}

	@Test
	public void expiredOrderKnowOrResend() throws Exception {
		// Both orders are past expiry; the newer one (40 minutes) is row 0 and is cancelled first,
		// leaving the older one as row 0.
		JSONObject resent = order("NEW", "D1001", "MEITUAN#1", 45), known = order("NEW", "D1003", "ELEME#2", 40);
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 2);
		tap(row(f, 0), R.id.knowExpired);
		assertEquals("确定取消这个订单吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		reload(f, () -> { ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick(); });
		assertEquals("CXCL_BY_MANUAL", server(known.getString("id")).getString("orderState"));
		assertEquals(1, adapter(f).getItemCount());
		tap(row(f, 0), R.id.add);
		tap(row(f, 0), R.id.add);
		// Each add raises the thank fee by 0.5, but an expired row keeps the republish button
		// hidden; the fee travels with the resend.
		assertEquals(View.GONE, row(f, 0).findViewById(R.id.republish).getVisibility());
		tap(row(f, 0), R.id.resendOrder);
		assertEquals("确定重新发送这个订单吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		reload(f, () -> { ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick(); });
		JSONObject s = server(resent.getString("id"));
		assertEquals("RESEND", s.getString("orderState"));
		assertEquals(1.0, s.getDouble("thankFee"), 0);
		// One add gives a total of 5.5 in raiseThankFee, so the base is 5.0; two adds make the fee
		// 1.0 and the total 6.0.
		assertEquals(6.0, s.getDouble("totalFee"), 0);
		assertTrue(t(row(f, 0), R.id.orderStatus).startsWith("待派单("));
		assertEquals(View.VISIBLE, row(f, 0).findViewById(R.id.totalFee).getVisibility());
	}

	@Test
	public void raiseThankFee() throws Exception {
		JSONObject o = order("NEW", "D1001", "MEITUAN#1", 1);
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 1);
		tap(row(f, 0), R.id.add);
		assertEquals("0.5", t(row(f, 0), R.id.thankFee));
		assertEquals(View.VISIBLE, row(f, 0).findViewById(R.id.republish).getVisibility());
		assertEquals(View.GONE, row(f, 0).findViewById(R.id.orderOperation).getVisibility());
		reload(f, () -> tap(row(f, 0), R.id.republish));
		JSONObject s = server(o.getString("id"));
		assertEquals(0.5, s.getDouble("thankFee"), 0);
		assertEquals(5.5, s.getDouble("totalFee"), 0);
		assertEquals("5.5", t(row(f, 0), R.id.totalFee));
		assertEquals(View.GONE, row(f, 0).findViewById(R.id.republish).getVisibility());
	}

	@Test
	public void raiseThankFeeOfOrderThatExpiredMeanwhile() throws Exception {
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 0);
		// Publishing 30 minutes before expiresAt makes this order expire 8 s from now.
		long expiresAt = System.currentTimeMillis() + 8000;
		JSONObject o = store.addOrder("10001", new JSONObject().put("destinationId", "D1001").put("sources", new JSONArray().put("MEITUAN#1"))
				.put("publishTime", expiresAt - 30 * MIN));
		reload(f, () -> drag(laidOut(f, 600), 50, 400));
		assertTrue(t(row(f, 0), R.id.orderStatus).startsWith("待派单("));
		// The list is not reloaded, so the row still shows the order as waiting when the fee is
		// raised.
		waitFor(() -> System.currentTimeMillis() > expiresAt);
		tap(row(f, 0), R.id.add);
		tap(row(f, 0), R.id.add);
		reload(f, () -> tap(row(f, 0), R.id.republish));
		assertEquals("感谢费修改成功，已发新单！", toast());
		List<JSONObject> all = store.ordersOf("10001");
		// The store appends orders, so the new order is the last one.
		JSONObject again = all.get(all.size() - 1);
		// The expired order ends as CXCL and a NEW order with the same source and the raised fee
		// replaces it.
		assertEquals("CXCL", server(o.getString("id")).getString("orderState"));
		assertEquals("NEW", again.getString("orderState"));
		assertEquals("MEITUAN", again.getJSONArray("sourceIdList").getJSONObject(0).getString("orderSourceType"));
		assertEquals(1.0, again.getDouble("thankFee"), 0);
		assertEquals(6.0, again.getDouble("totalFee"), 0);
	}

	@Test
	public void refusalsShowTheServersReasonAndChangeNothing() throws Exception {
		JSONObject waiting = order("NEW", "D1001", "MEITUAN#1", 1), taken = ridden("TAKEN");
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 2);
		// The server changes after the list loaded, so both rows are stale and the app's requests
		// are refused.
		store.riderTakesOrder(waiting.getString("id"), "20002", "13900139001", "陈师傅");
		store.riderDeliversOrder(taken.getString("id"));
		// Row 1 is the waiting order; row 0 is the taken one.
		tap(row(f, 1), R.id.add);
		tap(row(f, 1), R.id.republish);
		waitFor(() -> "订单已被接单或已结束，不能修改感谢费".equals(toast()));
		assertEquals(0.0, server(waiting.getString("id")).getDouble("thankFee"), 0);
		tap(row(f, 0), R.id.cancelTakenOrder);
		waitFor(() -> "该订单当前不能取消".equals(toast()));
		assertEquals("DLVRD", server(taken.getString("id")).getString("orderState"));
		assertFalse(server(taken.getString("id")).getBoolean("cxclToConfirm"));
		tap(row(f, 0), R.id.complaint);
		Complaint c = next(Complaint.class);
		// Submitting without choosing a complaint type is refused and the screen stays open.
		click(c, R.id.submit);
		waitFor(() -> "申诉类型不正确".equals(toast()));
		assertFalse(c.isFinishing());
		assertTrue(store.complaints().isEmpty());
	}

	@Test
	public void callRider() throws Exception {
		ridden("ASSIGNED");
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 1);
		tap(row(f, 0), R.id.callRider);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the rider's mobile from the seeded order.
		assertEquals("tel:13900139000", dial.getDataString());
	}

	@Test
	public void complainAboutOrder() throws Exception {
		JSONObject o = ridden("TAKEN");
		DeliveryFragment f = open(DeliveryFragment.class, R.id.deliveryOrder, 1);
		tap(row(f, 0), R.id.complaint);
		Complaint c = next(Complaint.class);
		click(c, R.id.checkStatusLinear);
		click(c, R.id.checkQualityLinear);
		// Tapping the second option unchecks the first, so only one type is chosen.
		assertFalse(((CheckBox) c.findViewById(R.id.checkStatus)).isChecked());
		assertTrue(((CheckBox) c.findViewById(R.id.checkQuality)).isChecked());
		((EditText) c.findViewById(R.id.edit)).setText("骑手态度差");
		// The counter shows the five characters typed.
		assertEquals("5", text(c, R.id.editWordNum));
		click(c, R.id.submit);
		waitFor(c::isFinishing);
		assertEquals("提交成功", toast());
		JSONObject s = store.complaints().get(0);
		assertEquals(o.getString("id"), s.getString("orderId"));
		// The type sent for the checked quality option.
		assertEquals("SERVICE_PROBLEM", s.getString("complaintType"));
		assertEquals("骑手态度差", s.getString("content"));
	}

	@Test
	public void finishedTabListsTodaysDoneOrders() throws Exception {
		order("DLVRD", "D1001", "MEITUAN#9", 1440);
		JSONObject delivered = ridden("TAKEN");
		store.riderDeliversOrder(delivered.getString("id"));
		order("CMPL", "D1002", "ELEME#2", 30);
		order("CXCL_BY_MANUAL", "D1004", "OTHER#3", 40);
		order("NEW", "D1001", "MEITUAN#4", 1);
		// Three of the five seeded orders are expected: the one from a day ago and the
		// still-waiting one are left out.
		FinishedFragment f = open(FinishedFragment.class, R.id.finishedOrder, 3);
		// The order the rider just delivered is first, labelled with its server end time.
		assertEquals("完成于" + hhmm(server(delivered.getString("id")).getLong("endTime")), t(row(f, 0), R.id.orderStatus));
		assertEquals("五山科技广场", t(row(f, 0), R.id.address));
		assertTrue(t(row(f, 1), R.id.orderStatus).startsWith("完成于"));
		assertTrue(t(row(f, 2), R.id.orderStatus).startsWith("手工取消于"));
	}
}
