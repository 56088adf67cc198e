/*
 * Shows the merchant's finished order history as a paged list with pull-to-refresh and load-more.
 * Each load runs on a new background thread, which asks orderController for one page of orders in
 * three fixed states, turns each JSON object into an OrderData and sends the batch in a Message to
 * activityHandler. handle() then replaces or extends the adapter's data, based on the message
 * code. PAGE is shared between the listener and handle(): refresh resets it, and it only advances
 * once a load-more actually returns orders.
 */
package com.landevo.android.merchant.activity.personal;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.adapter.HistoryOrdertListAdapter;
import com.landevo.android.merchant.data.OrderData;
import com.landevo.android.merchant.data.OrderSourceData;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class HistoryOrder extends AbstractActivity {

    View back;
    GifImageView indicatorView;
    private ActivityHandler activityHandler = new ActivityHandler(this);
    XRecyclerView orderList;
    private HistoryOrdertListAdapter orderListAdapter;
    /**
     * Zero-based index of the last page shown. Refresh resets it to 0 and each load-more that
     * brings orders adds one, so the third such load-more asks for page 3 with 20 rows.
     */
    int PAGE = 0;
    /**
     * Rows asked for on every request, for both refresh and load-more.
     */
    final int SIZE = 20;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_order);
        showStatusBar();
        // The header view's height is set to the status bar height, so content is laid out below
        // the status bar.
        int statusBarHeight = getStatusBarHeight();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) head.getLayoutParams();
        linearParams.height = statusBarHeight;
        head.setLayoutParams(linearParams); //使设置好的布局参数应用到控件

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        indicatorView = (GifImageView) findViewById(R.id.indicator);
        // The loading GIF stays visible until the first replace result reaches handle().
        indicatorView.setVisibility(View.VISIBLE);
        orderList = (XRecyclerView) findViewById(R.id.list);
        // The adapter starts empty and only changes through setData/addData in handle().
        LinkedList<OrderData> data = new LinkedList<OrderData>();
        orderListAdapter = new HistoryOrdertListAdapter(this, data, activityHandler);
        orderList.setAdapter(orderListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        orderList.setLayoutManager(layoutManager);
        orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh always goes back to the first page and replaces the whole list.
                PAGE = 0;
                getData(PAGE, SIZE, false);
            }

            @Override
            public void onLoadMore() {
                // PAGE is not changed here; handle() raises it only if the page came back
                // non-empty. With PAGE = 2 this asks for page 3, and if that page is empty PAGE
                // stays 2, so the next load-more asks for page 3 again.
                getData(PAGE + 1, SIZE, true);
            }
        });
        // The first load uses page 0 in replace mode, so it also hides the indicator.
        getData(PAGE, SIZE, false);
    }

    /**
     * Fetches one page and reports it back; wetherAppend only selects the message code, and so
     * whether handle() appends or replaces.
     */
    private void getData(final int page, final int size, final boolean wetherAppend) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only orders in these three states are requested; the two null arguments are
                // passed through unchanged.
                String[] orderStates = new String[]{"DLVRD", "CMPL", "CXCL"};
                // A null result is treated as no orders, and an empty batch is still sent so the
                // list's refresh or load-more spinner is stopped.
                JSONArray data = MainApplication.orderController.getList(MainApplication.merchantId, MainApplication.accessToken, page, orderStates, null, null, size);
                LinkedList<OrderData> nowOrderData = new LinkedList<OrderData>();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            // Each order is parsed in its own try block. If a required key is
                            // missing or has the wrong type, that order is dropped before the add
                            // below, and the other orders in the page are kept.
                            JSONObject tmp = data.getJSONObject(i);
                            OrderData tmpOrderData = new OrderData();
                            tmpOrderData.id = tmp.getString("id");
                            tmpOrderData.merchantUserId = tmp.getString("merchantUserId");
                            tmpOrderData.merchantName = tmp.getString("merchantName");
                            tmpOrderData.merchantLongitude = tmp.getString("merchantLongitude");
                            tmpOrderData.merchantLatitude = tmp.getString("merchantLatitude");
                            tmpOrderData.merchantAddress = tmp.getString("merchantAddress");
                            tmpOrderData.bizRegionCode = tmp.getString("bizRegionCode");
                            tmpOrderData.bizRegionName = tmp.getString("bizRegionName");
                            tmpOrderData.destinationId = tmp.getString("destinationId");
                            tmpOrderData.destinationName = tmp.getString("destinationName");
                            tmpOrderData.quantity = tmp.getString("quantity");
                            tmpOrderData.clientContact = tmp.getString("clientContact");
                            tmpOrderData.clientPhone = tmp.getString("clientPhone");
                            tmpOrderData.contactedTime = tmp.getString("contactedTime");
                            tmpOrderData.totalFee = tmp.getDouble("totalFee");
                            tmpOrderData.deliveryFee = tmp.getDouble("deliveryFee");
                            tmpOrderData.baseFee = tmp.getDouble("baseFee");
                            tmpOrderData.thankFee = tmp.getDouble("thankFee");
                            tmpOrderData.deliverToRoom = tmp.getBoolean("deliverToRoom");
                            // These four keys are optional and are read only when present;
                            // otherwise the OrderData fields keep their defaults.
                            if (tmp.has("expiredAt"))
                                tmpOrderData.expiredAt = tmp.getLong("expiredAt");
                            if (tmp.has("riderMobile"))
                                tmpOrderData.riderMobile = tmp.getString("riderMobile");
                            if (tmp.has("riderRealName"))
                                tmpOrderData.riderRealName = tmp.getString("riderRealName");
                            if (tmp.has("riderUserId"))
                                tmpOrderData.riderUserId = tmp.getString("riderUserId");
                            tmpOrderData.orderState = tmp.getString("orderState");
                            // An explicit JSON null reads back as the text "null" through
                            // getString, so it is skipped here instead of failing in getJSONArray.
                            if (tmp.has("orderImages") && !tmp.getString("orderImages").equals("null")) {
                                JSONArray jsonArray = tmp.getJSONArray("orderImages");
                                for (int mm = 0; mm < jsonArray.length(); mm++) {
                                    tmpOrderData.orderImages.add(jsonArray.getString(mm));
                                }
                            }
                            tmpOrderData.publishTime = tmp.getString("publishTime");
                            tmpOrderData.endTime = tmp.getString("endTime");
                            // sourceIdList is required: a missing key throws and drops the whole
                            // order.
                            tmpOrderData.sourceIdList = new LinkedList<OrderSourceData>();
                            JSONArray tmpSourceIdList = tmp.getJSONArray("sourceIdList");
                            for (int j = 0; j < tmpSourceIdList.length(); j++) {
                                JSONObject sourceList = tmpSourceIdList.getJSONObject(j);
                                OrderSourceData orderSourceData = new OrderSourceData();
                                orderSourceData.orderId = sourceList.getString("orderId");
                                orderSourceData.orderSourceType = sourceList.getString("orderSourceType");
                                orderSourceData.sourceId = sourceList.getString("sourceId");
                                tmpOrderData.sourceIdList.add(orderSourceData);
                            }
                            nowOrderData.add(tmpOrderData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i("FRESH123", "" + nowOrderData.size());
                Message message = new Message();
                if (wetherAppend) {
                    // 238494 makes handle() append and may advance PAGE; 238493 makes it replace
                    // the list.
                    message.what = 238494;
                } else {
                    message.what = 238493;
                }
                Bundle bundle = new Bundle();
                // The batch travels as a Serializable in the Bundle, and handle() reads it back
                // under the same "data" key.
                bundle.putSerializable("data", nowOrderData);
                message.setData(bundle);
                activityHandler.sendMessage(message);
            }
        }).

                start();

    }

    /**
     * Handles the two result codes sent by getData; any other code is ignored.
     */
    public void handle(Message msg) {
        switch (msg.what) {
            case 238493:
                // Only replace results hide the GIF, because the first load is always a replace.
                if (indicatorView.getVisibility() == View.VISIBLE) {
                    indicatorView.setVisibility(View.GONE);
                }
                Bundle newData = msg.getData();
                orderListAdapter.setData((LinkedList<OrderData>) newData.get("data"));
                orderListAdapter.notifyDataSetChanged();
                // Ends the pull-to-refresh animation even when the batch is empty.
                orderList.refreshComplete();
                break;
            case 238494:
                Bundle appendData = msg.getData();
                // Counting only non-empty pages keeps PAGE equal to the last page that actually
                // held orders.
                if (!((LinkedList<OrderData>) appendData.get("data")).isEmpty()) PAGE++;
                orderListAdapter.addData((LinkedList<OrderData>) appendData.get("data"));
                orderListAdapter.notifyDataSetChanged();
                // Ends the load-more footer state whether or not orders were added.
                orderList.loadMoreComplete();
                break;
        }
    }
}
