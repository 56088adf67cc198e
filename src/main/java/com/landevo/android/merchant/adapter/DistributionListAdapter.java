/*
 * Backs a list of delivery rows: a destination row, merchant-order rows (each with an order source
 * and an order code) and a settings row holding an extra thank-you fee and an upstairs choice.
 * Three parallel lists indexed by list position hold each row's type marker, source and code;
 * every insert and removal touches all three at the same index so they stay aligned. Row edits
 * change this shared state, then call notifyDataSetChanged or calculatePrice. calculatePrice asks
 * a calculator on a background thread and posts a PriceData or an error text to the Handler given
 * by the caller. The last chosen order source is kept in a local SQLite table and becomes the
 * default for new rows.
 */
package com.landevo.android.merchant.adapter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.order.ChooseDestination;
import com.landevo.android.merchant.data.DestinationData;
import com.landevo.android.merchant.data.PriceData;
import com.landevo.android.merchant.data.constant.ResultValue;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.database.Sqlite;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributionListAdapter extends BaseAdapter{

	/**
	 * Row type markers: 0 draws the destination row, -1 the settings row, and any other value (2
	 * is used on insert) draws a merchant-order row.
	 */
	private LinkedList<Integer> mDatas = new LinkedList<>();
	/**
	 * Order code per position, aligned with mDatas; "" means not yet typed.
	 */
	private LinkedList<String> mOrderCode = new LinkedList<>();
	/**
	 * Order source name per position, aligned with mDatas; new entries start as preSource.
	 */
	private LinkedList<String> mOrderSource = new LinkedList<>();
	private LayoutInflater mInflater;
	/**
	 * Name of the chosen destination, or null while none is set; wetherComplete and the
	 * destination row text depend on it.
	 */
	private String address = null;
	/**
	 * Holder of the row most recently bound in getView; the click listeners read this field when
	 * they fire, not when they are created.
	 */
	private ViewHolder holder;
	/**
	 * Thank-you fee as shown in the settings row, copied from its TextView each time that row is
	 * drawn.
	 */
	private String thisThankFee = null;
	/**
	 * Extra thank-you fee, changed in steps of 0.5 and added on top of every price the calculator
	 * returns.
	 */
	private double doubleThankeFee = 0;
	private boolean wetherUpStairs = false;
	private Activity context;
	/**
	 * Source chosen most recently, stored in the ordersource table; "" if that table has no row.
	 */
	private String preSource = "";
	
	private DestinationData destinationData = null;
	
	/**
	 * Position of the row being edited, or -1; the handlers set it and then act only while it
	 * still equals their own position.
	 */
	private int selectItemId = -1;
	private int likeId = -1;

	/**
	 * When true, the next drawing of the settings row takes the upstairs default from
	 * destinationData; it is reset each time an address is set.
	 */
	private boolean firstShow = true;
	
	/**
	 * Loads the stored default source, gives every row an empty code and that source, and builds
	 * the source popup, which getView needs to exist.
	 */
	public DistributionListAdapter(Activity context,LinkedList<Integer> mDatas,Handler handler){
		mInflater=LayoutInflater.from(context);
		this.mDatas = mDatas;
		this.context = context;
		this.handler = handler;
		
		dbHelper = new Sqlite(context);
		//读取存储好的订单来源，取最后一条
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The loop keeps overwriting preSource, so the last row returned wins, and an empty table
		// leaves it as "".
		String sql = "select source from ordersource";
		Cursor cursor = db.rawQuery(sql, null);
		while(cursor.moveToNext()){
			preSource = cursor.getString(0);
		}
		cursor.close();
		db.close();
		// One code and one source per row in mDatas keeps the three lists the same length.
		for(int i = 0; i < mDatas.size(); i++){
			mOrderCode.add("");
			
			//订单来源默认为上一次的订单来源
			mOrderSource.add(preSource);
		}
		initPopupWindows();
	}
	
	private PopupWindow chooseSource;
	private View chooseSourceView;
	private View chooseSourceViewClose;
	
	/**
	 * Inflates the source chooser once; every order row shows this same popup and its three choice
	 * views.
	 */
	private void initPopupWindows(){
		chooseSourceView = LayoutInflater.from(context).inflate(R.layout.choose_source_view, null);

		// Width comes from the activity window's layout attributes, height is 250dp converted to
		// pixels.
		chooseSource = new PopupWindow(chooseSourceView, context.getWindow().getAttributes().width, Tools.dp2px(context, 250));
		// A background drawable together with focusable lets a touch outside the popup or the back
		// key dismiss it.
		chooseSource.setBackgroundDrawable(new ColorDrawable(0));
		chooseSource.setFocusable(true);
		chooseSource.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Undoes the dimming applied when the popup was opened, however it was dismissed.
				setBackgroundAlpha(1.0f);
			}
		});
		
		chooseSourceViewClose = chooseSourceView.findViewById(R.id.close);
		chooseSourceViewClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				chooseSource.dismiss();
			}
		});
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Plain setter with no bounds check; -1 means no row is being edited.
	 */
	public void setSelectItem(int selectItem){
		selectItemId = selectItem;
	}
	
	public int getLikeId(){
		return likeId;
	}
	
	public void setLikeId(int likeId){
		this.likeId = likeId;
	}
	
	/**
	 * Swaps in the new list but appends to the code and source lists rather than rebuilding them,
	 * one "" code and one preSource source per new row, and resets the thank-you fee to 0.
	 */
	public void setData(LinkedList<Integer> datas){
		mDatas = datas;
		for(int i = 0; i < mDatas.size(); i++){
			mOrderCode.add("");
			
			//订单来源默认为上一次的订单来源
			mOrderSource.add(preSource);
			
			//谢单费清零
			doubleThankeFee = 0;
		}
	}
	
	/**
	 * 清空所有数据
	 */
	public void clearData(){
		// Clears the caller's list object too, since mDatas holds that reference; firstShow is
		// re-armed for the next destination.
		mOrderSource.clear();
		mOrderCode.clear();
		mDatas.clear();
		firstShow = true;
	}
	
	/**
	 * 清除价格数据
	 */
	public void clearPrice(){
		// Replaces the price object instead of zeroing its fields, so only finalPrice is set to 0.
		priceData = new PriceData();
		priceData.finalPrice = 0;
	}
	
	/**
	 * 设置配送地址
	 * @param destinationData 配送目的地
	 */
	public void setAddress(DestinationData destinationData){
		// A null destination clears the address, which makes wetherComplete return false and the
		// destination row ask for input.
		if(destinationData == null) address = null;
		else address = destinationData.name;
		firstShow = true;
		this.destinationData = destinationData;
		//刷新页面
		selectItemId = -1;
		// Redraws so the destination row text and the upstairs default follow the new destination.
		this.notifyDataSetChanged();
	}
	
	/**
	 * Builds one JSON object per row except the last, with allowDuplicate, a type code taken from
	 * the source name and the order code as sourceId.
	 */
	public JSONArray getData(boolean allowDuplicate){
		JSONArray sourceIdList = new JSONArray();
		// The bound size - 1 leaves out the final entry; with three entries only indices 0 and 1
		// are sent.
		for(int i = 0; i < mOrderCode.size() - 1; i++){
			try {
				JSONObject tmp = new JSONObject();
				// The two fixed source names map to their own type codes; any other name,
				// including "", maps to OTHER.
				tmp.put("allowDuplicate", allowDuplicate);
				
				//饿了么 + 美团 + 其他三种情况
				if(mOrderSource.get(i).equals("饿了么")){
					tmp.put("orderSourceType", "ELEME");
					
				}else if(mOrderSource.get(i).equals("美团")){
					tmp.put("orderSourceType", "MEITUAN");
					
				}else{
					tmp.put("orderSourceType", "OTHER");
					
				}
				tmp.put("sourceId", mOrderCode.get(i));
				sourceIdList.put(tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sourceIdList;
	}
	
	public String getPreSource(){
		return preSource;
	}
	
	/**
	 * Inserts a new order row just before the last entry in all three lists, then reprices for the
	 * new count.
	 */
	public void addOrder(){
		int size = mDatas.size();
		// With a list of size 3 the new marker goes to index 2 and the old last entry moves to
		// index 3.
		mDatas.add(size - 1, 2);
		mOrderSource.add(size - 1, preSource);
		mOrderCode.add(size - 1, "");
		//计算费用
		calculatePrice();
	}

	public String getThisThankFee() {
		return thisThankFee;
	}

	public boolean getUpStairs() {
		return wetherUpStairs;
	}

	public PriceData getPriceData() {
		return priceData;
	}

	/**
	 * Needs a non-null destination set through setAddress first.
	 */
	public String getDestination() {
		return destinationData.name;
	}

	/**
	 * Joins "source#code" pairs with commas, leaving out the last entry; with entries A/1, B/2 and
	 * a final one the result is "A#1,B#2".
	 */
	public String getSourceIds() {
		
		String sourceId = "";
		
		for(int i = 0; i < mOrderSource.size() - 1; i++){
			
			sourceId += mOrderSource.get(i) + "#" + mOrderCode.get(i);
			
			//最后一项不需要添加逗号
			if(i != mOrderSource.size() - 2) sourceId += ",";
		}
		
		return sourceId;
	}

	/**
	 * True only when an address is set and every entry except the last has a non-empty source and
	 * a non-empty code.
	 */
	public boolean wetherComplete() {
		
		if(address != null){
			for(int i = 0; i < mOrderSource.size() - 1; i++){
				
				//订单来源不能为空
				if(mOrderSource.get(i).equals("")) return false;
				
				//订单编号也不能为空
				if(mOrderCode.get(i).equals("")) return false;
			}
			return true;
		}else return false;
		
	}
	
	/**
	 * Binds one of three layouts by the row's marker, showing one section and hiding the other
	 * two, and attaches fresh listeners on each call that capture this position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reset so the holder comes only from the new inflation or from the recycled view's tag.
		holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.distribution_list_item,parent, false);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.inputAddress = convertView.findViewById(R.id.inputAddress);
			holder.destinationAddress = convertView.findViewById(R.id.destinationAddress);
			holder.merchantOrder = convertView.findViewById(R.id.merchantOrder);
			holder.setting = convertView.findViewById(R.id.setting);
			holder.orderSource = convertView.findViewById(R.id.orderSource);
			holder.addSimilarOne = convertView.findViewById(R.id.addSimilarOne);
			holder.delete = convertView.findViewById(R.id.delete);
			holder.orderSourceText = (TextView) convertView.findViewById(R.id.orderSourceText);
			holder.orderCode = (EditText) convertView.findViewById(R.id.orderCode);
			holder.thankFee = (TextView) convertView.findViewById(R.id.thankFee);
			holder.upStairs = (CheckBox) convertView.findViewById(R.id.upStairs);
			holder.upStairsText = (TextView) convertView.findViewById(R.id.upStairsText);
			holder.add = convertView.findViewById(R.id.add);
			holder.substract = convertView.findViewById(R.id.substract);
			holder.clear = convertView.findViewById(R.id.clear);
			holder.merchantOrderIndex = (TextView) convertView.findViewById(R.id.merchantOrderIndex);
			
			// These views belong to the single popup, so every holder points to the same three
			// choice views.
			holder.eleme = chooseSourceView.findViewById(R.id.eleme);
			holder.meituan = chooseSourceView.findViewById(R.id.meituan);
			holder.otherSource = chooseSourceView.findViewById(R.id.otherSource);
			convertView.setTag(holder);
			
		}
		else{
			holder = (ViewHolder) convertView.getTag();
			
		}
		
		
		
		// Positions start at 0, so the label shows position + 1.
		holder.merchantOrderIndex.setText("商家订单" + (position+1));
		if(mDatas.get(position) == 0){
			
			holder.setting.setVisibility(View.GONE);
			holder.merchantOrder.setVisibility(View.GONE);
			holder.destinationAddress.setVisibility(View.VISIBLE);
			
			if(address != null){
				holder.address.setText(address);
			}else{
				holder.address.setText("请输入配送地址");
			}
			
			//设置配送地址
			holder.inputAddress.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Editing proceeds only when wetherCompleteInfo is 3; the value 2 shows a
					// short toast, other values do nothing.
					if(MainApplication.wetherCompleteInfo == 3){
						Intent intent = new Intent(context, ChooseDestination.class);
						// The chosen destination comes back through the activity's
						// onActivityResult with request code CHOOSE_DESTINATION.
						context.startActivityForResult(intent, ResultValue.CHOOSE_DESTINATION);
					}else if(MainApplication.wetherCompleteInfo == 2){
						Toast.makeText(context, "审核中...", Toast.LENGTH_SHORT).show();
					}

				}
			});
			
			//添加相似订单
			holder.addSimilarOne.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					if(MainApplication.wetherCompleteInfo == 3){
						// A similar order is always inserted at index 1 of all three lists,
						// starting with preSource and an empty code.
						mDatas.add(1, 2);
						mOrderSource.add(1, preSource);
						mOrderCode.add(1, "");
						
						selectItemId = -1;
						DistributionListAdapter.this.notifyDataSetChanged();
						
						calculatePrice();
					}
				}
			});
			
		}else if(mDatas.get(position) == -1){
			
			holder.setting.setVisibility(View.VISIBLE);
			holder.merchantOrder.setVisibility(View.GONE);
			holder.destinationAddress.setVisibility(View.GONE);
			// Shows the fee as a double, so 1.5 appears as "1.5" and no fee as "0.0".
			holder.thankFee.setText(doubleThankeFee + "");
			thisThankFee = holder.thankFee.getText().toString();
			
			//清除谢单费
			holder.clear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(MainApplication.wetherCompleteInfo == 3){
						
						// Setting then checking selectItemId marks this row as the one being
						// edited before the shared price state is changed.
						setSelectItem(position);
						if(selectItemId == position){
							// Takes the whole fee off the current total: with a fee of 1.5 and a
							// total of 20.0 the handler receives 18.5, then the fee returns to 0.
							priceData.finalPrice -= doubleThankeFee;
							//到主线程中进行调用，需要注意跨线程安全
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putSerializable("price", priceData);
							message.setData(bundle);
							message.what = 439982;
							handler.sendMessage(message);
							
							doubleThankeFee = 0;
							setSelectItem(-1);
							DistributionListAdapter.this.notifyDataSetChanged();
						}
					}
				}
			});
			//附加谢单费
			holder.add.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(MainApplication.wetherCompleteInfo == 3){
						setSelectItem(position);
						if(selectItemId == position){
							// Each tap adds 0.5 both to the fee and to the total already shown,
							// without another calculator call.
							doubleThankeFee += 0.5;
							priceData.finalPrice += 0.5;
							//到主线程中进行调用，需要注意跨线程安全
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putSerializable("price", priceData);
							message.setData(bundle);
							message.what = 439982;
							handler.sendMessage(message);
							selectItemId = -1;
							DistributionListAdapter.this.notifyDataSetChanged();
						}
					}
				}
			});
			//减去谢单费
			holder.substract.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					if(MainApplication.wetherCompleteInfo == 3){
						setSelectItem(position);
						if(selectItemId == position){
							// The fee never goes below 0: at 0.0 a tap only redraws and sends no
							// message.
							if(doubleThankeFee >= 0.5){
								doubleThankeFee -= 0.5;
								priceData.finalPrice -= 0.5;
								//到主线程中进行调用，需要注意跨线程安全
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putSerializable("price", priceData);
								message.setData(bundle);
								message.what = 439982;
								handler.sendMessage(message);
							}
							selectItemId = -1;
							DistributionListAdapter.this.notifyDataSetChanged();
						}
					}					
				}
			});
			
			// The destination's upstairsAllowed value is copied once per setAddress; later taps on
			// the checkbox are kept across redraws.
			if(firstShow){
				if(destinationData != null){
					wetherUpStairs = destinationData.upstairsAllowed;
					firstShow = false;
				}
			}
			
			//是否上楼
			holder.upStairs.setChecked(wetherUpStairs);
			// Keeps the label in step with the checkbox state set just above.
			if(wetherUpStairs) {
				holder.upStairsText.setText("上楼");
			} else{
				holder.upStairsText.setText("不上楼");
			}
			
			holder.upStairs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					// A change of the upstairs choice redraws and asks for a new price, because
					// the calculator takes this flag.
					setSelectItem(position);
					if(selectItemId == position){
						if(isChecked) {
							holder.upStairsText.setText("上楼");
							wetherUpStairs = true;
						}
						else {
							holder.upStairsText.setText("不上楼");
							wetherUpStairs = false;
						}
						selectItemId = -1;
						DistributionListAdapter.this.notifyDataSetChanged();
						calculatePrice();
					}
				}
			});
			
		}else{
			
			holder.setting.setVisibility(View.GONE);
			holder.merchantOrder.setVisibility(View.VISIBLE);
			holder.destinationAddress.setVisibility(View.GONE);
			//设置呈现出来的文字
			holder.orderSourceText.setText(mOrderSource.get(position));
			// The watcher of the row this view showed before is removed, so each view keeps one.
			holder.orderCode.removeTextChangedListener(holder.orderCodeWatcher);
			holder.orderCodeWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
					// Before any edit, this row becomes the selected one.
					setSelectItem(position);
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					// Stores the text only if no other row took the selection in between, so
					// typing saves into this row's entry.
					if(position == selectItemId) mOrderCode.set(position, s.toString());
				}
			};
			holder.orderCode.addTextChangedListener(holder.orderCodeWatcher);
			// Showing the stored code runs the new watcher, which writes that same text back to
			// this row's entry.
			holder.orderCode.setText(mOrderCode.get(position));
			holder.orderSource.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					if(MainApplication.wetherCompleteInfo == 3){
						// Dims the activity window to half while the popup is open; the dismiss
						// listener restores it.
						setBackgroundAlpha(0.5f);
						setSelectItem(position);
						if(position == selectItemId){
							Tools.hideKeyboard(context);
							chooseSource.setAnimationStyle(R.style.PopupWindowStyle);
							// Shown anchored to the bottom of the window that holds the tapped
							// view.
							chooseSource.showAtLocation(view, Gravity.BOTTOM, 0, 0);
							
							// Set again on every opening, because the three choice views are
							// shared and must write into the row that opened the popup.
							holder.eleme.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(position == selectItemId){
										mOrderSource.set(position, "饿了么");
										// The stored default is rewritten only when the choice
										// differs from preSource.
										if(!preSource.equals("饿了么")){
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											// Deleting all rows before the insert keeps at most
											// one row, which is the one the constructor reads
											// back.
											String sql = "delete from ordersource";
											db.execSQL(sql);
											db.close();
											
											db = dbHelper.getWritableDatabase();
											sql = "insert into ordersource(source) values('饿了么')";
											db.execSQL(sql);
											db.close();
										}
										preSource = "饿了么";
										selectItemId = -1;
										DistributionListAdapter.this.notifyDataSetChanged();
									}
									// The popup closes on a choice even when the row check fails.
									chooseSource.dismiss();
								}
							});
							
							holder.meituan.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(position == selectItemId){
										mOrderSource.set(position, "美团");
										if(!preSource.equals("美团")){
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											String sql = "delete from ordersource";
											db.execSQL(sql);
											db.close();
											
											db = dbHelper.getWritableDatabase();
											sql = "insert into ordersource(source) values('美团')";
											db.execSQL(sql);
											db.close();
										}
										preSource = "美团";
										selectItemId = -1;
										DistributionListAdapter.this.notifyDataSetChanged();
									}
									chooseSource.dismiss();
								}
							});
							
							holder.otherSource.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(position == selectItemId){
										mOrderSource.set(position, "其他");
										
										if(!preSource.equals("其他")){
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											String sql = "delete from ordersource";
											db.execSQL(sql);
											db.close();
											
											db = dbHelper.getWritableDatabase();
											sql = "insert into ordersource(source) values('其他')";
											db.execSQL(sql);
											db.close();
										}
										preSource = "其他";
										selectItemId = -1;
										DistributionListAdapter.this.notifyDataSetChanged();
									}
									chooseSource.dismiss();
								}
							});
						}
					}
				}
			});
			
			//删除本订单
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					if(MainApplication.wetherCompleteInfo == 3){
						// Deleting is refused while the list holds two entries or fewer, so at
						// least two always remain.
						if(mDatas.size() > 2){
							// The same position is removed from all three lists, which keeps them
							// aligned.
							mDatas.remove(position);
							mOrderCode.remove(position);
							mOrderSource.remove(position);
							calculatePrice();
							
							selectItemId = -1;
							DistributionListAdapter.this.notifyDataSetChanged();
							
							
						}
					}
				}
			});
		}
		return convertView;
	}
	
	private void setBackgroundAlpha(float bgAlpha)
    {
        // Sets the alpha of the activity window itself, used as a dim behind the popup.
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().setAttributes(lp);
    }
	
	/**
	 * Views of one recycled row, stored in its tag so getView does not look them up again.
	 */
	class ViewHolder{
		TextView address;
		View inputAddress;
		View destinationAddress;
		View merchantOrder;
		View setting;
		View orderSource;
		View addSimilarOne;
		View delete;
		TextView orderSourceText;
		EditText orderCode;
		/**
		 * The watcher now attached to orderCode, kept so it can be detached before the view is
		 * bound to another row.
		 */
		TextWatcher orderCodeWatcher;
		TextView thankFee;  
		CheckBox upStairs;
		TextView upStairsText;
		View add;
		View substract;
		View clear;
		TextView merchantOrderIndex;
		
		View eleme;
		View meituan;
		View otherSource;
		
		View chooseSourceViewClose;
	}
	
	/**
	 * Receives price updates (what 439982, a PriceData under "price") and error texts (what
	 * 439983, a String under "msg").
	 */
	private Handler handler;
	private Sqlite dbHelper;
	/**
	 * Latest price; replaced by calculatePrice from its worker thread and changed in place by the
	 * thank-you fee buttons.
	 */
	PriceData priceData = new PriceData();
	
	/**
	 * Does nothing until a destination is set; otherwise fetches a price off the main thread and
	 * posts the result through the handler.
	 */
	public void calculatePrice(){
		//只有目的地已设置时才计算价格
		if(destinationData != null){
			
			// The calculator call runs on a new thread, so every result comes back through the
			// Handler, never by return.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The order count sent is the number of entries less one, together with the
					// destination id and the current upstairs flag.
					JSONObject data = MainApplication.calculatorController.calculate(mOrderSource.size()-1, destinationData.id,wetherUpStairs);
					if(data != null){
						try {
							// A reply with no "code" field counts as success just like "200"; a
							// null reply sends nothing.
							if(!data.has("code") || data.getString("code").equals("200")){
								
								priceData = new PriceData();
								// The thank-you fee is added on top: a base of 12.0 with a fee of
								// 1.0 gives a finalPrice of 13.0.
								priceData.finalPrice = data.getDouble("finalPrice") + doubleThankeFee;
								priceData.id = data.getString("id");
								priceData.originalPrice = data.getDouble("originalPrice");
								if(data.has("platformPrice")){
									priceData.platformPrice = data.getDouble("platformPrice");
								}
								// finalPrice, id, originalPrice and upstairPrice are read
								// unchecked; if one is missing a JSONException is thrown and
								// caught below, so no message is sent.
								priceData.upstairPrice = data.getDouble("upstairPrice");
								if(data.has("stepType")){
									priceData.stepType = data.getString("stepType");
								}
								if(data.has("currentOrderNum")){
									priceData.currentOrderNum = data.getString("currentOrderNum");
								}
								if(data.has("nextOrderNum")){
									priceData.nextOrderNum = data.getString("nextOrderNum");
								}
								if(data.has("currentLadderPrice")){
									priceData.currentLadderPrice = data.getString("currentLadderPrice");
								}
								if(data.has("nextLadderPrice")){
									priceData.nextLadderPrice = data.getString("nextLadderPrice");
								}
								
								//到主线程中进行调用，需要注意跨线程安全
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putSerializable("price", priceData);
								message.setData(bundle);
								message.what = 439982;
								handler.sendMessage(message);
								
							}else{
								//到主线程中进行调用，需要注意跨线程安全
								Message message = new Message();
								Bundle bundle = new Bundle();
								// Passes the server's msg text to the handler; if msg is missing
								// the exception is caught and nothing is posted.
								bundle.putSerializable("msg", data.getString("msg"));
								message.setData(bundle);
								message.what = 439983;
								handler.sendMessage(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			
		}
	}
	
}
