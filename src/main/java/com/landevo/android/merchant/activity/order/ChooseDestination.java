/*
 * Lets the user choose a destination from a searchable list and returns it to the caller. onCreate
 * loads up to 500 destinations on a worker thread; each JSON object becomes a DestinationData, and
 * the batch is posted to handle(), which replaces or appends the adapter's data. Text typed in the
 * search field filters the adapter, and reset clears the field. Tapping a row finishes the
 * activity with RESULT_OK and an Intent holding the caller's "index" and the chosen
 * DestinationData. Pull-to-refresh and load-more only end their spinners and load nothing.
 */
package com.landevo.android.merchant.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.adapter.DestinationListAdapter;
import com.landevo.android.merchant.data.DestinationData;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooseDestination extends AbstractActivity{
	
	View back;
	TextView chooseDestinationText;
	XRecyclerView destinationList;
	View reset;
	DestinationListAdapter destinationListAdapter;
	int PAGE = 0;
	int SIZE = 10;
	/**
	 * Created when the field is initialised, before onCreate runs, and bound to this activity.
	 */
	ActivityHandler activityHandler = new ActivityHandler(this);

    /**
     * Stays -1 unless the caller passes "index"; it is sent back unchanged so the caller can tell
     * which row the chosen destination belongs to.
     */
    private int index = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_destination);
		
		this.showStatusBar();
		RelativeLayout head = (RelativeLayout) this.findViewById(R.id.head_layout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
		params.height = this.getStatusBarHeight();
		head.setLayoutParams(params);
		
		back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				ChooseDestination.this.onBackPressed();
			}});

        if( getIntent().hasExtra("index") ) {
            index = getIntent().getIntExtra("index", -1);
        }
		
		destinationList = (XRecyclerView)findViewById(R.id.destinationList);
		LinkedList<DestinationData> destinationData = new LinkedList<DestinationData>();
		destinationListAdapter = new DestinationListAdapter(ChooseDestination.this, destinationData, activityHandler);
		destinationListAdapter.setOnItemClickListener(new DestinationListAdapter.MyOnItemClickListener() {
			@Override
			public void OnItemClickListener(View view, int position) {
				// Click positions are one ahead of the data list: position 1 returns element 0.
				// The check keeps position within the adapter's item count before the lookup.
				if(destinationListAdapter.getItemCount()>=position){
					Intent data = new Intent();
                    data.putExtra("index", ChooseDestination.this.index);
					data.putExtra("data", destinationListAdapter.getData().get(position-1));
					ChooseDestination.this.setResult(RESULT_OK, data);
					ChooseDestination.this.finish();
				}
			}
		});
		destinationList.setAdapter(destinationListAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());   
		this.destinationList.setLayoutManager(layoutManager);
		// Both callbacks only stop their spinners; the list content comes solely from the single
		// load at the end of onCreate.
		this.destinationList.setLoadingListener(new XRecyclerView.LoadingListener(){
			@Override
			public void onRefresh() {
				destinationList.refreshComplete();
			}
			@Override
			public void onLoadMore() {
				destinationList.loadMoreComplete();
			}
		});
		
		chooseDestinationText = (TextView)findViewById(R.id.chooseDestination);
		chooseDestinationText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The adapter's filter runs again on every change to the search text.
				if(destinationListAdapter!=null){
					destinationListAdapter.getFilter().filter(s);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		reset = findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher above, so the filter runs again with an
				// empty query.
				chooseDestinationText.setText("");
			}});
		// One request for page 0 with size 500, in replace mode.
		getData(0,500,false);
	}
	
	/**
	 * A null result posts nothing and the list stays empty. An object with a missing or mistyped
	 * field throws JSONException, which skips only that entry and posts a 982392 toast message;
	 * the loop then continues. For example, 3 objects with one lacking "pinyin" give 2 rows and
	 * one toast, and the batch is then posted as 234602 when appending, otherwise 234601.
	 */
	public void getData(final int page, final int size, final boolean wetherAppend) {
		new Thread(new Runnable() {
			public void run() {
				JSONArray data = MainApplication.regionController.destinations(2000, page, size);
				if(data!=null){
					LinkedList<DestinationData> destinationData = new LinkedList<DestinationData>();
					for (int i = 0; i < data.length(); i++) {
						DestinationData tmpDestinationData = new DestinationData();
						try {
							tmpDestinationData.abbrev = data.getJSONObject(i).getString("abbrev");
							tmpDestinationData.address = data.getJSONObject(i).getString("address");
							tmpDestinationData.bizRegionCode = data.getJSONObject(i).getString("bizRegionCode");
							tmpDestinationData.bizRegionName = data.getJSONObject(i).getString("bizRegionName");
							tmpDestinationData.cityCode = data.getJSONObject(i).getString("cityCode");
							tmpDestinationData.cityName = data.getJSONObject(i).getString("cityName");
							tmpDestinationData.code = data.getJSONObject(i).getString("code");
							tmpDestinationData.destType = data.getJSONObject(i).getString("destType");
							tmpDestinationData.distCode = data.getJSONObject(i).getString("distCode");
							tmpDestinationData.distName = data.getJSONObject(i).getString("distName");
							tmpDestinationData.distance = data.getJSONObject(i).getString("distance");
							tmpDestinationData.id = data.getJSONObject(i).getString("id");
							tmpDestinationData.latitude = data.getJSONObject(i).getDouble("latitude");
							tmpDestinationData.longitude = data.getJSONObject(i).getDouble("longitude");
							tmpDestinationData.maintainer = data.getJSONObject(i).getString("maintainer");
							tmpDestinationData.name = data.getJSONObject(i).getString("name");
							tmpDestinationData.pinyin = data.getJSONObject(i).getString("pinyin");
							tmpDestinationData.provinceCode = data.getJSONObject(i).getString("provinceCode");
							tmpDestinationData.provinceName = data.getJSONObject(i).getString("provinceName");
							tmpDestinationData.upstairsAllowed = data.getJSONObject(i).getBoolean("upstairsAllowed");
							
							destinationData.add(tmpDestinationData);
						} catch (JSONException e) {
							e.printStackTrace();
							Message msg = new Message();
							// The error text travels in the Bundle under "msg" for the toast in
							// handle.
							msg.what = 982392;
							Bundle bd = new Bundle();
							bd.putString("msg", e.toString());
							msg.setData(bd);
							activityHandler.sendMessage(msg);
						}
					}
					Message msg = new Message();
					if (wetherAppend)
						msg.what = 234602;
					else
						msg.what = 234601;
					Bundle bd = new Bundle();
					bd.putSerializable("data", destinationData);
					msg.setData(bd);
					activityHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * 234601 replaces the adapter data and ends a refresh; 234602 appends to it and ends a
	 * load-more; 982392 shows the error text as a toast; any other code is ignored.
	 */
	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case 234601:
			Bundle newData =msg.getData();
			destinationListAdapter.setData((LinkedList<DestinationData>)newData.get("data"));
			destinationListAdapter.notifyDataSetChanged();
			destinationList.refreshComplete();
			break;
		case 234602:
			Bundle appendData =msg.getData();
			destinationListAdapter.addData((LinkedList<DestinationData>)appendData.get("data"));
			destinationListAdapter.notifyDataSetChanged();
			destinationList.loadMoreComplete();
			break;
		case 982392:
			Toast.makeText(this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
