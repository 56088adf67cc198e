/*
 * Shows a pull-to-refresh, load-more list of unsettled bills, fetched page by page from the
 * settlement controller. Each fetch runs getData on a new thread. That thread turns the JSON array
 * into BillData objects and posts a message whose what code tells handle to replace the list,
 * append to it, or report that nothing came back. handle then updates the adapter and stops the
 * list's spinners. PAGE is shared state: refresh resets it to 0, a successful append raises it,
 * and onResume uses it to reload every page seen so far in one request. A checkbox switches the
 * adapter's filter and is cleared before each refresh or load-more.
 */
package com.landevo.android.merchant.activity.personal;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.adapter.BillListAdapter;
import com.landevo.android.merchant.data.BillData;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class Bill extends AbstractActivity {
    /**
     * getData's worker thread posts its results through this handler, and handle switches on their
     * what codes; the adapter is given the same handler.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);
    private BillListAdapter billListAdapter;

    XRecyclerView orderList;
    View back;
    GifImageView indicatorView;
    CheckBox notPaid;
    /**
     * Zero-based index of the last page shown: refresh resets it to 0 and each appended page
     * adds 1.
     */
    int PAGE = 0;
    /**
     * Rows per page for refresh and load-more. onResume asks page 0 for SIZE * (PAGE + 1) rows, so
     * with PAGE at 2 one request of 30 rows rebuilds all three pages shown.
     */
    final int SIZE = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // The cast requires the head's parent to be a LinearLayout; with any other parent
        // getLayoutParams returns another type and the cast throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        indicatorView = (GifImageView) findViewById(R.id.indicator);
        // Stays visible until the first replace or nothing-more message hides it.
        indicatorView.setVisibility(View.VISIBLE);

        notPaid = (CheckBox) findViewById(R.id.notPaid);
        notPaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggling only re-filters rows already in the adapter and starts no fetch:
                // checked passes "a" to the filter, unchecked passes an empty string.
                if(b == true){
                    billListAdapter.getFilter().filter("a");
                }else{
                    billListAdapter.getFilter().filter("");
                }
            }
        });

        orderList = (XRecyclerView) findViewById(R.id.list);

        LinkedList<BillData> data = new LinkedList<BillData>();
        // The adapter starts empty; rows reach it only through setData and addData in handle.
        billListAdapter = new BillListAdapter(this, data, activityHandler);
        orderList.setAdapter(billListAdapter);

        //Linear Layout Manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        //SET LAYOUT MANAGER
        orderList.setLayoutManager(layoutManager);

        //set listener
        orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Unchecking first drops the filter, so the fresh rows arrive unfiltered. The
                // listener above fires only if the box was checked, since setChecked notifies only
                // on a change.
                notPaid.setChecked(false);
                // Reset before the request so that the next load-more asks for page 1.
                PAGE = 0;
                getData(PAGE, SIZE, false);
            }

            @Override
            public void onLoadMore() {
                notPaid.setChecked(false);
                // PAGE is not advanced here. handle raises it only when the appended page had
                // rows, so an empty or failed load-more asks for the same page again next time.
                getData(PAGE + 1, SIZE, true);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs after onCreate and on every return to this screen, so the first load happens here.
        // It fetches every page shown so far in one request and replaces the list.
        getData(0, SIZE * (PAGE + 1), false);
    }

    /**
     * Fetches one page of unsettled bills off the main thread and reports back only by message.
     * page is zero-based, size is the row count, and wetherAppend chooses between appending and
     * replacing.
     */
    private void getData(final int page, final int size, final boolean wetherAppend){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray data = MainApplication.settlementController.getUnsettlementList(page, size);

                // A null or empty result sends the "nothing more" message in both modes. The
                // adapter keeps whatever it showed before, unless a replacing load came back empty.
                if(data != null && data.length() > 0){
                    BillData billData;
                    JSONObject jsonObject;
                    LinkedList<BillData> billDataList = new LinkedList<>();

                    for(int i = 0; i < data.length(); i++){
                        // A fresh object per entry; keys missing from the JSON leave the matching
                        // field at BillData's default.
                        billData = new BillData();
                        try {
                            jsonObject = data.getJSONObject(i);

                            if(jsonObject.has("id")) billData.id = jsonObject.getString("id");
                            if(jsonObject.has("merchantId")) billData.merchantId = jsonObject.getString("merchantId");
                            if(jsonObject.has("merchantName")) billData.merchantName = jsonObject.getString("merchantName");
                            if(jsonObject.has("bizRegionCode")) billData.bizRegionCode = jsonObject.getString("bizRegionCode");
                            if(jsonObject.has("bizRegionName")) billData.bizRegionName = jsonObject.getString("bizRegionName");
                            if(jsonObject.has("settleAmount")) billData.settleAmount = jsonObject.getString("settleAmount");
                            if(jsonObject.has("discount")) billData.discount = jsonObject.getString("discount");
                            if(jsonObject.has("reduction")) billData.reduction = jsonObject.getString("reduction");
                            if(jsonObject.has("orderQuantity")) billData.orderQuantity = jsonObject.getString("orderQuantity");
                            if(jsonObject.has("expectDate")) billData.expectDate = jsonObject.getString("expectDate");
                            if(jsonObject.has("settleDate")) billData.settleDate = jsonObject.getString("settleDate");
                            if(jsonObject.has("beginDate")) billData.beginDate = jsonObject.getString("beginDate");
                            if(jsonObject.has("endDate")) billData.endDate = jsonObject.getString("endDate");
                            if(jsonObject.has("settleType")) billData.settleType = jsonObject.getString("settleType");
                            if(jsonObject.has("settleStatus")) billData.settleStatus = jsonObject.getString("settleStatus");
                            if(jsonObject.has("payStatus")) billData.payStatus = jsonObject.getString("payStatus");
                            if(jsonObject.has("payResultMsg")) billData.payResultMsg = jsonObject.getString("payResultMsg");
                            if(jsonObject.has("transactionId")) billData.transactionId = jsonObject.getString("transactionId");
                            if(jsonObject.has("settleFrequency")) billData.settleFrequency = jsonObject.getString("settleFrequency");
                            if(jsonObject.has("settleClerk")) billData.settleClerk = jsonObject.getString("settleClerk");
                            if(jsonObject.has("settleClerkUserId")) billData.settleClerkUserId = jsonObject.getString("settleClerkUserId");
                            if(jsonObject.has("rejectedMsg")) billData.rejectedMsg = jsonObject.getString("rejectedMsg");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Added even when parsing threw partway through, so a bad entry still
                        // appears as a row holding the fields read before the error.
                        billDataList.add(billData);
                    }
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    // The list travels as a Serializable in the message's Bundle and is cast back
                    // to LinkedList in handle.
                    bundle.putSerializable("bill", billDataList);
                    message.setData(bundle);
                    // Load-more requests get the append code; refresh and onResume get the replace
                    // code.
                    if(wetherAppend){
                        message.what = 238941;
                    }else{
                        message.what = 238942;
                    }
                    activityHandler.sendMessage(message);
                }else{
                    Message message = new Message();
                    message.what = 238943;
                    // Example: a refresh that gets [] sets arg1 to 1 and the list is emptied,
                    // while a refresh that gets null leaves arg1 at 0 and the old rows stay.
                    if(data != null && !wetherAppend) message.arg1 = 1;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void handle(Message msg) {
        // Each case matches one what code; results from getData arrive here on the handler's
        // thread.
        switch (msg.what){

            // nothing more to load
            case 238943:
                // Both spinners and the first-load indicator are stopped because this message
                // answers the first load and a refresh as well as a load-more.
                indicatorView.setVisibility(View.GONE);
                orderList.loadMoreComplete();
                orderList.refreshComplete();
                if(msg.arg1 == 1){
                    // The adapter is given a new empty list rather than having its current list
                    // cleared in place.
                    billListAdapter.setData(new LinkedList<BillData>());
                    billListAdapter.notifyDataSetChanged();
                }
                // Shown for every empty or null result, including a refresh that found nothing.
                Toast.makeText(Bill.this, "已全部获取", Toast.LENGTH_SHORT).show();
                break;
            // first page replaces the list
            case 238942:
                // PAGE is left alone, so after onResume's multi-page reload a load-more continues
                // from PAGE + 1.
                if(indicatorView.getVisibility() == View.VISIBLE){
                    indicatorView.setVisibility(View.GONE);
                }
                Bundle newData = msg.getData();
                billListAdapter.setData((LinkedList<BillData>) newData.get("bill"));
                billListAdapter.notifyDataSetChanged();
                // Only the refresh spinner is stopped, since a replace never answers a load-more.
                orderList.refreshComplete();
                break;
            // next page is appended
            case 238941:
                // Raised only here, so PAGE counts pages that actually arrived.
                PAGE++;
                Bundle appendData = msg.getData();
                billListAdapter.addData((LinkedList<BillData>) appendData.get("bill"));
                billListAdapter.notifyDataSetChanged();
                orderList.loadMoreComplete();
                break;
            case 2389433:
                indicatorView.setVisibility(View.VISIBLE);
                break;
            case 2389434:
                indicatorView.setVisibility(View.GONE);
                break;
            default:
        }
    }
}
