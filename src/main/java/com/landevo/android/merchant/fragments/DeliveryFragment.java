/*
 * Shows today's orders in a pull-to-refresh XRecyclerView and keeps that list current. getData
 * runs the server requests on a new thread, turns each JSON row into an OrderData with
 * GenData.genOrderData, and posts the list in a Message through fragmentActivityHandler.
 * handle(Message) then switches on msg.what: codes 238493 and 238494 replace or extend the list,
 * and other codes show toasts and reload page 0. A full reload first fetches today's cancelled
 * orders and then appends the first page of active ones. A separate ticker thread, started in
 * onCreate, posts code 546852 each second until onDestroy.
 */
package com.landevo.android.merchant.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractFragmentActivity;
import com.landevo.android.merchant.adapter.DeliveryFragmetListAdapter;
import com.landevo.android.merchant.data.GenData;
import com.landevo.android.merchant.data.OrderData;
import com.landevo.android.merchant.data.constant.MessageWhat;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.handler.FragmentActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DeliveryFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DeliveryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeliveryFragment extends BaseFragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys under which newInstance stores the two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments in onCreate; they stay null when the fragment was built without
     * arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed does nothing while the fragment
     * is detached.
     */
    private OnFragmentInteractionListener mListener;

    public DeliveryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DeliveryFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static DeliveryFragment newInstance(String param1, String param2) {
        // The strings go into the arguments Bundle rather than straight into fields, so onCreate
        // can read them from getArguments().
        DeliveryFragment fragment = new DeliveryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Ticks once a second so the list can refresh its displayed order times
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops until the fragment is destroyed. An interrupt is only logged and the loop
                // continues.
                while (!destroyed) {
                    try {
                        Thread.sleep(1000);
                        Message message = new Message();
                        // handle treats code 546852 as a plain notifyDataSetChanged on the
                        // adapter.
                        message.what = 546852;
                        // The handler exists only once onCreateView has run.
                        if (fragmentActivityHandler != null)
                            fragmentActivityHandler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**
     * Volatile so the ticker thread sees the write made in onDestroy. If the thread is asleep at
     * that moment, it can still post one more tick before it leaves the loop.
     */
    private volatile boolean destroyed = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }
    private View view;
    View deliveryLayout;
    /**
     * Placeholder view; handle shows it when the adapter has no items and hides it otherwise.
     */
    private View defaultSurface;
    private TextView inputOrderNumber;
    private View reset;
    private FragmentActivityHandler fragmentActivityHandler;
    private XRecyclerView orderList;
    private DeliveryFragmetListAdapter deliveryFragmetListAdapter;

    /**
     * Zero-based page of active orders. onLoadMore increments it, and every full reload sets it
     * back to 0; for example, after two loads it is 2, and a pull-to-refresh makes it 0.
     */
    int PAGE = 0;
    /**
     * Rows per page of active orders.
     */
    final int SIZE = 10;
    /**
     * List the adapter is built with; setData later swaps in a new list and passes it to the
     * adapter.
     */
    LinkedList<OrderData> orderData = new LinkedList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_delivery, container, false);
        deliveryLayout = view.findViewById(R.id.deliveryLayout);
        defaultSurface = view.findViewById(R.id.defaultSurface);
        inputOrderNumber = (TextView) view.findViewById(R.id.inputOrderNumber);
        reset = view.findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the order-number input; the list is not reloaded.
                inputOrderNumber.setText("");
            }
        });
        // A new handler is built each time the view is created, and both the adapter and the
        // background threads post to it.
        fragmentActivityHandler = new FragmentActivityHandler((AbstractFragmentActivity)getActivity());

        orderList = (XRecyclerView)view.findViewById(R.id.list);
        deliveryFragmetListAdapter = new DeliveryFragmetListAdapter(getContext(), orderData, fragmentActivityHandler);
        orderList.setAdapter(deliveryFragmetListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        orderList.setLayoutManager(layoutManager);
        orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page 0 and replaces the list, so cancelled orders
                // are fetched again too.
                PAGE = 0;
                getData(PAGE, SIZE, false);
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request, and only active orders are appended.
                PAGE ++;
                getData(PAGE, SIZE, true);
            }
        });
        // Initial full load when the view is first built.
        getData(PAGE, SIZE, false);
        // setUserVisibleHint can run before onCreateView, when defaultSurface is still null; this
        // flag keeps it from touching views or reloading until then.
        isPrepared = true;
        return view;
    }

    private boolean isPrepared = false;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isPrepared) {
            if (isVisibleToUser) {
                // Each time the page becomes visible it reloads from page 0.
                PAGE = 0;
                getData(PAGE, SIZE, false);
            } else {
                defaultSurface.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When MainApplication.wetherLogin is false, the adapter is emptied on every resume.
        if (!MainApplication.wetherLogin)
            deliveryFragmetListAdapter.clear();
    }

    /**
     * whetherAppend selects both the starting list and the reply code. With false, the list starts
     * with getCancelOrder() and is sent as 238493. With true, it starts empty and is sent as
     * 238494.
     */
    private void getData(final int page, final int size, final boolean whetherAppend) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getCancelOrder runs on this same background thread and blocks for its own
                // request before the active orders are fetched.
                LinkedList<OrderData> nowOrderData = whetherAppend ? new LinkedList<OrderData>() : getCancelOrder();
                String[] orderStates = {"RESEND", "ASSIGNED", "TAKEN", "PACKED", "NEW", "TB_SEND"};
                // Start and end dates are both today's date in yyyyMMdd form, so only today's
                // orders are requested.
                JSONArray data = MainApplication.orderController.getList(
                        MainApplication.merchantId,
                        MainApplication.accessToken,
                        page,
                        orderStates,
                        Tools.getToday("yyyyMMdd"),
                        Tools.getToday("yyyyMMdd"),
                        size);
                // When the request yields null, the message is still sent with whatever the list
                // holds, which lets handle update the placeholder.
                if (data != null) {
                    for (int i = 0; i < data.length(); i ++) {
                        // A row that fails to parse is logged and skipped; the other rows are
                        // kept.
                        try {
                            JSONObject tmp = data.getJSONObject(i);
                            nowOrderData.add(GenData.genOrderData(tmp));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message message = new Message();
                if (whetherAppend)
                    message.what = 238494;
                else
                    message.what = 238493;
                Bundle bundle = new Bundle();
                // LinkedList is Serializable, so the whole list travels in the Bundle under
                // "data".
                bundle.putSerializable("data", nowOrderData);
                message.setData(bundle);
                fragmentActivityHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Fetches all of today's cancelled orders in one request, page 0 with up to 1000 rows, and
     * reports through the handler whether any exist.
     */
    private LinkedList<OrderData> getCancelOrder() {

        String[] orderStates = {"CXCL", "CXCL_BY_SYSTEM"};
        JSONArray data = MainApplication.orderController.getList(
                MainApplication.merchantId,
                MainApplication.accessToken,
                0,
                orderStates,
                Tools.getToday("yyyyMMdd"),
                Tools.getToday("yyyyMMdd"),
                1000);
        LinkedList<OrderData> nowOrderData = new LinkedList<>();
        // Sends CANCELED_ORDER_EQUAL_TO_ZERO or CANCELED_ORDER_BIAGGER_THAN_ZERO; both are sent before
        // the active list is fetched.
        if (data == null || data.length() <= 0) {
            Message message = new Message();
            message.what = MessageWhat.CANCELED_ORDER_EQUAL_TO_ZERO;
            fragmentActivityHandler.sendMessage(message);
        } else {
            // Rows that fail to parse are skipped, but the count message below is still the
            // "bigger than zero" one.
            for (int i = 0; i < data.length(); i ++) {
                try {
                    JSONObject tmp = data.getJSONObject(i);
                    nowOrderData.add(GenData.genOrderData(tmp));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Message message = new Message();
            message.what = MessageWhat.CANCELED_ORDER_BIAGGER_THAN_ZERO;
            fragmentActivityHandler.sendMessage(message);
        }
        // After a full reload today's cancelled orders come first and the first active page is
        // appended after them in the same message.
        return nowOrderData;
    }
    /**
     * Dispatches on msg.what. Cases 238493 and 238494 carry the list built by getData, and most of
     * the other cases trigger a fresh full reload.
     */
    public void handle(Message msg) {
        switch (msg.what) {
            case 238493: {
                // The cast is unchecked; it holds because getData stores a LinkedList<OrderData>
                // under "data".
                setData((LinkedList<OrderData>) msg.getData().get("data"));
                if (deliveryFragmetListAdapter.getItemCount() > 0)
                    defaultSurface.setVisibility(View.GONE);
                else
                    defaultSurface.setVisibility(View.VISIBLE);
            } break;
            case 238494: {
                addData((LinkedList<OrderData>) msg.getData().get("data"));
                if (deliveryFragmetListAdapter.getItemCount() > 0)
                    defaultSurface.setVisibility(View.GONE);
                else
                    defaultSurface.setVisibility(View.VISIBLE);
            } break;
            // Both successes remove the row with the given dataId at once, then reload page 0 from the
            // server.
            case MessageWhat.PROBLEM_ORDER_RESEND_SUCCEED:
            case MessageWhat.PROBLEM_ORDER_CANCEL_SUCCEED: {
                Bundle bundle = msg.getData();
                // Bundle.getInt returns 0 when "dataId" is absent.
                deliveryFragmetListAdapter.removeData(bundle.getInt("dataId"));
                deliveryFragmetListAdapter.notifyDataSetChanged();
                Toast.makeText(getContext(), "操作成功", Toast.LENGTH_SHORT).show();
                PAGE = 0;
                getData(PAGE, SIZE, false);
            } break;
            case MessageWhat.PROBLEM_ORDER_CANCEL_FAILED: {
                Toast.makeText(getContext(), "取消失败", Toast.LENGTH_SHORT).show();
            } break;
            case MessageWhat.PROBLEM_ORDER_RESEND_FAILED: {
                Toast.makeText(getContext(), "重发失败", Toast.LENGTH_SHORT).show();
            } break;
            case 546852: {
                deliveryFragmetListAdapter.notifyDataSetChanged();
            } break;
            // Code 230458 only triggers a full reload from page 0.
            case 230458: {
                PAGE = 0;
                getData(PAGE, SIZE, false);
            } break;
            // Codes 1 and 2 end the refresh and load-more indicators respectively.
            case 1: {
                deliveryFragmetListAdapter.notifyDataSetChanged();
                orderList.refreshComplete();
            } break;
            case 2: {
                orderList.loadMoreComplete();
                deliveryFragmetListAdapter.notifyDataSetChanged();
            } break;
            // There is no break here, so after the toast this case falls through into 289323 and
            // the list reloads as well.
            case 289324:
            {
                Toast.makeText(getContext(), "订单取消成功！", Toast.LENGTH_SHORT).show();
            }
            case 289323:
            {
                PAGE = 0;
                getData(PAGE, SIZE, false);
            } break;
            // This is the last case, so it needs no break.
            case MessageWhat.GIVE_UP_CANCEL_SUCCEED:
            {
                Toast.makeText(getContext(), "订单操作成功！", Toast.LENGTH_SHORT).show();
                PAGE = 0;
                getData(PAGE, SIZE, false);
            }
        }
    }

    /**
     * Redraws the rows without changing the data.
     */
    public void notifyDataSetChanged() {
        deliveryFragmetListAdapter.notifyDataSetChanged();
    }
    /**
     * The rows replace orderData, and then the whole list is handed to the adapter.
     */
    public void setData(LinkedList<OrderData> data) {
        // A fresh list is built, so the list the adapter held before is left untouched.
        orderData = new LinkedList<>();
        for (int i = 0; i < data.size(); i ++) {
            orderData.add(data.get(i));
        }
        deliveryFragmetListAdapter.setData(orderData);
        deliveryFragmetListAdapter.notifyDataSetChanged();
        orderList.refreshComplete();
    }
    /**
     * Hands the new rows to the adapter's addData and ends the load-more indicator.
     */
    public void addData(LinkedList<OrderData> data) {
        deliveryFragmetListAdapter.addData(data);
        deliveryFragmetListAdapter.notifyDataSetChanged();
        orderList.loadMoreComplete();
    }

    /**
     * Forwards the Uri to the hosting activity's listener, if one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener; otherwise attaching
        // throws a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that the detached activity is no longer referenced.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }
}
