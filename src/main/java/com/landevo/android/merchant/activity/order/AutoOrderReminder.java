/*
 * Shows the merchant's pending automatic orders in a pull-to-refresh list, fetching them on
 * background threads and applying results through handle(), which receives messages posted to
 * mHandler. getData queries the order controller on a worker thread and posts either
 * REFRESH_AUTO_ORDER_DATA with the parsed list or AUTO_ORDER_SHOW_DEFAULT_VIEW when the query
 * returns null. Two timer threads post a one-second tick that redraws the rows and a one-minute
 * tick that reloads from page 0. Cancel and confirm result messages remove one row by its dataId,
 * and the static mInstance points at the activity between onCreate and onDestroy.
 */
package com.landevo.android.merchant.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.adapter.AutoOrderListAdapter;
import com.landevo.android.merchant.data.AutoOrderData;
import com.landevo.android.merchant.data.DestinationData;
import com.landevo.android.merchant.data.GenData;
import com.landevo.android.merchant.data.constant.MessageWhat;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoOrderReminder extends AbstractActivity implements View.OnClickListener{
	
	View back;
	public ActivityHandler mHandler;
	private RelativeLayout defaultView;
	private XRecyclerView list;
	private int SIZE = 10;
	private int PAGE;
	
	private AutoOrderListAdapter autoOrderListAdapter;
	/**
	 * getData returns without fetching while this is false; removeOneOrder clears it while it
	 * deletes a row and sets it again afterwards.
	 */
	private boolean whetherCanPullNewData = true;
	// Set in onDestroy; the timer threads stop when they wake and see it.
	private volatile boolean destroyed = false;
	
	private static AutoOrderReminder mInstance = null;
	
	/**
	 * Returns the instance stored by onCreate while one is live; when none is stored it constructs
	 * one with new instead of going through the framework.
	 */
	public static AutoOrderReminder getInstance() {
		if( mInstance == null ) {
			mInstance = new AutoOrderReminder();
		}
		return mInstance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_order_reminder);
		
		this.showStatusBar();
		RelativeLayout head = (RelativeLayout) this.findViewById(R.id.head_layout);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
		// Sets the header's height to the status bar height, so the header covers the status bar
		// area.
		params.height = this.getStatusBarHeight();
		head.setLayoutParams(params);
		
		this.back = findViewById(R.id.back);
		back.setOnClickListener(this);
		
		// Created before the adapter, the first getData and the timers, because all of them post
		// to this handler.
		mHandler = new ActivityHandler(this);
		
		mInstance = this;
		
		defaultView	= (RelativeLayout) findViewById(R.id.defaultSurface);
		
		list = (XRecyclerView) findViewById(R.id.list);
		LinkedList<AutoOrderData> data = new LinkedList<AutoOrderData>();
		autoOrderListAdapter = new AutoOrderListAdapter(this, data, mHandler);
		list.setAdapter(autoOrderListAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);    
		list.setLayoutManager(layoutManager);
		// getData only starts a thread, so refreshComplete and loadMoreComplete run before any
		// results arrive; handle fills the list later.
		list.setLoadingListener(new XRecyclerView.LoadingListener(){
			@Override
			public void onRefresh() {
				PAGE = 0;
				getData(PAGE, SIZE, false);
				list.refreshComplete();
			}
			@Override
			public void onLoadMore() {
				PAGE++;
				getData(PAGE, SIZE, true);
				list.loadMoreComplete();
			}});
		
		PAGE = 0;
		getData(PAGE, SIZE, false);
		
		// Starts two threads: one posts a tick every 1000 ms and the other every 60000 ms.
		startTimingTask(1000, MessageWhat.TIMING_TASK_ONE_SECOND);
		startTimingTask(60000, MessageWhat.TIMING_TASK_ONE_MINUTE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Clears the static reference only if it still points at this activity, so an instance
		// registered by a later onCreate is kept.
		if( mInstance == this ) {
			mInstance = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {		
			case R.id.back:
				onBackPressed();
				break;
            default:
                break;
		}
	}
	
	@Override
	public void handle(Message msg) {
		switch(msg.what) {
			case MessageWhat.REFRESH_AUTO_ORDER_DATA:
				{
					Bundle bd = msg.getData();
					LinkedList<AutoOrderData> data = (LinkedList<AutoOrderData>) bd.getSerializable("data");
					// A non-empty result plays the sound every time, so while orders are pending
					// it repeats on each one-minute reload.
					if( data.size() > 0 ) {
						defaultView.setVisibility(View.GONE);
						String uri = "android.resource://" + getPackageName() + "/2131492865";
						Tools.playOneSound(this, uri);
					} else {
						defaultView.setVisibility(View.VISIBLE);
					}
					// The whole list is replaced, even with an empty result.
					autoOrderListAdapter.setData(data);
					autoOrderListAdapter.notifyDataSetChanged();
					break;
				}
			case MessageWhat.TIMING_TASK_ONE_SECOND:
				{
					// Redraws every row once per second without fetching any new data.
					autoOrderListAdapter.notifyDataSetChanged();
					break;
				}
			case MessageWhat.AUTO_ORDER_CANCEL_RESULT_TRUE_SHOW:
				{
					// Both result messages must carry the row's "dataId" in their Bundle.
					this.removeOneOrder(msg);
					Toast.makeText(this, "取消成功", Toast.LENGTH_SHORT).show();
					break;
				}
			case MessageWhat.AUTO_ORDER_CONFIRM_RESULT_TRUE_SHOW:
				{
					this.removeOneOrder(msg);
					Toast.makeText(this, "确认成功", Toast.LENGTH_SHORT).show();
					break;
				}
			case MessageWhat.AUTO_ORDER_SHOW_DEFAULT_VIEW:
				defaultView.setVisibility(View.VISIBLE);
				break;
			case MessageWhat.TIMING_TASK_ONE_MINUTE:
				// Each minute the first page is reloaded and replaces the list, as a
				// pull-to-refresh does.
				PAGE = 0;
				getData(PAGE, SIZE, false);
				break;
			default:
				break;						
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
		    case 23:
		    	if(data!=null && data.hasExtra("index")){
		    		this.autoOrderListAdapter.setDestination((Integer)data.getSerializableExtra("index"), (DestinationData)data.getSerializableExtra("data"));
		    	}
		    	break;
	    }
	}
	
	/**
	 * Sleeps before the first post, so the first tick comes one full period after start; destroyed
	 * is only checked after waking, so a thread can run up to one period past onDestroy, and an
	 * interrupt ends its loop.
	 */
	private void startTimingTask(final int time, final int messageId){
		new Thread(new Runnable() {                 
	        public void run() {  
	        	try {
					while(true){
						Thread.sleep(time);
						if(destroyed){
							break;
						}
						Message message = new Message();
	                	message.what = messageId;
	                	mHandler.sendMessage(message);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}               	
	        }  
	    }).start();
	}
	
	/**
	 * Sends nothing when the global auto-order switch is off or a row removal is in progress; a
	 * JSONException while parsing prints the trace and posts no message, so the list keeps its
	 * previous contents.
	 */
	private void getData(final int page, final int size, final boolean whetherAppend){
		if(!MainApplication.autoOrderEnabled){
			return;	
		}
		if(!whetherCanPullNewData){
			return;
		}
		new Thread(new Runnable() {                 
	        public void run() {  
	        	LinkedList<AutoOrderData> data = new LinkedList<AutoOrderData>();
	    		JSONArray autoOrderData = MainApplication.orderController.pendingAutoOrderQuery(MainApplication.merchantId);
	    		try {
	    			if( autoOrderData != null ) {
		    			for(int i = 0; i < autoOrderData.length(); i ++){
		    				JSONObject order = autoOrderData.getJSONObject(i);
		    				data.add(GenData.genAutoOrderData(order));
		    			}
						Bundle bd = new Bundle();
						bd.putSerializable("data", data);
						Message msg = new Message();
						msg.what = MessageWhat.REFRESH_AUTO_ORDER_DATA;
						msg.setData(bd);
						mHandler.sendMessage(msg);
	    			} else {
						Message msg = new Message();
						msg.what = MessageWhat.AUTO_ORDER_SHOW_DEFAULT_VIEW;
						mHandler.sendMessage(msg);
	    			}
				} catch (JSONException e) {
					e.printStackTrace();
				}                	
	        }  
	    }).start();
	}
	private void removeOneOrder(Message msg){
		this.whetherCanPullNewData = false;
		Bundle bd = msg.getData();
		autoOrderListAdapter.deleteData(bd.getInt("dataId"));
		autoOrderListAdapter.notifyDataSetChanged();
		// Shows the placeholder once the last row is gone.
		if(autoOrderListAdapter.getItemCount()==0){
			defaultView.setVisibility(View.VISIBLE);	
		}
		this.whetherCanPullNewData = true;
	}
}
