/*
 * Binds a list of past delivery orders to a RecyclerView, one history_order_list_item row per
 * OrderData. The caller supplies the list through the constructor, setData or addData.
 * onBindViewHolder then reads the order at each position to fill in the publish time, destination,
 * fee breakdown and status label, plus a nested ListView of order sources backed by a fresh
 * DeliverySourceListAdapter. A list of thank fees is rebuilt alongside the orders.
 */
package com.landevo.android.merchant.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.data.OrderData;
import com.landevo.android.merchant.tool.Tools;

import java.util.LinkedList;

public class HistoryOrdertListAdapter extends RecyclerView.Adapter<HistoryOrdertListAdapter.ViewHolder>{
    /**
     * Thank fee of each order, appended in the same order as the orders in mDatas.
     */
    private LinkedList<Double> thankFees = new LinkedList<Double>();
    public LinkedList<OrderData> mDatas = new LinkedList<OrderData>();
    private Handler handler;
    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;
    private Context context;
    private int selectedItemId = -1;

    /**
     * Keeps the caller's list by reference, so later changes to that list show up as rows, and
     * copies each order's thankFee into thankFees.
     */
    public HistoryOrdertListAdapter(Context context, LinkedList<OrderData> mDatas, Handler handler){
        this.mDatas = mDatas;
        for(int i = 0; i < mDatas.size(); i ++){
            thankFees.add(mDatas.get(i).thankFee);
        }
        this.context = context;
        this.handler = handler;
    }

    /**
     * Replaces the order list and rebuilds thankFees, skipping null entries, so thankFees can end
     * up shorter than mDatas. Nothing is redrawn until the caller notifies the adapter.
     */
    public void setData(LinkedList<OrderData> data){
        this.thankFees.clear();
        this.mDatas = data;
        for(int i = 0; i < data.size(); i ++){
            if(data.get(i) != null){
                this.thankFees.add(data.get(i).thankFee);
            }
        }
    }

    /**
     * Appends every order to the current list and its thank fee to thankFees. Like setData, it
     * leaves notifying the adapter to the caller.
     */
    public void addData(LinkedList<OrderData> data){
        for(int i = 0; i < data.size(); i ++){
            this.mDatas.add(data.get(i));
            this.thankFees.add(data.get(i).thankFee);
        }
    }

    /**
     * Empties the list object itself, which may be the same object a caller passed in, and redraws
     * at once.
     */
    public void clear(){
        mDatas.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.history_order_list_item, parent, false);
        HistoryOrdertListAdapter.ViewHolder viewHolder = new HistoryOrdertListAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Formats publishTime with the yyyy/MM/dd HH:mm pattern through Tools.setTimePattern and
        // appends 发布 (published).
        holder.publishTime.setText(Tools.setTimePattern("yyyy/MM/dd HH:mm", mDatas.get(position).publishTime) + "发布");
        holder.address.setText(mDatas.get(position).destinationName);
        // Both fee texts list the base fee, thank fee and total. Room-delivery orders get the 上楼
        // (upstairs) tag on the base fee. Doubles print in Java's default form, so a baseFee of 5
        // shows as 5.0元.
        if(mDatas.get(position).deliverToRoom){
            holder.feeDetail.setText( "基础配送费(上楼)" + mDatas.get(position).baseFee + "元， " + "感谢费" + mDatas.get(position).thankFee + "元， " + "共计" + mDatas.get(position).totalFee + "元。");
        }else{
            holder.feeDetail.setText("基础配送费" + mDatas.get(position).baseFee + "元， " + "感谢费" + mDatas.get(position).thankFee + "元， " + "共计" + mDatas.get(position).totalFee + "元。");
        }
        // The nested ListView gets a fixed height of 20 dp per source entry through Tools.dp2px,
        // so three sources give 60 dp. The cast requires LinearLayout layout params on that list.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)holder.orderSourceList.getLayoutParams();
        linearParams.height = mDatas.get(position).sourceIdList.size() * Tools.dp2px(context,20.0F);
        holder.orderSourceList.setLayoutParams(linearParams);
        // A new source adapter is built on every bind from this order's sourceIdList and the
        // shared handler.
        DeliverySourceListAdapter adapter = new DeliverySourceListAdapter(context, mDatas.get(position).sourceIdList, handler);
        holder.orderSourceList.setAdapter(adapter);

        // DLVRD and CMPL both show 已完成 (completed) in green, and CXCL shows 已取消 (cancelled) in
        // red. Any other state leaves the status view untouched by this bind.
        switch (mDatas.get(position).orderState){
            case "DLVRD":
                holder.status.setText("已完成");
                holder.status.setTextColor(Color.GREEN);
                break;
            case "CMPL":
                holder.status.setText("已完成");
                holder.status.setTextColor(Color.GREEN);
                break;
            case "CXCL":
                holder.status.setText("已取消");
                holder.status.setTextColor(Color.RED);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Caches the row's child views, looked up once when the row is inflated, so each bind reuses
     * them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        View fee, orderOperation;
        TextView publishTime, address, status, feeDetail;
        ListView orderSourceList;

        public ViewHolder(View view) {
            super(view);
            fee = view.findViewById(R.id.fee);
            orderOperation = view.findViewById(R.id.orderOperation);
            publishTime = (TextView) view.findViewById(R.id.publishTime);
            address = (TextView) view.findViewById(R.id.address);
            feeDetail = (TextView) view.findViewById(R.id.feeDetail);
            orderSourceList = (ListView) view.findViewById(R.id.orderSourceList);
            status = (TextView) view.findViewById(R.id.status);
        }

    }

    public void setOnItemClickListener(MyOnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(MyOnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public static interface MyOnItemClickListener {
        public void OnItemClickListener(View view, int position);
    }

    public static interface MyOnItemLongClickListener {
        public void OnItemLongClickListener(View view, int position);
    }

}
