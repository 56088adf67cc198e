/*
 * RecyclerView adapter that shows destinations and filters them. It keeps two references:
 * allDatas, the full list the filter searches, and mDatas, the list on screen. Both point at the
 * same list until the filter publishes a new one. The filter matches the trimmed, lower-cased
 * query against name, pinyin, abbrev and address and swaps mDatas, after which rows bind from the
 * shown list.
 */
package com.landevo.android.merchant.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.data.DestinationData;

import java.util.LinkedList;

/**
 * 目的地列表，可按名称、拼音、简拼和地址过滤
 */
public class DestinationListAdapter extends RecyclerView.Adapter<DestinationListAdapter.ViewHolder> implements Filterable {

    private MyOnItemClickListener itemClickListener;
    // 当前显示的目的地
    private LinkedList<DestinationData> mDatas;
    // 全部目的地
    private LinkedList<DestinationData> allDatas;
    private Context context;
    private Handler handler;
    private Filter filter;

    public DestinationListAdapter(Context context, LinkedList<DestinationData> datas, Handler handler) {
        this.context = context;
        this.handler = handler;
        mDatas = datas;
        allDatas = datas;
    }

    public LinkedList<DestinationData> getData() {
        return mDatas;
    }

    public void setData(LinkedList<DestinationData> data) {
        mDatas = data;
        // Points both references at the same object, dropping any filtered view; no notify call is
        // made here.
        allDatas = data;
    }

    public void addData(LinkedList<DestinationData> data) {
        // While filtered, the full list is a separate object and needs the new items too; when
        // both are the same list, adding once avoids adding every item twice.
        if (allDatas != mDatas) {
            allDatas.addAll(data);
        }
        mDatas.addAll(data);
    }

    @Override
    public DestinationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.destination_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setText(mDatas.get(position).name);
        holder.address.setText(mDatas.get(position).address);
        // Shown with an "m" suffix, e.g. 350 becomes "350m".
        holder.distance.setText(mDatas.get(position).distance + "m");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // getLayoutPosition is read at click time, so the reported position stays
                    // current after items move without a rebind.
                    itemClickListener.OnItemClickListener(v, holder.getLayoutPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public Filter getFilter() {
        // Built once and reused, so every getFilter call returns the same Filter.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // performFiltering runs on the Filter's worker thread and reads allDatas from
                    // there.
                    LinkedList<DestinationData> source = allDatas;
                    if (constraint == null || constraint.toString().trim().equals("")) {
                        // A null, empty or blank query restores the full list itself, not a copy,
                        // which makes mDatas and allDatas the same object again.
                        results.values = source;
                        results.count = source.size();
                    } else {
                        // E.g. " BJ " becomes "bj" and matches any entry whose lower-cased abbrev
                        // contains "bj".
                        String key = constraint.toString().trim().toLowerCase();
                        LinkedList<DestinationData> filtered = new LinkedList<DestinationData>();
                        for (DestinationData data : source) {
                            if (contains(data.name, key) || contains(data.pinyin, key)
                                    || contains(data.abbrev, key) || contains(data.address, key)) {
                                filtered.add(data);
                            }
                        }
                        results.values = filtered;
                        results.count = filtered.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; replacing the list and notifying makes every row
                    // rebind from the new contents.
                    mDatas = (LinkedList<DestinationData>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    private static boolean contains(String field, String key) {
        // Null fields never match, so entries without pinyin or abbrev can still be found by name
        // or address.
        return field != null && field.toLowerCase().contains(key);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView address;
        TextView distance;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            address = (TextView) itemView.findViewById(R.id.address);
            distance = (TextView) itemView.findViewById(R.id.distance);
        }
    }

    public interface MyOnItemClickListener {
        void OnItemClickListener(View view, int position);
    }

    public void setOnItemClickListener(MyOnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
