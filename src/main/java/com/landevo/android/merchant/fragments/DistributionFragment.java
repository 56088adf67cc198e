/*
 * Builds the order-publishing screen: a list of order rows, a price readout, an address picker and
 * a submit button whose label and behaviour follow MainApplication's login flag and account-status
 * value. Taps on submit, address and add-row only act when wetherCompleteInfo is 3. A chosen
 * address comes back through onActivityResult, which stores destinationData and asks the adapter
 * to recalculate the price. handle() dispatches Messages by their what code: it publishes the
 * order on a worker thread, shows the computed price and shows toasts. canPublish is shared
 * between the UI thread and that worker and limits publishing to one request at a time.
 */
package com.landevo.android.merchant.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.activity.login.Login;
import com.landevo.android.merchant.activity.order.ChooseDestination;
import com.landevo.android.merchant.adapter.DistributionListAdapter;
import com.landevo.android.merchant.data.DestinationData;
import com.landevo.android.merchant.data.PriceData;
import com.landevo.android.merchant.data.constant.ResultValue;
import com.landevo.android.merchant.dialog.SubmitOrderReminder;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.handler.FragmentActivityHandler;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributionFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Cleared when handle() starts a publish and set back on every outcome of the worker;
     * clearPrice also sets it, and the submit button only opens the reminder while it is true.
     */
    private boolean canPublish = true;
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private ListView distributionList;
    private DistributionListAdapter distributionListAdapter;

    private FragmentActivityHandler fragmentActivityHandler;

    private TextView price;
    private TextView chineseMoneySymbol;
    private TextView priceInfo;

    private TextView submit;
    private View view;
    View inputAddress;
    View addSimilarOne;
    TextView address;
    /**
     * Assigned only in onActivityResult from the ChooseDestination result, and read by the publish
     * worker for its name and id, so it stays null until an address has been picked.
     */
    private DestinationData destinationData;

    /**
     * Row list handed to DistributionListAdapter; onCreateView seeds it with the values 2 and -1
     * before the adapter is built.
     */
    LinkedList<Integer> mData = new LinkedList<>();

    /**
     * Root container of the inflated layout; setClickable toggles only this view.
     */
    View distributionLayout;

    public DistributionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DistributionFragment.
     */
    public static DistributionFragment newInstance(String param1, String param2) {
        // The two strings go into the arguments Bundle rather than fields, so onCreate can read
        // them back even when the system recreates the fragment from its arguments.
        DistributionFragment fragment = new DistributionFragment();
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
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_distribution, container, false);

        distributionLayout = view.findViewById(R.id.distributionLayout);
        // The host activity is cast to Delivery, so placing this fragment in any other activity
        // fails here with a ClassCastException.
        fragmentActivityHandler = new FragmentActivityHandler((Delivery) getActivity());
        distributionList = (ListView) view.findViewById(R.id.distributionList);
        // mData is a field, so it is cleared before the two starting rows are added again.
        mData.clear();
        mData.add(2);
        mData.add(-1);
        // The adapter shares the fragment's handler and holds mData, so rows it reports on go
        // through the same FragmentActivityHandler as the fragment's own messages.
        distributionListAdapter = new DistributionListAdapter(getActivity(), mData, fragmentActivityHandler);
        distributionList.setAdapter(distributionListAdapter);

        price = (TextView) view.findViewById(R.id.price);
        priceInfo = (TextView) view.findViewById(R.id.priceInfo);
        chineseMoneySymbol = (TextView) view.findViewById(R.id.chineseMoneySymbol);
        submit = (TextView) view.findViewById(R.id.submit);
        // Checks run in order: login first, then status 3, then a complete form, then canPublish.
        // Only when all pass does SubmitOrderReminder open with the adapter's destination and
        // source ids. Status 1 sends message 893506 to the handler, and statuses 2, 4 and 5 show
        // toasts. Any other status value does nothing.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.wetherLogin) {
                    if (MainApplication.wetherCompleteInfo == 3) {
                        if(distributionListAdapter.wetherComplete()) {
                            // While a publish is in flight canPublish is false, and the tap is
                            // ignored without any feedback.
                            if(canPublish) {
                                SubmitOrderReminder submitOrderReminder = new SubmitOrderReminder(getActivity(), fragmentActivityHandler);
                                submitOrderReminder.show(distributionListAdapter.getDestination(), distributionListAdapter.getSourceIds());
                            }
                        }
                        else {
                            Toast.makeText(getActivity(), "请将信息填写完整", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        switch (MainApplication.wetherCompleteInfo) {
                            case 1:
                                Message message = new Message();
                                message.what = 893506;
                                fragmentActivityHandler.sendMessage(message);
                                break;
                            case 2:
                                Toast.makeText(getActivity(), "账户审核中，不能发单", Toast.LENGTH_SHORT).show();
                                break;
                            case 4:
                                Toast.makeText(getActivity(), "账户被禁，不能发单", Toast.LENGTH_SHORT).show();
                                break;
                            case 5:
                                Toast.makeText(getActivity(), "审核拒绝，不能发单", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
                else {
                    // When not logged in, the tap opens Login instead of checking the order.
                    Intent intent = new Intent(getActivity(), Login.class);
                    getContext().startActivity(intent);
                }
            }
        });

        inputAddress = view.findViewById(R.id.inputAddress);
        addSimilarOne = view.findViewById(R.id.addSimilarOne);
        address = (TextView) view.findViewById(R.id.address);
        inputAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination picker only opens at status 3; status 2 shows a toast, and every
                // other status ignores the tap.
                if (MainApplication.wetherCompleteInfo == 3) {
                    Intent intent = new Intent(getActivity(), ChooseDestination.class);
                    // The request code must match the case in onActivityResult.
                    startActivityForResult(intent, ResultValue.CHOOSE_DESTINATION);
                } else {
                    if (MainApplication.wetherCompleteInfo == 2) {
                        Toast.makeText(getActivity(), "审核中...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        addSimilarOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row is appended, the list is redrawn, and it scrolls to the last index;
                // with 3 rows it scrolls to position 2.
                if (MainApplication.wetherCompleteInfo == 3) {
                    distributionListAdapter.addOrder();
                    distributionListAdapter.notifyDataSetChanged();
                    distributionList.smoothScrollToPosition(distributionListAdapter.getCount() - 1);
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The label is refreshed on every start, so a login or status change made on another
        // screen shows on return. A logged-in status outside 1 to 5 keeps whatever label was set
        // before.
        if (MainApplication.wetherLogin) {
            if (MainApplication.wetherCompleteInfo == 1) {
                submit.setText("未完善信息");
            } else if (MainApplication.wetherCompleteInfo == 2) {
                submit.setText("审核中");
            } else if (MainApplication.wetherCompleteInfo == 3) {
                submit.setText("发单");
            } else if (MainApplication.wetherCompleteInfo == 4) {
                submit.setText("账号被禁");
            } else if (MainApplication.wetherCompleteInfo == 5) {
                submit.setText("审核拒绝");
            }
        }
        else {
            submit.setText("未登录");
        }
    }

    public void setClickable(boolean isClickable) {
        distributionLayout.setClickable(isClickable);
    }

    /**
     * Returns the form to its empty state after an order is done: the price shows 0.0, the adapter
     * drops its address and price, and canPublish is reopened. The destinationData field itself
     * keeps its last value.
     */
    public void clearPrice() {
        priceInfo.setText("计费策略");
        price.setText("0.0");
        distributionListAdapter.setAddress(null);
        distributionListAdapter.clearPrice();
        address.setText("请输入配送地址");
        canPublish = true;
    }

    /**
     * The adapter's rows are cleared before the new list is set, so the list is replaced rather
     * than appended to, and is then redrawn.
     */
    public void setData(LinkedList<Integer> data) {
        distributionListAdapter.clearData();
        distributionListAdapter.setData(data);
        distributionListAdapter.notifyDataSetChanged();
    }

    // 设置添加屏幕的背景透明度
    public void setBackgroundAlpha(float bgAlpha) {
        // The attributes belong to the host activity's window, so the alpha change applies to
        // everything in that window, not only to this fragment.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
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

    /**
     * Code 289438 publishes the order, 439982 shows a computed price and 439983 shows a toast; any
     * other code is ignored.
     */
    public void handle(Message msg) {
        switch (msg.what) {
            case 289438:
                // canPublish is cleared on the UI thread before the worker starts, so a second
                // confirmation is dropped while a publish is in flight. Every outcome resets it.
                if (canPublish) {
                    canPublish = false;
                    // All inputs are read on the UI thread before the worker starts, and the
                    // allowDuplicate flag from the message bundle decides how the adapter builds
                    // the source id list.
                    Bundle bundle = msg.getData();
                    final JSONArray sourceIdList = distributionListAdapter.getData(bundle.getBoolean("allowDuplicate"));
                    final String thisThankFee = distributionListAdapter.getThisThankFee();
                    final boolean upStairs = distributionListAdapter.getUpStairs();
                    // The total is parsed from the displayed price text, and the thank fee is
                    // parsed again in the worker. Both must be numeric text. Example: a price of
                    // 12.5 and a thank fee of "2" send a delivery fee of 12.5 - 2 = 10.5 with a
                    // total of 12.5.
                    final double finalFee = Double.valueOf(price.getText().toString());
                    final PriceData priceData = distributionListAdapter.getPriceData();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // destinationData is dereferenced here, so this path relies on an
                            // address having been chosen through onActivityResult.
                            JSONObject result = MainApplication.orderController.publishOrder(sourceIdList, thisThankFee,
                                    finalFee - Double.valueOf(thisThankFee), finalFee, destinationData.name, destinationData.id,
                                    upStairs, priceData.id);
                            // A null result posts 230457 without a bundle. Code "200" posts
                            // 230456, "8502" posts 298345 carrying the response data, and any
                            // other code posts 230457 with the server's msg. A result without a
                            // code, or a JSON error, only reopens canPublish and posts nothing.
                            if (result != null) {

                                if (result.has("code")) {
                                    try {

                                        switch (result.getString("code")) {
                                            case "200":
                                                canPublish = true;
                                                Message msg = new Message();
                                                msg.what = 230456;
                                                fragmentActivityHandler.sendMessage(msg);
                                                break;
                                            case "8502":
                                                canPublish = true;
                                                Message message = new Message();
                                                message.what = 298345;
                                                Bundle bundle = new Bundle();
                                                // The response's data field is forwarded as a string
                                                // under the key "order".
                                                bundle.putString("order", result.getString("data"));
                                                message.setData(bundle);
                                                fragmentActivityHandler.sendMessage(message);
                                                break;
                                            default:
                                                canPublish = true;
                                                msg = new Message();
                                                bundle = new Bundle();
                                                bundle.putString("msg", result.getString("msg"));
                                                msg.setData(bundle);
                                                msg.what = 230457;
                                                fragmentActivityHandler.sendMessage(msg);
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        canPublish = true;
                                        e.printStackTrace();
                                    }
                                } else {
                                    canPublish = true;
                                }
                            } else {
                                canPublish = true;
                                Message msg = new Message();
                                msg.what = 230457;
                                fragmentActivityHandler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
                break;
            case 439982:
                // The PriceData arrives under the bundle key "price", and its stepType is copied
                // to MainApplication.stepType before branching, even when it is null.
                PriceData priceData = (PriceData)msg.getData().get("price");
                MainApplication.stepType = priceData.stepType;
                if (priceData.stepType != null) {

                    // AMOUNT_ACCUMULATED and NONE show the plain total. QUANTITY_ACCUMULATED may
                    // switch to a ladder summary instead. An unrecognised stepType changes none of
                    // the views, not even the price text.
                    switch (priceData.stepType) {
                        case "AMOUNT_ACCUMULATED":
                        case "NONE":
                            price.setText(priceData.finalPrice + "");
                            price.setVisibility(View.VISIBLE);
                            chineseMoneySymbol.setVisibility(View.VISIBLE);
                            priceInfo.setText("平均分配到各单");
                            break;
                        case "QUANTITY_ACCUMULATED":
                            price.setText(priceData.finalPrice + "");
                            // The three fields are compared with the text "null". Only when all
                            // three differ from it is the amount hidden and replaced by the day's
                            // count, the current rate and the orders left before the next step.
                            // Otherwise the plain total is shown.
                            if(!priceData.currentOrderNum.equals("null") &&
                                    !priceData.currentLadderPrice.equals("null") &&
                                    !priceData.nextOrderNum.equals("null")) {
                                price.setVisibility(View.GONE);
                                chineseMoneySymbol.setVisibility(View.GONE);
                                priceInfo.setText("今日累计" + priceData.currentOrderNum + "单，" +
                                        "当前费率" + priceData.currentLadderPrice + "，" +
                                        "离下一阶梯还有" + priceData.nextOrderNum + "单。");
                            }
                            else {
                                price.setVisibility(View.VISIBLE);
                                chineseMoneySymbol.setVisibility(View.VISIBLE);
                                priceInfo.setText("平均分配到各单");
                            }
                            break;
                        default:
                            break;
                    }
                }
                else {
                    // A missing stepType falls back to the plain total display.
                    price.setText(priceData.finalPrice + "");
                    price.setVisibility(View.VISIBLE);
                    chineseMoneySymbol.setVisibility(View.VISIBLE);
                    priceInfo.setText("平均分配到各单");
                }
                break;
            case 439983:
                Bundle bundle = msg.getData();
                // The toast text is read from the bundle key "msg".
                Toast.makeText(getContext(), (String) bundle.get("msg"), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only CHOOSE_DESTINATION is handled. The result code is not checked, so any returned
        // non-null Intent is used. A return with no Intent keeps the previous address.
        switch (requestCode) {
            case ResultValue.CHOOSE_DESTINATION:
                if (data != null) {
                    destinationData = (DestinationData) data.getSerializableExtra("data");
                    distributionListAdapter.setAddress(destinationData);
                    // The address is set on the adapter before calculatePrice, so the calculation
                    // sees the new destination.
                    distributionListAdapter.calculatePrice();
                    address.setText(destinationData.name);
                }
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
