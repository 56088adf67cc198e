/*
 * Backs a ListView of order sources, each row showing a source label and its id after #, and
 * reuses row views through each view's tag. selectItemId and likeId are only stored and returned
 * for the caller; getView does not read them.
 */
package com.landevo.android.merchant.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.data.OrderSourceData;

import java.util.ArrayList;
import java.util.List;

public class DeliverySourceListAdapter extends BaseAdapter {

    Context context;
    Handler handler;
    private LayoutInflater mInflater;
    private List<OrderSourceData> mDatas = new ArrayList<>();
    /**
     * Overwritten on every getView call, so it only points at the row being bound.
     */
    private ViewHolder holder;
    private int selectItemId = -1;
    private int likeId = -1;

    public DeliverySourceListAdapter(Context context, List<OrderSourceData> mDatas, Handler handler) {
        this.mInflater = LayoutInflater.from(context);
        this.mDatas = mDatas;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount() { return mDatas.size(); }

    @Override
    public Object getItem(int position) { return mDatas.get(position); }

    /**
     * The row id is the position itself.
     */
    @Override
    public long getItemId(int position) { return position; }

    public void setSelectItem(int selectItem) {
        this.selectItemId = selectItem;
    }

    public int getLikeId() { return likeId; }

    public void setLikeId(int likeId) { this.likeId = likeId; }

    /**
     * Replaces the list without calling notifyDataSetChanged.
     */
    public void setData(List<OrderSourceData> data){ mDatas = data; }

    public View getView(int position, View convertView, ViewGroup parent) {

        holder = null;

        // A new row is inflated only when no recycled view is given. Otherwise the holder stored
        // in that view's tag is reused.
        if (convertView == null) {

            holder=new ViewHolder();
            convertView = mInflater.inflate(R.layout.delivery_source_list_item, parent, false);

            holder.source = (TextView) convertView.findViewById(R.id.source);
            holder.sourceId = (TextView) convertView.findViewById(R.id.sourceId);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Source types other than the three listed leave the label as it was on a recycled view.
        switch(mDatas.get(position).orderSourceType) {
            case "MEITUAN":
                holder.source.setText("美团");
                break;
            case "ELEME":
                holder.source.setText("饿了么");
                break;
            case "OTHER":
                holder.source.setText("其他");
                break;
        }
        holder.sourceId.setText("#"+mDatas.get(position).sourceId);

        return convertView;
    }

    class ViewHolder {

        TextView source;
        TextView sourceId;

    }
}
