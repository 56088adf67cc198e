/*
 * Backs a RecyclerView of settlement bills. Each row shows an id, the bill period, amount, order
 * count, reduction, discount and a colored settlement status, plus either a pay button or the
 * payment method. The pay button asks settlementController.prepay for payment parameters on a
 * worker thread and hands them to the WeChat open SDK as a PayReq, posting start and finish
 * messages to the caller's Handler around that work. As a Filterable, a non-empty constraint
 * narrows the rows to unpaid bills, and publishing a result swaps mDatas for the filtered list.
 */
package com.landevo.android.merchant.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.personal.BillDetail;
import com.landevo.android.merchant.data.BillData;
import com.landevo.android.merchant.tool.MainApplication;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillListAdapter extends RecyclerView.Adapter<BillListAdapter.ViewHolder> implements Filterable {

    private int selectedItemId = -1;
    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;
    /**
     * publishResults replaces this, so after filtering it refers to the published list rather than
     * the one passed in.
     */
    public LinkedList<BillData> mDatas = new LinkedList<>();
    /**
     * Created lazily by getFilter and set back to null by setData.
     */
    private MyFilter filter = null;
    private Context context;
    private Handler handler;

    public BillListAdapter(Context context, LinkedList<BillData> datas, Handler handler) {
        mDatas = datas;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Swaps in the given list without notifying, and drops the filter so that the next one works
     * on this list.
     */
    public void setData(LinkedList<BillData> data){
        mDatas = data;
        filter = null;
    }

    /**
     * Appends to whatever list mDatas refers to at the time. After a filter with a non-empty
     * constraint, that is the filtered copy, not the filter's original list. No notification is
     * sent.
     */
    public void addData(LinkedList<BillData> data){
        for(int i=0; i<data.size(); i++){
            mDatas.add(data.get(i));
        }
    }

    /**
     * Empties the current list in place and redraws.
     */
    public void clear(){
        mDatas.clear();
        notifyDataSetChanged();
    }

    @Override
    public BillListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bill_list_item, viewGroup, false);
        BillListAdapter.ViewHolder holder = new BillListAdapter.ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(BillListAdapter.ViewHolder viewHolder, final int position) {

        ViewHolder holder = viewHolder;

        holder.id.setText("#"+mDatas.get(position).expectDate);

        // beginDate and endDate hold epoch milliseconds as text, and Long.valueOf throws
        // NumberFormatException for anything else. The Date objects are final so the detail click
        // handler can reuse them.
        final Date beginDate = new Date(Long.valueOf(mDatas.get(position).beginDate));
        final Date endDate = new Date(Long.valueOf(mDatas.get(position).endDate));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        holder.beginDate.setText(simpleDateFormat.format(beginDate));
        holder.endDate.setText(simpleDateFormat.format(endDate));

        holder.settleAmount.setText(mDatas.get(position).settleAmount+"元");

        holder.quantity.setText(mDatas.get(position).orderQuantity);

        // The text "null" stands for no value and shows as a dash.
        if(mDatas.get(position).reduction.equals("null")){
            holder.reduction.setText("-");
        }else{
            holder.reduction.setText(mDatas.get(position).reduction);
        }
        if(mDatas.get(position).discount.equals("null")){
            holder.discount.setText("-");
        }else{
            holder.discount.setText(mDatas.get(position).discount);
        }

        // Only unpaid bills show the pay button. The other three statuses hide it and show the
        // payment method instead. A status other than these four changes none of the three views.
        switch (mDatas.get(position).settleStatus){
            case "UN_SETTLEMENT":
                holder.settleStatus.setText("未支付");
                holder.settleStatus.setTextColor(0xfffe801a);
                holder.pay.setVisibility(View.VISIBLE);
                holder.settleType.setVisibility(View.GONE);
                break;
            case "SETTLED":
                holder.settleStatus.setText("已支付");
                holder.settleStatus.setTextColor(0xff333333);
                holder.pay.setVisibility(View.GONE);
                holder.settleType.setVisibility(View.VISIBLE);
                break;
            case "ON_SETTLEMENT":
                holder.settleStatus.setText("支付中");
                holder.settleStatus.setTextColor(0xff333333);
                holder.pay.setVisibility(View.GONE);
                holder.settleType.setVisibility(View.VISIBLE);
                break;
            case "REJECTE":
                holder.settleStatus.setText("支付回绝");
                holder.settleStatus.setTextColor(0xff333333);
                holder.pay.setVisibility(View.GONE);
                holder.settleType.setVisibility(View.VISIBLE);
                break;
        }

        // Only the three known types update the method label. Any other type leaves the text as it
        // was.
        switch (mDatas.get(position).settleType){
            case "PREPAYMENT":
                holder.settleType.setText("支付方式：预充值扣款");
                break;
            case "WECHAT_PAY":
                holder.settleType.setText("支付方式：微信");
                break;
            case "OFFLINE_PAY":
                holder.settleType.setText("支付方式：线下支付");
                break;
        }

        // Opens the bill detail screen with the period as eight-digit strings in year, month, day
        // order, under startDate and endDate.
        holder.sendOrderDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BillDetail.class);
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd");
                intent.putExtra("startDate", simpleDateFormat2.format(beginDate));
                intent.putExtra("endDate", simpleDateFormat2.format(endDate));
                context.startActivity(intent);
            }
        });

        holder.pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if(position == selectedItemId){
                    // notify the handler that prepay has started
                    final Message message = new Message();
                    message.what = 2389433;
                    handler.sendMessage(message);

                    // The bill id is read before the worker thread starts, so the thread does not
                    // read mDatas later.
                    final String billId = mDatas.get(position).id;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Runs off the main thread. A null response skips the payment request.
                            // A missing key throws JSONException, which is printed and also skips
                            // sendReq. In each of these cases the finished message below is still
                            // sent.
                            JSONObject jsonObject = MainApplication.settlementController.prepay(billId);
                            if(jsonObject != null){
                                try {
                                    // The app is registered under MainApplication.appid before
                                    // sendReq. The same appid and partnerid go into the request,
                                    // and the other five fields are copied from the response by
                                    // their key names.
                                    IWXAPI api = WXAPIFactory.createWXAPI(context, null);
                                    api.registerApp(MainApplication.appid);
                                    final PayReq request = new PayReq();
                                    request.appId = MainApplication.appid;
                                    request.partnerId = MainApplication.partnerid;
                                    request.prepayId = jsonObject.getString("prepayid");
                                    request.nonceStr = jsonObject.getString("noncestr");
                                    request.timeStamp = jsonObject.getString("timestamp");
                                    request.packageValue = jsonObject.getString("package");
                                    request.sign = jsonObject.getString("sign");

                                    api.sendReq(request);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // notify the handler that prepay has finished
                            Message message2 = new Message();
                            message2.what = 2389434;
                            // Handler.sendMessage may be called from this worker thread. The
                            // message is then handled on the Handler's own looper.
                            handler.sendMessage(message2);
                        }
                    });
                    // selectedItemId is reset as soon as the thread starts, without waiting for it
                    // to finish.
                    thread.start();
                    selectedItemId = -1;
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView id;
        TextView settleAmount;
        TextView beginDate;
        TextView endDate;
        TextView reduction;
        TextView discount;
        TextView quantity;
        TextView settleStatus;
        TextView pay;
        TextView settleType;
        TextView sendOrderDetail;

        public ViewHolder(View itemView) {
            super(itemView);
            beginDate = itemView.findViewById(R.id.beginDate);
            endDate = itemView.findViewById(R.id.endDate);
            pay = (TextView) itemView.findViewById(R.id.pay);
            discount = (TextView) itemView.findViewById(R.id.discount);
            reduction = (TextView) itemView.findViewById(R.id.reduction);
            settleStatus = (TextView) itemView.findViewById(R.id.settleStatus);
            id = (TextView) itemView.findViewById(R.id.id);
            settleType = (TextView) itemView.findViewById(R.id.settleType);
            settleAmount = (TextView) itemView.findViewById(R.id.settleAmount);
            sendOrderDetail = itemView.findViewById(R.id.sendOrderDetail);
            quantity = (TextView) itemView.findViewById(R.id.quantity);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when mDatas is null, for example after setData(null).
        if(mDatas != null){
            return mDatas.size();
        }
        return 0;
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

    /**
     * The filter is created around the list held at this call, and again after each setData.
     */
    @Override
    public Filter getFilter() {
        if(filter==null){
            filter = new MyFilter(mDatas);
        }
        return filter;
    }

    class MyFilter extends Filter{

        /**
         * Fixed to the list passed in. The filter never reads mDatas, so later filtering still
         * starts from this list even after publishResults has swapped mDatas.
         */
        private LinkedList<BillData> original = new LinkedList<>();

        public MyFilter(LinkedList<BillData> list) {
            original = list;
        }

        // an empty constraint shows all bills, any other shows only unpaid ones
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results=new FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                results.values = original;
                results.count = original.size();
            }else{
                // The constraint text itself is never compared, so every non-empty constraint
                // selects the same rows. For example, with three bills of which one is
                // UN_SETTLEMENT, the result holds that one bill.
                LinkedList<BillData> mList=new LinkedList<>();
                for(int i=0;i<original.size();i++) {
                    // Null entries are kept in the result rather than skipped, so they count
                    // toward results.count.
                    if(original.get(i)!=null) {
                        if(original.get(i).settleStatus.equals("UN_SETTLEMENT")) {
                            mList.add(original.get(i));
                        }
                    }else {
                        mList.add(original.get(i));
                    }
                }
                results.values = mList;
                results.count = mList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Android runs publishResults on the main thread. For an empty constraint,
            // results.values is original itself, so mDatas becomes that same list again.
            mDatas =(LinkedList<BillData>) results.values;
            notifyDataSetChanged();
            // The message goes out whenever the shown list is as long as the original, which
            // happens after an empty constraint or when every bill is unpaid. For example, with
            // five bills of which two are unpaid, filtering sends nothing, and clearing the
            // constraint afterwards sends it.
            if(mDatas.size() == original.size()){
                Message message = new Message();
                message.what = 238293;
                handler.sendMessage(message);
            }
        }

    }

}
