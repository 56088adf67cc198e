/*
 * Backs a RecyclerView of pending orders. Each row shows a one-based label, the order source and
 * its id, the publish time, the time left until expiry, the chosen destination, the
 * customer-written destination and an upstairs checkbox. Row edits go straight into mDatas, which
 * the caller passes in and the adapter keeps by reference. Choosing a destination goes out through
 * the host activity's startActivityForResult, and the result is expected back through
 * setDestination with the same row index. Confirm and cancel both reuse the one
 * AutoOrderProcessDialog, calling init with the row's values before show.
 */
package com.landevo.android.merchant.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.order.ChooseDestination;
import com.landevo.android.merchant.data.AutoOrderData;
import com.landevo.android.merchant.data.DestinationData;
import com.landevo.android.merchant.data.constant.ResultValue;
import com.landevo.android.merchant.dialog.AutoOrderProcessDialog;
import com.landevo.android.merchant.tool.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class AutoOrderListAdapter extends RecyclerView.Adapter<AutoOrderListAdapter.ViewHolder>{

    /**
     * Each click or check handler sets this to its row and puts it back to -1 before it returns.
     */
    private int selectedItemId = -1;
    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;
    /**
     * Held by reference, so the adapter and its caller see the same edits, such as the
     * deliverToRoom changes made by the checkbox.
     */
    private LinkedList<AutoOrderData> mDatas = null;
    private Activity activity;
    private Handler handler;
    private LinkedList<DestinationData> destinationDataList;
    /**
     * Built once per adapter. Each confirm or cancel tap calls init on it with that row's values
     * and then shows it.
     */
    private AutoOrderProcessDialog autoOrderProcessDialog;

    public AutoOrderListAdapter(Activity activity, LinkedList<AutoOrderData> datas, Handler handler) {
        mDatas = datas;
        this.activity = activity;
        this.handler = handler;
        autoOrderProcessDialog = new AutoOrderProcessDialog(activity, handler);
    }

    /**
     * Replaces the list reference without notifying, so the caller has to call
     * notifyDataSetChanged for the RecyclerView to redraw.
     */
    public void setData(LinkedList<AutoOrderData> data){
        mDatas = data;
    }

    /**
     * Appends each item in order to the current list. No notification is sent here either.
     */
    public void addData(LinkedList<AutoOrderData> data){
        for(int i=0; i<data.size(); i++){
            mDatas.add(data.get(i));
        }
    }

    /**
     * An index at or beyond the end is ignored. No notification is sent, so the caller decides how
     * the removal is shown.
     */
    public void deleteData(int index){
        if(index < mDatas.size()){
            mDatas.remove(index);
        }
    }

    /**
     * Takes the row index that was sent as the "index" extra. deliverToRoom gets the text form of
     * upstairsAllowed, and onBindViewHolder reads it back with Boolean.valueOf. So "true", in any
     * letter case, checks the box and any other text leaves it unchecked. The whole list is
     * redrawn afterwards.
     */
    public void setDestination(int index, DestinationData destination){
        mDatas.get(index).destinationName = destination.name;
        mDatas.get(index).destinationId = destination.id;
        mDatas.get(index).deliverToRoom = ""+destination.upstairsAllowed;
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list in place, so the caller's reference is emptied too.
     */
    public void clear(){
        mDatas.clear();
        notifyDataSetChanged();
    }

    @Override
    public AutoOrderListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.autoorder_item, viewGroup, false);
        AutoOrderListAdapter.ViewHolder holder = new AutoOrderListAdapter.ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AutoOrderListAdapter.ViewHolder viewHolder, final int position) {

        final ViewHolder holder = viewHolder;
        // The label is followed by a one-based row number, so position 0 shows 1.
        holder.orderIndex.setText("待确认订单"+(position+1));
        // The listeners set during binding capture the bind-time position. Each bind replaces the
        // listeners left on a recycled holder.
        holder.chooseDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if(selectedItemId == position){
                    Intent intent = new Intent(activity, ChooseDestination.class);
                    intent.putExtra("index",position);
                    // The request code and the "index" extra are what the result handling in the
                    // activity has to match. The index is the same row index that setDestination
                    // takes.
                    activity.startActivityForResult(intent, ResultValue.CHOOSE_DESTINATION);
                    selectedItemId = -1;
                }
            }
        });

        // A null or empty name shows blank text. The confirm handler below treats that blank text
        // as no destination chosen.
        if(mDatas.get(position).destinationName != null && !mDatas.get(position).destinationName.equals("")){
            holder.destinationAddress.setText(mDatas.get(position).destinationName);
        }else{
            holder.destinationAddress.setText("");
        }

        if (mDatas.get(position).originalDestName != null && !mDatas.get(position).originalDestName.equals("")) {
            holder.clientWroteDestinationContent.setText(mDatas.get(position).originalDestName);
        } else {
            holder.clientWroteDestinationContent.setText("");
        }

        // Only the first source entry is shown. A source type outside the three known values shows
        // blank. A null type leaves the label as it was, while the id is still written after a #.
        if(mDatas.get(position).sourceIdList != null && mDatas.get(position).sourceIdList.get(0)!= null){
            if(mDatas.get(position).sourceIdList.get(0).orderSourceType != null){
                switch (mDatas.get(position).sourceIdList.get(0).orderSourceType){
                    case "ELEME":
                        holder.orderSourceType.setText("饿了么");
                        break;
                    case "MEITUAN":
                        holder.orderSourceType.setText("美团");
                        break;
                    case "OTHER":
                        holder.orderSourceType.setText("其他");
                        break;
                    default:
                        holder.orderSourceType.setText("");
                        break;
                }
            }
            holder.index.setText("#"+mDatas.get(position).sourceIdList.get(0).sourceId);
        }

        // The text "null" stands for an unset upstairs choice and shows as unchecked. The previous
        // row's listener is dropped first, so restoring the box does not write into that row.
        holder.upStairs.setOnCheckedChangeListener(null);
        if(!mDatas.get(position).deliverToRoom.equals("null")){
            holder.upStairs.setChecked(Boolean.valueOf(mDatas.get(position).deliverToRoom));
        }else{
            holder.upStairs.setChecked(false);
        }

        // Each toggle writes the text form of the new state into the row's data, so checking the
        // box stores "true". The confirm and cancel handlers turn that text back into a boolean.
        holder.upStairs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectedItemId = position;
                if(selectedItemId == position){
                    mDatas.get(position).deliverToRoom = ""+isChecked;
                    selectedItemId = -1;
                }
            }
        });

        // publishTime holds epoch milliseconds as text. It is shown as 24-hour hours and minutes
        // in the device's default time zone.
        Date publishTime = new Date(Long.valueOf(mDatas.get(position).publishTime));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        holder.publishedTime.setText(simpleDateFormat.format(publishTime));

        // Without an expiry the time field is blank.
        if(!mDatas.get(position).expiredAt.equals("null")){
            Date expiredAt = new Date(Long.valueOf(mDatas.get(position).expiredAt));
            Date nowTime = new Date(System.currentTimeMillis());

            // leftTime[1] is "negative" once the order has expired
            String[] leftTime = Tools.getTimeDifference2(nowTime, expiredAt);
            // Both branches set the text and the color, because a recycled holder may still carry
            // the red of an expired row.
            if (leftTime[1].equals("negative")) {
                holder.time.setTextColor(0xffff4444);
                holder.time.setText(leftTime[0]);
            } else {
                holder.time.setText(leftTime[0]);
                holder.time.setTextColor(0xff333333);
            }
        }else{
            holder.time.setText("");
        }

        // Cancel needs no destination. The dialog title joins the shown source label and the id
        // text that starts with #. The upstairs flag goes through Boolean.valueOf, so a stored
        // "null" is sent as false. The thank-fee text is taken from the row view as it stands,
        // since this adapter never writes it.
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if(selectedItemId == position){
                    autoOrderProcessDialog.init("cancel",position
                            ,holder.orderSourceType.getText().toString() + holder.index.getText().toString()
                            ,"cancelAutoOrder"
                            , Boolean.valueOf(mDatas.get(position).deliverToRoom)
                            ,mDatas.get(position).destinationId
                            , mDatas.get(position).destinationName
                            ,mDatas.get(position).sourceIdList.get(0).sourceId
                            ,mDatas.get(position).sourceIdList.get(0).orderSourceType
                            ,holder.thankFee.getText().toString()
                            ,mDatas.get(position).originalOrderDateTime
                            );
                    autoOrderProcessDialog.show();
                    selectedItemId = -1;
                }
            }
        });

        holder.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if(selectedItemId == position){
                    // This reads the shown text, which onBindViewHolder left blank when
                    // destinationName is null or empty. In that case only a toast appears and the
                    // dialog is not opened.
                    if(holder.destinationAddress.getText().toString().equals("")){
                        Toast.makeText(activity,"请先选择目的地",Toast.LENGTH_SHORT).show();
                    }else {
                        autoOrderProcessDialog.init("confirm", position
                                , holder.orderSourceType.getText().toString() + holder.index.getText().toString()
                                , "confirmAutoOrder"
                                , Boolean.valueOf(mDatas.get(position).deliverToRoom)
                                , mDatas.get(position).destinationId
                                , mDatas.get(position).destinationName
                                , mDatas.get(position).sourceIdList.get(0).sourceId
                                , mDatas.get(position).sourceIdList.get(0).orderSourceType
                                , holder.thankFee.getText().toString()
                                , mDatas.get(position).originalOrderDateTime
                        );
                        autoOrderProcessDialog.show();
                    }
                    selectedItemId = -1;
                }
            }
        });

    }

    /**
     * Finds each row view once, when the row is inflated, so binding only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView orderIndex;
        TextView publishedTime;
        TextView orderSourceType;
        TextView index;
        CheckBox upStairs;
        TextView destinationAddress;
        TextView time;
        View chooseDestination;
        View confirm;
        View cancel;
        TextView thankFee;
        TextView clientWroteDestinationContent;

        public ViewHolder(View itemView) {
            super(itemView);
            orderIndex = (TextView) itemView.findViewById(R.id.orderIndex);
            orderSourceType = (TextView) itemView.findViewById(R.id.orderSourceType);
            destinationAddress = (TextView) itemView.findViewById(R.id.destinationAddress);
            chooseDestination = itemView.findViewById(R.id.chooseDestination);
            index = (TextView) itemView.findViewById(R.id.index);
            upStairs = (CheckBox) itemView.findViewById(R.id.upStairs);
            time = (TextView) itemView.findViewById(R.id.time);
            publishedTime = (TextView) itemView.findViewById(R.id.publishedTime);
            cancel = itemView.findViewById(R.id.cancel);
            confirm = itemView.findViewById(R.id.confirm);
            thankFee = itemView.findViewById(R.id.thankFee);
            clientWroteDestinationContent = itemView.findViewById(R.id.clientWroteDestinationContent);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public interface MyOnItemClickListener {
        void OnItemClickListener(View v, int postion);
    }

    public interface MyOnItemLongClickListener {
        void OnItemLongClickListener(View v, int postion);
    }

    public void setOnItemClickListener(MyOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(MyOnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

}
