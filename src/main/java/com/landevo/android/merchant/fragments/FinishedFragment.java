/*
 * Lists today's orders in the states DLVRD, CMPL and CXCL_BY_MANUAL in a paged, pull-to-refresh
 * XRecyclerView. getData fetches one page on a worker thread and posts the parsed OrderData list
 * to the handler, using what 238495 for a refresh or 238496 for a load-more. handle() then
 * replaces or appends the adapter data and shows or hides the empty-state view. PAGE is shared by
 * refresh, load-more and visibility changes, and every replacing fetch resets it to 0 first.
 */
package com.landevo.android.merchant.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractFragmentActivity;
import com.landevo.android.merchant.adapter.DeliveryFragmetListAdapter;
import com.landevo.android.merchant.data.GenData;
import com.landevo.android.merchant.data.OrderData;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.handler.FragmentActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishedFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View view;

    private FragmentActivityHandler fragmentActivityHandler;

    private OnFragmentInteractionListener mListener;
    private XRecyclerView orderList;
    private DeliveryFragmetListAdapter deliveryFragmetListAdapter;
    private View defaultSurface;
    /**
     * Zero-based page index. Refresh resets it to 0, and load-more increments it before fetching,
     * so two load-mores after a refresh request pages 1 and then 2.
     */
    int PAGE = 0;
    /**
     * Page size sent with every request.
     */
    final int SIZE = 10;
    LinkedList<OrderData> orderData = new LinkedList<>();

    /**
     * Set at the end of onCreateView; until then setUserVisibleHint must not touch the list or the
     * default surface, which do not exist yet.
     */
    private boolean isPrepared = false;
    View finishedLayout;

    public FinishedFragment() {

    }

    public static FinishedFragment newInstance(String param1, String param2) {
        FinishedFragment fragment = new FinishedFragment();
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

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_finished, container, false);

        finishedLayout = view.findViewById(R.id.finishedLayout);

        defaultSurface = view.findViewById(R.id.defaultSurface);
        // The host activity is cast to AbstractFragmentActivity, so any other host fails here with
        // a ClassCastException.
        fragmentActivityHandler = new FragmentActivityHandler((AbstractFragmentActivity) getActivity());
        orderList = (XRecyclerView) view.findViewById(R.id.list);
        // The adapter starts empty and is filled only when handle() receives the first fetch
        // result.
        final LinkedList<OrderData> data = new LinkedList<>();
        deliveryFragmetListAdapter = new DeliveryFragmetListAdapter(getContext(), data, fragmentActivityHandler);
        orderList.setAdapter(deliveryFragmetListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        orderList.setLayoutManager(layoutManager);
        orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from page 0 and replaces the whole list.
                PAGE = 0;
                getData(PAGE, SIZE, false);
            }

            @Override
            public void onLoadMore() {
                // PAGE is advanced before the request, so the fetch asks for the next unseen page
                // and the result is appended.
                PAGE++;
                getData(PAGE, SIZE, true);
            }
        });
        // The first page is requested as soon as the view exists, and only then is isPrepared set,
        // so later visibility changes refetch.
        getData(PAGE, SIZE, false);
        isPrepared = true;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the user is logged out, the list is emptied on each resume so earlier orders are
        // not shown.
        if(!MainApplication.wetherLogin) {
            deliveryFragmetListAdapter.clear();
        }
    }

    public void setClickable(boolean isClickable) {
        finishedLayout.setClickable(isClickable);
    }

    /**
     * Runs the request off the UI thread and sends the result back as a Message, so the adapter is
     * only changed later in handle().
     */
    private void getData(final int page, final int size, final boolean wetherAppend) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] orderStates = {"DLVRD", "CMPL", "CXCL_BY_MANUAL"};
                // The same formatted date is passed as both range bounds, so only today's orders
                // are requested.
                JSONArray data = MainApplication.orderController.getList
                        (MainApplication.merchantId, MainApplication.accessToken, page, orderStates,
                                Tools.getToday("yyyyMMdd"), Tools.getToday("yyyyMMdd"), size);
                LinkedList<OrderData> nowOrderData = new LinkedList<>();
                // A null response still posts an empty list, so a refresh or load-more always
                // completes and the empty-state view can appear. An entry that fails to parse is
                // skipped on its own.
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject tmp = data.getJSONObject(i);
                            nowOrderData.add(GenData.genOrderData(tmp));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i("FRESH123", nowOrderData.size() + "");
                Message message = new Message();
                if (wetherAppend) {
                    message.what = 238496;
                } else {
                    message.what = 238495;
                }
                Bundle bundle = new Bundle();
                // The list travels in the bundle as a Serializable under the key "data", which
                // handle() reads back with an unchecked cast.
                bundle.putSerializable("data", nowOrderData);
                message.setData(bundle);
                fragmentActivityHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Becoming visible reloads page 0, so the tab shows fresh data each time it is selected, and
     * becoming hidden hides the empty-state view. Before onCreateView has run, neither happens.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isPrepared) {
            if (isVisibleToUser) {
                PAGE = 0;
                getData(PAGE, SIZE, false);
            } else {
                defaultSurface.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Code 238495 replaces the list, 238496 appends to it, and 230458 triggers a fresh fetch of
     * page 0. Other codes are ignored.
     */
    public void handle(Message msg) {
        switch (msg.what) {
            case 238495:
                LinkedList<OrderData> refreshOrderData = (LinkedList<OrderData>) msg.getData().get("data");
                setData(refreshOrderData);
                // The empty-state view is chosen from the adapter's count after the update, so an
                // empty load-more page leaves the list visible if earlier rows exist.
                if(deliveryFragmetListAdapter.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                }
                else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
                break;
            case 238496:
                LinkedList<OrderData> loadmoreOrderData = (LinkedList<OrderData>) msg.getData().get("data");
                addData(loadmoreOrderData);
                if(deliveryFragmetListAdapter.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                }
                else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
                break;
            case 230458:
                PAGE = 0;
                getData(PAGE, SIZE, false);
                break;
            default:
                break;
        }
    }

    public void notifyDataSetChanged() {
        deliveryFragmetListAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter null check lets this run before onCreateView. refreshComplete ends the
     * pull-to-refresh indicator.
     */
    public void setData(LinkedList<OrderData> orderData) {
        if (deliveryFragmetListAdapter != null) {
            deliveryFragmetListAdapter.setData(orderData);
            deliveryFragmetListAdapter.notifyDataSetChanged();
            orderList.refreshComplete();
        }
    }

    /**
     * Unlike setData there is no null check, so this needs onCreateView to have run.
     * loadMoreComplete ends the load-more indicator.
     */
    public void addData(LinkedList<OrderData> orderData) {
        deliveryFragmetListAdapter.addData(orderData);
        deliveryFragmetListAdapter.notifyDataSetChanged();
        orderList.loadMoreComplete();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnFragmentInteractionListener throws, so
        // every host must implement it.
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
