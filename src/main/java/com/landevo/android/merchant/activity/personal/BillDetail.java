/*
 * Lists the merchant's orders in states DLVRD and CMPL between the start and end dates passed in
 * the intent, with pull-to-refresh and load-more. getData runs the order query on a new thread and
 * builds OrderData objects together with their source lists. It always posts a message whose what
 * code tells handle to replace or append the adapter's rows. PAGE holds the last page shown:
 * refresh resets it, and handle raises it only when an appended page brought orders. The first
 * page is requested once, at the end of onCreate.
 */
package com.landevo.android.merchant.activity.personal;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class BillDetail extends AbstractActivity {
    /**
     * The worker thread in getData posts its result through this handler, and handle picks it up
     * by what code.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);
    private HistoryOrdertListAdapter orderListAdapter;

    XRecyclerView orderList;
    GifImageView indicatorView;
    View back;
    TextView title;
    /**
     * Read from the intent in onCreate, shown in the title and passed unchanged to every order
     * query; null if the extra is absent.
     */
    String startDate;
    String endDate;
    /**
     * Zero-based index of the last page shown: refresh resets it to 0 and each load-more that
     * brings orders adds 1.
     */
    int PAGE = 0;
    /**
     * Orders per request for both refresh and load-more; no request ever spans several pages.
     */
    final int SIZE = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_order);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);

        startDate = getIntent().getStringExtra("startDate");
        endDate = getIntent().getStringExtra("endDate");

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        title = (TextView) findViewById(R.id.title);
        // The title shows both extras joined by a hyphen, in parentheses on a second line; a
        // missing extra prints as null.
        title.setText("账单详情\n" + "(" + startDate + "-" + endDate + ")");
        title.setTextSize(14.0f);

        indicatorView = (GifImageView) findViewById(R.id.indicator);
        // Visible until the first replace message hides it; an append leaves it as it is.
        indicatorView.setVisibility(View.VISIBLE);

        orderList = (XRecyclerView) findViewById(R.id.list);

        LinkedList<OrderData> data = new LinkedList<OrderData>();
        orderListAdapter = new HistoryOrdertListAdapter(this, data, activityHandler);
        orderList.setAdapter(orderListAdapter);

        //Linear Layout Manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        //SET LAYOUT MANAGER
        orderList.setLayoutManager(layoutManager);

        //set listener
        orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Reset first so the refresh loads page 0 and a later load-more asks for page 1.
                PAGE = 0;
                getData(PAGE, SIZE, false);
            }

            @Override
            public void onLoadMore() {
                // Asks for the page after PAGE without changing PAGE; handle decides whether it
                // advances.
                getData(PAGE + 1, SIZE, true);
            }
        });

        // Initial load: page 0, replacing the empty list.
        getData(PAGE, SIZE, false);

    }

    /**
     * Queries one page on a worker thread and returns the result only by message. Unlike Bill's
     * getData, it always sends one, with an empty list when data is null or nothing parses.
     */
    private void getData(final int page, final int size, final boolean wetherAppend) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only orders in these two state codes are requested.
                String[] paramStates = {"DLVRD", "CMPL"};
                JSONArray data = MainApplication.orderController.getList(MainApplication.merchantId, MainApplication.accessToken, page, paramStates, startDate, endDate, size);
                JSONObject tmp;
                OrderData tmpOrderData;
                LinkedList<OrderData> nowOrderData = new LinkedList<>();
                OrderSourceData orderSourceData;

                // A null result skips parsing and still sends an empty list, which on a refresh
                // clears the rows.
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            tmp = data.getJSONObject(i);
                            Log.i("yuding", tmp.toString());
                            tmpOrderData = new OrderData();
                            // getString, getDouble and getBoolean throw JSONException for a
                            // missing or mistyped key. That skips the add at the end of the try,
                            // so the whole order is dropped.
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
                            // Optional keys are checked with has, so a missing one leaves the
                            // field untouched instead of dropping the order.
                            if (tmp.has("expiredAt")) tmpOrderData.expiredAt = tmp.getLong("expiredAt");
                            if (tmp.has("riderMobile")) tmpOrderData.riderMobile = tmp.getString("riderMobile");
                            if (tmp.has("riderRealName")) tmpOrderData.riderRealName = tmp.getString("riderRealName");
                            if (tmp.has("riderUserId")) tmpOrderData.riderUserId = tmp.getString("riderUserId");
                            tmpOrderData.orderState = tmp.getString("orderState");
                            // Images are read only when the key exists and its text is not the
                            // word null, so a JSON null never reaches getJSONArray, which would
                            // throw for it.
                            if (tmp.has("orderImages") && (!tmp.getString("orderImages").equals("null"))) {
                                JSONArray jsonArray = tmp.getJSONArray("orderImages");
                                for (int mm = 0; mm < jsonArray.length(); mm++) {
                                    tmpOrderData.orderImages.add(jsonArray.getString(mm));
                                }

                            }

                            if (tmp.has("stepType")) tmpOrderData.stepType = tmp.getString("stepType");
                            tmpOrderData.publishTime = tmp.getString("publishTime");
                            tmpOrderData.endTime = tmp.getString("endTime");
                            // A new list per order, filled from sourceIdList; that key must be
                            // present or the order is dropped.
                            tmpOrderData.sourceIdList = new LinkedList<OrderSourceData>();
                            JSONArray tmpSourceIdList = tmp.getJSONArray("sourceIdList");
                            for (int j = 0; j < tmpSourceIdList.length(); j++) {
                                JSONObject sourceList = tmpSourceIdList.getJSONObject(j);
                                orderSourceData = new OrderSourceData();
                                orderSourceData.orderId = sourceList.getString("orderId");
                                orderSourceData.orderSourceType = sourceList.getString("orderSourceType");
                                orderSourceData.sourceId = sourceList.getString("sourceId");
                                tmpOrderData.sourceIdList.add(orderSourceData);
                            }
                            // Reached only when every required field parsed.
                            nowOrderData.add(tmpOrderData);

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                }
                Log.i("FRESH123", "" + nowOrderData.size());
                Message message = new Message();
                // Load-more gets the append code, everything else the replace code.
                if (wetherAppend) {
                    message.what = 238494;
                } else {
                    message.what = 238493;
                }
                Bundle bundle = new Bundle();
                // The list travels as a Serializable in the Bundle and is cast back to LinkedList
                // in handle.
                bundle.putSerializable("data", nowOrderData);
                message.setData(bundle);
                activityHandler.sendMessage(message);
            }
        }).start();
    }


    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            // first page replaces the list
            case 238493:
                // Hides the indicator on the first result. An empty list still replaces the rows
                // here and so clears them.
                if (indicatorView.getVisibility() == View.VISIBLE) {
                    indicatorView.setVisibility(View.GONE);
                }
                Bundle newData = msg.getData();
                orderListAdapter.setData((LinkedList<OrderData>) newData.get("data"));
                orderListAdapter.notifyDataSetChanged();
                orderList.refreshComplete();
                break;
            // next page is appended
            case 238494:
                Bundle appendData = msg.getData();
                // Counting only non-empty pages keeps PAGE at the last page with orders. Example:
                // PAGE is 1 and page 2 comes back empty, so PAGE stays 1 and the next load-more
                // asks for page 2 again.
                if (!((LinkedList<OrderData>) appendData.get("data")).isEmpty()) PAGE++;
                orderListAdapter.addData((LinkedList<OrderData>) appendData.get("data"));
                orderListAdapter.notifyDataSetChanged();
                // The spinner is stopped whether or not orders arrived; an empty append just ends
                // it.
                orderList.loadMoreComplete();
                break;
            default:
        }
    }
}
