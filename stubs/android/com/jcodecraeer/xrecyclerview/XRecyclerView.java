package com.jcodecraeer.xrecyclerview;

/*
 * A small stand-in for the XRecyclerView library (com.jcodecraeer:xrecyclerview), which no
 * registry serves. It holds only what this app calls: a RecyclerView whose adapter is wrapped with
 * a pull-to-refresh header row (position 0) and a load-more footer row (last position).
 */

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class XRecyclerView extends RecyclerView {
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final TextView header;
    private final TextView footer;
    private final int refreshHeight;
    private LoadingListener loadingListener;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private float lastY;

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = (int) (48 * getResources().getDisplayMetrics().density);
        // The idle header keeps 1 px so the list can tell that it is scrolled to the top.
        header = row(context, "下拉刷新", 1);
        footer = row(context, "正在加载", 0);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires once when a downward scroll brings the last data row into view.
                if (dy > 0 && !loadingMore && !refreshing && loadingListener != null
                        && ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition() >= getAdapter().getItemCount() - 2) {
                    loadingMore = true;
                    setRowHeight(footer, ViewGroup.LayoutParams.WRAP_CONTENT);
                    loadingListener.onLoadMore();
                }
            }
        });
    }

    private static TextView row(Context context, String text, int height) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF888888);
        view.setText(text);
        return view;
    }

    private static void setRowHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    public void refreshComplete() {
        refreshing = false;
        header.setText("下拉刷新");
        setRowHeight(header, 1);
    }

    public void loadMoreComplete() {
        loadingMore = false;
        setRowHeight(footer, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = header.getLayoutParams().height;
                // At the top, a downward drag opens the header by half the distance moved.
                if (!refreshing && !canScrollVertically(-1) && (delta > 0 || height > 1)) {
                    height = Math.max(1, height + (int) (delta / 2));
                    header.setText(height >= refreshHeight ? "松开刷新" : "下拉刷新");
                    setRowHeight(header, height);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!refreshing && header.getLayoutParams().height > 1) {
                    if (header.getLayoutParams().height >= refreshHeight && loadingListener != null) {
                        refreshing = true;
                        header.setText("正在刷新");
                        setRowHeight(header, refreshHeight);
                        loadingListener.onRefresh();
                    } else {
                        setRowHeight(header, 1);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(new WrapAdapter(adapter));
    }

    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter adapter;

        WrapAdapter(Adapter adapter) {
            this.adapter = adapter;
            // Changes announced on the caller's adapter reach this one, one row further down.
            adapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart + 1, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart + 1, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + 1, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + 1, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition + 1, toPosition + 1);
                }
            });
        }

        @Override
        public int getItemCount() {
            return adapter.getItemCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            if (position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            return adapter.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                return new ViewHolder(header) { };
            }
            if (viewType == TYPE_FOOTER) {
                return new ViewHolder(footer) { };
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position > 0 && position < getItemCount() - 1) {
                adapter.onBindViewHolder(holder, position - 1);
            }
        }
    }
}
