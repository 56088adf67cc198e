/*
 * Tests the merchant app's automatic order feature under Robolectric against the per-test server:
 * the on/off switch in Delivery's drawer and in Setting, the badge counting pending platform
 * orders, and the reminder screen that lists them. Tests sign in, wait until Delivery shows its
 * reviewed status, then open the reminder from the badge and compare its rows with the store's
 * pending orders. Several tests edit the store's private pending list by reflection while holding
 * the store's monitor. Some send the reminder's handler its reload message directly instead of
 * waiting for its timer.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.TextView;

import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.order.AutoOrderReminder;
import com.landevo.android.merchant.activity.order.ChooseDestination;
import com.landevo.android.merchant.activity.personal.Setting;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.Store;

public class AutoOrderTest extends AppHarness {

	/**
	 * Returns once Delivery shows 审核通过 as its status text; the tests below expect auto order to be
	 * on at that point.
	 */
	private Delivery signedIn() throws Exception {
		signIn(MOBILE, PASSWORD);
		Delivery delivery = launch();
		waitFor(() -> text(delivery, R.id.status).equals("审核通过"));
		return delivery;
	}

	/**
	 * Reads the flag as the server stores it, so a test can tell that a change reached the back
	 * end and not only the label.
	 */
	private boolean serverFlag() throws Exception {
		return store.merchantByMobile(MOBILE).getBoolean("autoOrderEnabled");
	}

	/**
	 * The badge becomes visible once pending orders are known; the 2 rows are the two seeded
	 * pending orders, 3001 and 3002.
	 */
	private AutoOrderReminder reminder(Delivery delivery) throws Exception {
		waitFor(() -> delivery.findViewById(R.id.numOfAutoOrder).getVisibility() == View.VISIBLE);
		click(delivery, R.id.numOfAutoOrder);
		AutoOrderReminder reminder = next(AutoOrderReminder.class);
		waitFor(() -> rows(reminder) == 2);
		return reminder;
	}

	/**
	 * A 5000 pixel tall layout leaves room for every row the tests use, so rows can be found by
	 * layout position without scrolling.
	 */
	private static RecyclerView list(Activity activity, int id) {
		RecyclerView list = activity.findViewById(id);
		list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 5000);
		return list;
	}

	private static int rows(AutoOrderReminder reminder) {
		// Two positions of the count hold no data, the header at 0 being one of them.
		return list(reminder, R.id.list).getAdapter().getItemCount() - 2;
	}

	/** Data row i of an XRecyclerView (the header takes position 0). */
	private static View row(Activity activity, int listId, int i) {
		return list(activity, listId).findViewHolderForLayoutPosition(i + 1).itemView;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void drawerSwitchTurnsAutoOrderOffAndOn() throws Exception {
		Delivery delivery = signedIn();
		assertTrue(((CheckBox) delivery.findViewById(R.id.autoOrderEnable)).isChecked());
		assertEquals("自动发单(已开启)", text(delivery, R.id.autoOrderEnableText));
		// Each click changes the flag on the server, and the label changes only after the answer,
		// hence the wait.
		click(delivery, R.id.autoOrderEnable);
		waitFor(() -> text(delivery, R.id.autoOrderEnableText).equals("自动发单(已关闭)"));
		assertTrue(ShadowToast.showedToast("修改成功"));
		assertFalse(serverFlag());
		click(delivery, R.id.autoOrderEnable);
		waitFor(() -> text(delivery, R.id.autoOrderEnableText).equals("自动发单(已开启)"));
		assertTrue(serverFlag());
	}

	@Test
	public void drawerSwitchRefusedKeepsOldLabel() throws Exception {
		Delivery delivery = signedIn();
		signIn(MOBILE, PASSWORD); // signed in elsewhere: the app's token is no longer valid
		// The refused change leaves the label, the checkbox and the server flag all at their old
		// on state.
		click(delivery, R.id.autoOrderEnable);
		waitFor(() -> ShadowToast.showedToast("修改失败"));
		assertEquals("自动发单(已开启)", text(delivery, R.id.autoOrderEnableText));
		assertTrue(((CheckBox) delivery.findViewById(R.id.autoOrderEnable)).isChecked());
		assertTrue(serverFlag());
	}

	@Test
	public void settingSwitchTurnsAutoOrderOff() throws Exception {
		Delivery delivery = signedIn();
		// a list row of the first page also has a view with this id: take the drawer's
		((View) delivery.findViewById(R.id.autoOrderEnable).getParent().getParent()).findViewById(R.id.setting).performClick();
		Setting setting = next(Setting.class);
		assertEquals("开启自动发单(当前已开启)", text(setting, R.id.autoOrderEnableText));
		// The Setting screen's switch writes the same server flag as the drawer's.
		click(setting, R.id.autoOrderEnable);
		waitFor(() -> text(setting, R.id.autoOrderEnableText).equals("开启自动发单(当前已关闭)"));
		assertTrue(ShadowToast.showedToast("修改成功"));
		assertFalse(serverFlag());
	}

	@Test
	public void badgeCountsPendingAutoOrders() throws Exception {
		Delivery delivery = signedIn();
		waitFor(() -> delivery.findViewById(R.id.numOfAutoOrder).getVisibility() == View.VISIBLE);
		// The badge count is the two seeded pending orders.
		assertEquals("2", text(delivery, R.id.numOfAutoOrder));
	}

	@Test
	public void reminderListsPendingOrdersAndPlaysSound() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every media source gets a 500 ms length, and each created player's shadow is kept so the
		// reminder's sound can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Order 3002 is expired before sign-in, so the reminder loads it already past its time.
		expire("3002");
		AutoOrderReminder reminder = reminder(signedIn());
		List<JSONObject> pending = store.pendingAutoOrders(store.merchantByMobile(MOBILE).getString("id"));
		View first = row(reminder, R.id.list, 0), second = row(reminder, R.id.list, 1);
		assertEquals("待确认订单1", text(first, R.id.orderIndex));
		assertEquals("饿了么#3001", text(first, R.id.orderSourceType) + text(first, R.id.index));
		assertEquals("华工北区12栋", text(first, R.id.clientWroteDestinationContent));
		assertEquals("华南理工大学北区", text(first, R.id.destinationAddress));
		assertFalse(((CheckBox) first.findViewById(R.id.upStairs)).isChecked());
		// The published time is the HH:mm of the first pending order in the store.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(pending.get(0).getLong("publishTime"))), text(first, R.id.publishedTime));
		// The first order's remaining time reads from 20 to 29 minutes in dark grey, while the
		// expired second order shows the timeout text in red.
		assertTrue(text(first, R.id.time), text(first, R.id.time).matches("剩余2\\d分钟"));
		assertEquals(0xff333333, ((TextView) first.findViewById(R.id.time)).getCurrentTextColor());
		assertEquals("美团#3002", text(second, R.id.orderSourceType) + text(second, R.id.index));
		assertEquals("", text(second, R.id.destinationAddress));
		assertTrue(text(second, R.id.time), text(second, R.id.time).startsWith("超时"));
		assertEquals(0xffff4444, ((TextView) second.findViewById(R.id.time)).getCurrentTextColor());
		// The raw resource id is checked to be auto_order, the sound that the first player must
		// have loaded and started.
		assertEquals("auto_order", reminder.getResources().getResourceEntryName(2131492865));
		assertFalse(players.isEmpty());
		assertEquals(DataSource.toDataSource(reminder, Uri.parse("android.resource://" + reminder.getPackageName() + "/2131492865")),
				players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The empty-list surface stays hidden while rows exist.
		assertEquals(View.GONE, reminder.findViewById(R.id.defaultSurface).getVisibility());
		// the minute's tick (message 15 of the reload timer) shows a newly arrived platform order
		store.autoOrderArrives(store.merchantByMobile(MOBILE).getString("id"), "OTHER", "A9", "东门", null, false, 0);
		reminder.mHandler.sendEmptyMessage(15);
		waitFor(() -> rows(reminder) == 3);
		assertEquals("其他#A9", text(row(reminder, R.id.list, 2), R.id.orderSourceType) + text(row(reminder, R.id.list, 2), R.id.index));
	}

	@Test
	public void chosenDestinationGoesIntoItsRow() throws Exception {
		AutoOrderReminder reminder = reminder(signedIn());
		// Row 1, order 3002, has no destination yet, and its button opens the chooser.
		row(reminder, R.id.list, 1).findViewById(R.id.chooseDestination).performClick();
		ChooseDestination choose = next(ChooseDestination.class);
		// Five adapter positions leave three data rows, the last of which is data row 2.
		waitFor(() -> list(choose, R.id.destinationList).getAdapter().getItemCount() == 5);
		View last = row(choose, R.id.destinationList, 2);
		assertEquals("华南农业大学华山区", text(last, R.id.name));
		last.performClick();
		assertTrue(choose.isFinishing());
		// The chooser's result is handed back to the reminder by hand, pairing the request intent
		// it started with the code and intent the chooser set, as Android would on return.
		shadowOf(reminder).receiveResult(shadowOf(reminder).getNextStartedActivityForResult().intent,
				shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		// Only the chosen row takes the new destination; row 0 keeps its own.
		assertEquals("华南农业大学华山区", text(row(reminder, R.id.list, 1), R.id.destinationAddress));
		assertEquals("华南理工大学北区", text(row(reminder, R.id.list, 0), R.id.destinationAddress));
	}

	@Test
	public void confirmAndCancelPendingOrders() throws Exception {
		AutoOrderReminder reminder = reminder(signedIn());
		String merchantId = store.merchantByMobile(MOBILE).getString("id");
		// Order 3002 has no destination, so confirming it only warns; order 3001 has one and goes
		// through a confirm dialog.
		row(reminder, R.id.list, 1).findViewById(R.id.confirm).performClick();
		assertEquals("请先选择目的地", toast());
		row(reminder, R.id.list, 0).findViewById(R.id.confirm).performClick();
		assertEquals("确定发布订单：饿了么#3001吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
		waitFor(() -> ShadowToast.showedToast("确认成功"));
		// The confirmed order leaves the list and appears in the store as a NEW order with 3001's
		// destination and source.
		assertEquals(1, rows(reminder));
		JSONObject order = store.ordersOf(merchantId).stream().filter(o -> o.optString("orderState").equals("NEW")).findFirst().get();
		assertEquals("D1001", order.getString("destinationId"));
		assertEquals("3001", order.getJSONArray("sourceIdList").getJSONObject(0).getString("sourceId"));
		// After the confirm, 3002 has moved up to row 0.
		row(reminder, R.id.list, 0).findViewById(R.id.cancel).performClick();
		assertEquals("确认取消订单：美团#3002吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
		waitFor(() -> ShadowToast.showedToast("取消成功"));
		// Cancelling the last pending order empties the store's pending list, and the empty-list
		// surface shows.
		assertEquals(0, rows(reminder));
		assertTrue(store.pendingAutoOrders(merchantId).isEmpty());
		assertEquals(View.VISIBLE, reminder.findViewById(R.id.defaultSurface).getVisibility());
	}

	@Test
	public void rowsReusedWhileScrollingShowTheirOwnOrder() throws Exception {
		AutoOrderReminder reminder = reminder(signedIn());
		// Six more platform orders, A1 to A6, arrive with their boolean argument alternating true
		// and false; with the two seeded ones the pending list reaches 8.
		for (int i = 1; i <= 6; i++) store.autoOrderArrives(store.merchantByMobile(MOBILE).getString("id"), "OTHER", "A" + i, "东门", null, i % 2 == 1, 0);
		Field field = Store.class.getDeclaredField("pending");
		field.setAccessible(true);
		synchronized (store) {
			((List<JSONObject>) field.get(store)).get(7).put("expiredAt", JSONObject.NULL); // A6 has no expiry
		}
		reminder.mHandler.sendEmptyMessage(15);
		waitFor(() -> rows(reminder) == 8);
		// a list about one row high, scrolled to the end and back a step at a time
		RecyclerView list = reminder.findViewById(R.id.list);
		// Shrinking the list to 300 pixels makes it reuse row views as it scrolls.
		list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 300);
		// Thirty steps of 100 pixels go past the end; layout position 8 is data row 7, A6, whose
		// time must be blank because it has no expiry, not a value left behind in a reused view.
		for (int k = 0; k < 30; k++) list.scrollBy(0, 100);
		View a6 = list.findViewHolderForLayoutPosition(8).itemView;
		assertEquals("#A6", text(a6, R.id.index));
		assertEquals("", text(a6, R.id.time));
		for (int k = 0; k < 30; k++) list.scrollBy(0, -100);
		// Back at the top, layout position 2 is order 3002 again and must show its own unchecked
		// upStairs box, not a state from another order bound to the same view on the way down.
		View second = list.findViewHolderForLayoutPosition(2).itemView;
		assertEquals("#3002", text(second, R.id.index));
		assertFalse(((CheckBox) second.findViewById(R.id.upStairs)).isChecked());
	}

	@Test
	public void reminderTimersStopWhenItCloses() throws Exception {
		Delivery delivery = signedIn();
		waitFor(() -> delivery.findViewById(R.id.numOfAutoOrder).getVisibility() == View.VISIBLE);
		click(delivery, R.id.numOfAutoOrder);
		// The reminder is built by hand through a controller so it can be paused, stopped and
		// destroyed in that order.
		ActivityController<AutoOrderReminder> screen = Robolectric.buildActivity(AutoOrderReminder.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Waiting 1.5 s, more than one second, gives a per-second redraw time to be posted again
		// if its timer were still running.
		Thread.sleep(1500);
		assertFalse(screen.get().mHandler.hasMessages(2)); // the second's redraw timer has stopped
	}

	/** The platform order with that source id arrived 40 minutes ago, so it has expired. */
	private void expire(String sourceId) throws Exception {
		Field field = Store.class.getDeclaredField("pending");
		field.setAccessible(true);
		synchronized (store) {
			for (JSONObject a : (List<JSONObject>) field.get(store)) {
				if (a.getJSONArray("sourceIdList").getJSONObject(0).getString("sourceId").equals(sourceId)) {
					// Sets both publish times 40 minutes back and the expiry 30 minutes after
					// that, so the order expired 10 minutes ago; a source id with no match changes
					// nothing.
					long t = System.currentTimeMillis() - 40 * 60000L;
					a.put("publishTime", t).put("originalOrderDateTime", t).put("expiredAt", t + 30 * 60000L);
				}
			}
		}
	}
}
