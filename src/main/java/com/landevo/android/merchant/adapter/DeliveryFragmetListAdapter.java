/*
 * Binds delivery orders to RecyclerView rows, showing each order's status, fees, publish time,
 * destination and a nested list of its sources. onBindViewHolder first hides every action button,
 * then turns on the buttons for the order's orderState, and ends with fixes that depend on the
 * edited thank fee and on a few states. A parallel list, thankFees, holds the thank fee the user
 * is editing for each row; it moves in 0.5 steps and, while it differs from the order's own fee, a
 * republish button takes the place of the operation row. Button actions run controller calls from
 * MainApplication on new threads or open a ChangeOrderStateDialog, and results go back as Message
 * objects to the Handler given to the constructor. setData, addData and removeData keep thankFees
 * in step with mDatas but do not notify, so the caller must refresh the view.
 */
package com.landevo.android.merchant.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.personal.Complaint;
import com.landevo.android.merchant.data.OrderData;
import com.landevo.android.merchant.data.OrderSourceData;
import com.landevo.android.merchant.data.constant.MessageWhat;
import com.landevo.android.merchant.dialog.ChangeOrderStateDialog;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryFragmetListAdapter extends RecyclerView.Adapter<DeliveryFragmetListAdapter.ViewHolder>{
    /**
     * Each click listener sets this to the row's position at the start and back to -1 when it
     * finishes, so it is -1 between clicks.
     */
    private int selectedItemId = -1;

    /**
     * Public and shared with callers; onBindViewHolder reads each order's orderState, publishTime,
     * endTime, fees and sourceIdList, so none of these may be null for a bound row.
     */
    public LinkedList<OrderData> mDatas = null;

    // Thank-you fee currently edited per item, parallel to mDatas
    private LinkedList<Double> thankFees = new LinkedList<Double>();

    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;

    /**
     * Receives every result Message from the worker threads, and is also passed to
     * ChangeOrderStateDialog and to each nested DeliverySourceListAdapter.
     */
    private Handler handler;
    private Context context;

    /**
     * Seeds thankFees with each order's thankFee so index i of both lists names the same order;
     * unlike setData it skips nothing, so a null element throws here.
     */
    public DeliveryFragmetListAdapter(Context context, LinkedList<OrderData> mDatas, Handler handler) {
        this.mDatas = mDatas;

        for (int i = 0; i < mDatas.size(); i++) {
            thankFees.add(mDatas.get(i).thankFee);
        }

        this.context = context;
        this.handler = handler;
    }

    /**
     * Null orders get no thankFees entry, so the two lists stay aligned only when data holds no
     * nulls: for [A, null, B] thankFees becomes [a, b] while getItemCount still returns 3. The
     * list reference is kept, not copied, and no notify is sent.
     */
    public void setData(LinkedList<OrderData> data) {
        thankFees.clear();
        mDatas = data;

        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i) != null)
                thankFees.add(mDatas.get(i).thankFee);
        }
    }

    /**
     * Appends to the end of both lists in the same order, which keeps their indices aligned; each
     * element must be non-null. No notify is sent.
     */
    public void addData(LinkedList<OrderData> data) {
        for (int i = 0; i < data.size(); i++) {
            mDatas.add(data.get(i));
            thankFees.add(data.get(i).thankFee);
        }
    }

    /**
     * The thankFees entry is removed only when it exists, so a shorter thankFees list does not
     * throw here; the remaining rows shift down by one in both lists. No notify is sent.
     */
    public void removeData(int position) {
        mDatas.remove(position);
        if (position < thankFees.size()) {
            thankFees.remove(position);
        }
    }

    /**
     * Clears both lists and, unlike the other data methods, refreshes the view itself.
     */
    public void clear() {
        mDatas.clear();
        thankFees.clear();
        notifyDataSetChanged();
    }

    @Override
    public DeliveryFragmetListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.delivery_list_item, parent, false);
        ViewHolder itemHolder = new ViewHolder(view);

        return itemHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A final copy of the holder lets the anonymous listeners below read the thankFee text
        // view at click time.
        final ViewHolder finalHolder = holder;
        // publishTime is read as epoch milliseconds in a String; Long.valueOf throws
        // NumberFormatException if it is not a number.
        long timePass = System.currentTimeMillis() - Long.valueOf(mDatas.get(position).publishTime);
        String timePassString;
        // 100 minutes is 6,000,000 ms. Below that the elapsed time is formatted with the pattern
        // mm:ss by Tools.getFormattedTime; at 6,000,000 ms or more a fixed "99+ minutes" text is
        // shown instead.
        if (timePass < 100 * 60 * 1000) {
            timePassString = Tools.getFormattedTime(timePass, "mm:ss");
        } else {
            timePassString = "99+分钟";
        }
        // Holders are recycled, so every optional button is hidden and totalFee shown before the
        // state branches; each branch then turns on only its own buttons.
        holder.cancelOrder.setVisibility(View.GONE);
        holder.resendOrder.setVisibility(View.GONE);
        holder.callRider.setVisibility(View.GONE);
        holder.knowExpired.setVisibility(View.GONE);
        holder.cancelTakenOrder.setVisibility(View.GONE);
        holder.giveUpCancel.setVisibility(View.GONE);
        holder.totalFee.setVisibility(View.VISIBLE);
        holder.cancelTakenOrder.setText("取消订单");

        holder.leftOperation.setVisibility(View.GONE);
        holder.rightOperation.setVisibility(View.GONE);

        // The chain compares orderState with literals, so a null orderState throws. fee, complaint
        // and orderOperation are not reset above, so for a state that matches no branch they keep
        // the visibility the recycled view last had, and orderStatus keeps its old text.
        if (mDatas.get(position).orderState.equals("NEW") || mDatas.get(position).orderState.equals("RESEND")) {
            holder.fee.setVisibility(View.VISIBLE);
            holder.orderStatus.setText("待派单(" + timePassString + ")");
            holder.orderStatus.setTextColor(0xff333333);

            holder.orderOperation.setVisibility(View.VISIBLE);
            holder.leftOperation.setVisibility(View.VISIBLE);
            holder.cancelOrder.setVisibility(View.VISIBLE);
            holder.complaint.setVisibility(View.INVISIBLE);
        } else if (mDatas.get(position).orderState.equals("PACKED")) {
            holder.fee.setVisibility(View.GONE);
            holder.orderStatus.setText("待抢单(" + timePassString + ")");
            holder.orderStatus.setTextColor(0xff333333);

            holder.orderOperation.setVisibility(View.VISIBLE);
            holder.leftOperation.setVisibility(View.VISIBLE);
            holder.cancelOrder.setVisibility(View.VISIBLE);
            holder.complaint.setVisibility(View.INVISIBLE);
        } else if (mDatas.get(position).orderState.equals("ASSIGNED")) {
            holder.fee.setVisibility(View.GONE);

            holder.orderOperation.setVisibility(View.VISIBLE);
            holder.orderStatus.setText("待取单");
            holder.orderStatus.setTextColor(0xffffda44);
            holder.leftOperation.setVisibility(View.VISIBLE);
            holder.rightOperation.setVisibility(View.VISIBLE);

            holder.callRider.setVisibility(View.VISIBLE);
            holder.cancelTakenOrder.setVisibility(View.VISIBLE);
            holder.complaint.setVisibility(View.VISIBLE);
        } else if (mDatas.get(position).orderState.equals("TAKEN")) {
            holder.fee.setVisibility(View.GONE);

            holder.orderOperation.setVisibility(View.VISIBLE);
            holder.orderStatus.setText("已取单");
            holder.orderStatus.setTextColor(0xff5b9bd5);
            holder.leftOperation.setVisibility(View.VISIBLE);
            holder.rightOperation.setVisibility(View.VISIBLE);

            holder.callRider.setVisibility(View.VISIBLE);
            holder.cancelTakenOrder.setVisibility(View.VISIBLE);
            holder.complaint.setVisibility(View.VISIBLE);
        } else if (mDatas.get(position).orderState.equals("CXCL_BY_MANUAL")) {
            holder.fee.setVisibility(View.VISIBLE);
            holder.complaint.setVisibility(View.INVISIBLE);
            holder.orderOperation.setVisibility(View.GONE);
        } else if (mDatas.get(position).orderState.equals("CXCL")) {
            holder.fee.setVisibility(View.VISIBLE);
            holder.totalFee.setVisibility(View.INVISIBLE);

            holder.orderOperation.setVisibility(View.VISIBLE);
            holder.leftOperation.setVisibility(View.VISIBLE);
            holder.rightOperation.setVisibility(View.VISIBLE);
            holder.knowExpired.setVisibility(View.VISIBLE);
            holder.resendOrder.setVisibility(View.VISIBLE);
            holder.complaint.setVisibility(View.INVISIBLE);
            holder.orderStatus.setText("超时取消");
            holder.orderStatus.setTextColor(0xffff0000);
        } else if (mDatas.get(position).orderState.equals("CXCL_BY_SYSTEM")) {
            holder.fee.setVisibility(View.VISIBLE);
            holder.totalFee.setVisibility(View.INVISIBLE);

            holder.orderOperation.setVisibility(View.VISIBLE);
            holder.leftOperation.setVisibility(View.VISIBLE);
            holder.rightOperation.setVisibility(View.VISIBLE);
            holder.knowExpired.setVisibility(View.VISIBLE);
            holder.resendOrder.setVisibility(View.VISIBLE);
            holder.complaint.setVisibility(View.INVISIBLE);
            holder.orderStatus.setText("系统异常");
            holder.orderStatus.setTextColor(0xffff0000);
        } else if (mDatas.get(position).orderState.equals("DLVRD")) {
            holder.fee.setVisibility(View.GONE);
            holder.orderStatus.setText("已送达");
            holder.orderStatus.setTextColor(0xff333333);
            holder.complaint.setVisibility(View.VISIBLE);
            holder.orderOperation.setVisibility(View.GONE);
        } else if (mDatas.get(position).orderState.equals("TB_SEND")) {
            holder.fee.setVisibility(View.VISIBLE);
            holder.orderStatus.setText("待发单(" + timePassString + ")");
            holder.orderStatus.setTextColor(0xff333333);
            holder.complaint.setVisibility(View.INVISIBLE);
            holder.orderOperation.setVisibility(View.GONE);
        } else if (mDatas.get(position).orderState.equals("CMPL")) {
            holder.fee.setVisibility(View.GONE);
            holder.orderStatus.setText("已完成");
            holder.orderStatus.setTextColor(0xff009141);

            holder.orderOperation.setVisibility(View.VISIBLE);
            holder.leftOperation.setVisibility(View.VISIBLE);
            holder.rightOperation.setVisibility(View.GONE);
            holder.callRider.setVisibility(View.VISIBLE);
            holder.cancelTakenOrder.setVisibility(View.GONE);
            holder.complaint.setVisibility(View.VISIBLE);
        } else if (mDatas.get(position).orderState.equals("CXCL_TO_CONFIRM")) {
            holder.fee.setVisibility(View.GONE);
            holder.orderStatus.setText("待取消");
            holder.orderStatus.setTextColor(0xffff0000);
            holder.orderOperation.setVisibility(View.GONE);
            holder.leftOperation.setVisibility(View.VISIBLE);
            holder.rightOperation.setVisibility(View.GONE);
            holder.callRider.setVisibility(View.GONE);
            holder.cancelTakenOrder.setVisibility(View.GONE);
            holder.complaint.setVisibility(View.VISIBLE);
            holder.giveUpCancel.setVisibility(View.VISIBLE);
        }

        // The cxclToConfirm flag overrides the status text set by any branch above and relabels
        // cancelTakenOrder, whose click handler then gives up the cancellation instead of
        // cancelling.
        if (mDatas.get(position).cxclToConfirm) {
            holder.orderStatus.setText("等待骑手确认取消");
            holder.orderStatus.setTextColor(0xffff0000);
            holder.cancelTakenOrder.setText("放弃取消");
        }

        // knowExpired moves a timed-out or system-cancelled order to CXCL_BY_MANUAL through a
        // dialog, passing the thank fee text currently shown in the row; for any other state a
        // click does nothing.
        holder.knowExpired.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    if (mDatas.get(position).orderState.equals("CXCL") || mDatas.get(position).orderState.equals("CXCL_BY_SYSTEM")) {
                        String thankFee = finalHolder.thankFee.getText().toString();
                        ChangeOrderStateDialog changeOrderStateDialog = new ChangeOrderStateDialog(context, handler, mDatas.get(position).id, "CXCL_BY_MANUAL", position, thankFee);
                        changeOrderStateDialog.show();
                    }
                    selectedItemId = -1;
                }
            }
        });

        // Dials the rider's mobile number through Tools.diallPhone.
        holder.callRider.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    Tools.diallPhone(mDatas.get(position).riderMobile, context);
                    selectedItemId = -1;
                }
            }
        });

        // The cancel request runs on a new thread because Android forbids network work on the main
        // thread. A Message with the numeric code 289324 is sent only when the call returns data;
        // a null result sends nothing.
        holder.cancelOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    final String id = mDatas.get(position).id;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = MainApplication.orderController.cancelOrder(id);
                            if (data != null) {
                                Message msg = new Message();
                                msg.what = 289324;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();

                    selectedItemId = -1;
                }
            }
        });

        // Two modes chosen by cxclToConfirm: give up a pending cancellation, or cancel the order
        // the same way cancelOrder does.
        holder.cancelTakenOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    final String id = mDatas.get(position).id;
                    if (mDatas.get(position).cxclToConfirm) {
                        // The fee text is read on the UI thread before the worker starts, since
                        // views must be touched on the main thread only.
                        final String thankFee = finalHolder.thankFee.getText().toString();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sends the "CXCL_CXCL" state with the current fee. The handler
                                // gets GIVE_UP_CANCEL_SUCCEED or GIVE_UP_CANCEL_FAIL.
                                boolean isSucceeded = MainApplication.orderController.setOrderState(id, "CXCL_CXCL", thankFee);
                                Message msg = new Message();
                                if (isSucceeded) {
                                    msg.what = MessageWhat.GIVE_UP_CANCEL_SUCCEED;
                                } else {
                                    msg.what = MessageWhat.GIVE_UP_CANCEL_FAIL;
                                }
                                handler.sendMessage(msg);
                            }
                        }).start();
                    } else {
                        // Same request and same 289324 message as the cancelOrder button.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = MainApplication.orderController.cancelOrder(id);
                                if (data != null) {
                                    Message msg = new Message();
                                    msg.what = 289324;
                                    handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    }
                    selectedItemId = -1;
                }
            }
        });

        // resendOrder asks through a dialog to set the state to RESEND, passing the edited thank
        // fee text and the position; only CXCL and CXCL_BY_SYSTEM orders react.
        holder.resendOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    if (mDatas.get(position).orderState.equals("CXCL") || mDatas.get(position).orderState.equals("CXCL_BY_SYSTEM")) {
                        String thankFee = finalHolder.thankFee.getText().toString();
                        ChangeOrderStateDialog changeOrderStateDialog = new ChangeOrderStateDialog(context, handler, mDatas.get(position).id, "RESEND", position, thankFee);
                        changeOrderStateDialog.show();
                    }
                    selectedItemId = -1;
                }
            }
        });

        // Opens the Complaint activity with the order id under the extra "id". A non-Activity
        // context would need FLAG_ACTIVITY_NEW_TASK to start it.
        holder.complaint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    Intent intent = new Intent(context, Complaint.class);
                    intent.putExtra("id", mDatas.get(position).id);
                    context.startActivity(intent);
                    selectedItemId = -1;
                }
            }
        });

        // endTime can be null or the literal text "null", and both are skipped. When present it
        // overrides the status text set so far, including the cxclToConfirm text; states other
        // than the two cancellation states get the "completed at" form. HH:mm uses the device's
        // default time zone.
        if (mDatas.get(position).endTime != null && !mDatas.get(position).endTime.equals("null")) {
            Date endTime = new Date(Long.valueOf(mDatas.get(position).endTime));
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            if (mDatas.get(position).orderState.equals("CXCL_BY_SYSTEM")) {
                holder.orderStatus.setText("系统异常，取消于" + sdf.format(endTime));
            } else if (mDatas.get(position).orderState.equals("CXCL")) {
                holder.orderStatus.setText("超时取消于" + sdf.format(endTime));
            } else {
                holder.orderStatus.setText("完成于" + sdf.format(endTime));
            }
        }

        // The app-wide MainApplication.stepType, not the order's own stepType, decides whether
        // referencePrice is shown; null hides it.
        if (MainApplication.stepType != null) {
            if (MainApplication.stepType.equals("QUANTITY_ACCUMULATED")) {
                holder.referencePrice.setVisibility(View.VISIBLE);
            } else {
                holder.referencePrice.setVisibility(View.GONE);
            }
        } else {
            holder.referencePrice.setVisibility(View.GONE);
        }

        // Appending "" turns the numeric totalFee into text for setText.
        holder.totalFee.setText(mDatas.get(position).totalFee + "");
        holder.publishTime.setText(Tools.setTimePattern("HH:mm", mDatas.get(position).publishTime) + "发布");
        holder.address.setText(mDatas.get(position).destinationName);
        // The order's own stepType picks the fee text: QUANTITY_ACCUMULATED shows step pricing,
        // any other non-null value shows baseFee, and null leaves it empty. deliverToRoom adds the
        // upstairs marker. Both show the order's stored thankFee, not the edited one.
        if (mDatas.get(position).stepType != null && mDatas.get(position).stepType.equals("QUANTITY_ACCUMULATED")) {
            if (mDatas.get(position).deliverToRoom) {
                holder.feeDetail.setText("阶梯计价(上楼) " + "感谢费" + mDatas.get(position).thankFee);
            } else {
                holder.feeDetail.setText("阶梯计价 " + "感谢费" + mDatas.get(position).thankFee);
            }
        } else if (mDatas.get(position).stepType != null) {
            if (mDatas.get(position).deliverToRoom) {
                holder.feeDetail.setText("基础配送费(上楼)" + mDatas.get(position).baseFee + " 感谢费" + mDatas.get(position).thankFee);
            } else {
                holder.feeDetail.setText("基础配送费" + mDatas.get(position).baseFee + " 感谢费" + mDatas.get(position).thankFee);
            }
        } else {
            holder.feeDetail.setText("");
        }

        // Size the nested list to show every source row
        LinearLayout.LayoutParams listViewParams = (LinearLayout.LayoutParams) holder.orderSourceList.getLayoutParams();
        // Each source row is taken as 20 dp high, so an order with 3 sources gets a list height of
        // Tools.dp2px(context, 60)-equivalent, three times the 20 dp value.
        listViewParams.height = mDatas.get(position).sourceIdList.size() * Tools.dp2px(context, 20);
        holder.orderSourceList.setLayoutParams(listViewParams);


        // A new nested adapter is built on every bind, so the source list always matches the order
        // now bound to this holder.
        DeliverySourceListAdapter adapter = new DeliverySourceListAdapter(context, mDatas.get(position).sourceIdList, handler);
        holder.orderSourceList.setAdapter(adapter);

        // Shows the edited fee from thankFees, not the order's stored fee; the add, subtract and
        // reset buttons change only this list.
        holder.thankFee.setText(String.valueOf(thankFees.get(position)));

        // Subtracting is offered only while the edited fee is above the order's fee, so the edited
        // value cannot drop below it.
        if (thankFees.get(position) <= mDatas.get(position).thankFee) {
            holder.substract.setVisibility(View.VISIBLE);
            holder.substractActive.setVisibility(View.GONE);
        } else {
            holder.substract.setVisibility(View.GONE);
            holder.substractActive.setVisibility(View.VISIBLE);
        }

        // Lowers the edited fee by 0.5 when it is above the order's fee, then refreshes every row
        // so the text, subtract buttons and republish visibility are bound again.
        holder.substractActive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    if (thankFees.get(position) > mDatas.get(position).thankFee)
                        thankFees.set(position, thankFees.get(position) - 0.5);

                    selectedItemId = -1;
                    notifyDataSetChanged();
                }
            }
        });

        // Raises the edited fee by 0.5 with no upper bound, e.g. 2.0 to 2.5 to 3.0. Steps of 0.5
        // are exact in binary doubles, so adding and subtracting lands back exactly on the
        // original value.
        holder.add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    thankFees.set(position, thankFees.get(position) + 0.5);
                    selectedItemId = -1;
                    notifyDataSetChanged();
                }
            }
        });

        // Puts the edited fee back to the order's stored thankFee and refreshes, which hides
        // republish again.
        holder.reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    thankFees.set(position, mDatas.get(position).thankFee);
                    selectedItemId = -1;
                    notifyDataSetChanged();
                }
            }
        });

        // republish sends the edited thank fee; what it does depends on orderState, and states
        // other than the four cases below do nothing.
        holder.republish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedItemId = position;
                if (selectedItemId == position) {
                    // A switch on a String throws NullPointerException when orderState is null.
                    switch (mDatas.get(position).orderState) {
                        case "NEW":
                        case "RESEND":
                        case "PACKED":
                            // expiredAt is read as epoch milliseconds. When
                            // Tools.getTimeDifference2(now, expiredAt) marks the difference as
                            // "negative", a new order is published through republishOrder;
                            // otherwise only the thanks fee of the existing order is changed.
                            Date expiredAt = new Date(mDatas.get(position).expiredAt);
                            Date now = new Date(System.currentTimeMillis());
                            String[] timeDifference = Tools.getTimeDifference2(now, expiredAt);
                            if (timeDifference[1].equals("negative")) {
                                republishOrder(position, finalHolder);
                            } else {
                                // The order and the thank fee text are read when the button is
                                // clicked, before the holder can be rebound to another row.
                                final String id = mDatas.get(position).id;
                                final String thankFee = finalHolder.thankFee.getText().toString();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject data = MainApplication.orderController.changeThanksFee(id, thankFee);
                                        if (data != null) {
                                            Message msg = new Message();
                                            // The numeric code 289323 is sent only when
                                            // changeThanksFee returns data.
                                            msg.what = 289323;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                }).start();
                            }
                            break;
                        // A manually cancelled order is always published again as a new order.
                        case "CXCL_BY_MANUAL":
                            republishOrder(position, finalHolder);
                            break;
                        default:
                            break;
                    }
                    selectedItemId = -1;
                }
            }
        });

        // Differences below 0.0001, including negative ones, count as unchanged: with the stored
        // fee 2.0 and the edited fee 2.0 republish is hidden and orderOperation shown; at 3.0 the
        // difference is 1.0, so republish is shown and orderOperation hidden. This runs after the
        // state branches, so for example a DLVRD row with an unchanged fee ends with
        // orderOperation visible.
        if (thankFees.get(position) - mDatas.get(position).thankFee < 0.0001) {
            holder.republish.setVisibility(View.GONE);
            holder.orderOperation.setVisibility(View.VISIBLE);
        } else {
            holder.republish.setVisibility(View.VISIBLE);
            holder.orderOperation.setVisibility(View.GONE);
        }
        // Last per-state fixes that win over the fee check above; states with no case here keep
        // its result, since there is no default.
        switch (mDatas.get(position).orderState){
            case "NEW":
            case "RESEND":
            case "PACKED":
                break;
            case "CXCL_BY_MANUAL":
                // For manual cancellation this replaces the "completed at" text written earlier
                // with the manual cancel time, or with a plain cancelled text when endTime is
                // missing.
                if (mDatas.get(position).endTime != null && !mDatas.get(position).endTime.equals("null")) {
                    Date endTime = new Date(Long.valueOf(mDatas.get(position).endTime));
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    holder.orderStatus.setText("手工取消于" + sdf.format(endTime));
                    holder.orderStatus.setTextColor(0xffff0000);
                } else {
                    holder.orderStatus.setText("订单已取消");
                    holder.orderStatus.setTextColor(0xffff0000);
                }
                break;
            // Timed-out and system-cancelled rows always keep their operation row and never show
            // republish, whatever the edited fee.
            case "CXCL":
                holder.orderOperation.setVisibility(View.VISIBLE);
                holder.republish.setVisibility(View.GONE);
                break;
            case "CXCL_BY_SYSTEM":
                holder.orderOperation.setVisibility(View.VISIBLE);
                holder.republish.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // thankFees must hold at least this many entries, or binding a row reads past its end.
        return mDatas.size();
    }

    /**
     * Looks each child view up once per inflated item; the TextView and ListView casts rely on the
     * types declared in delivery_list_item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        TextView orderStatus;
        View fee;
        View orderOperation;
        View leftOperation;
        View rightOperation;
        TextView knowExpired;
        TextView cancelTakenOrder;
        TextView totalFee;
        TextView publishTime;
        TextView address;
        TextView feeDetail;
        ListView orderSourceList;
        TextView callRider;
        TextView cancelOrder;
        TextView resendOrder;
        TextView thankFee;
        View add;
        View substract;
        View substractActive;
        View reset;
        TextView republish;
        View referencePrice;
        View complaint;
        TextView giveUpCancel;

        public ViewHolder(View view) {
            super(view);
            orderStatus = (TextView)view.findViewById(R.id.orderStatus);
            fee = view.findViewById(R.id.fee);
            orderOperation = view.findViewById(R.id.orderOperation);
            leftOperation = view.findViewById(R.id.leftOperation);
            rightOperation = view.findViewById(R.id.rightOperation);
            knowExpired = (TextView)view.findViewById(R.id.knowExpired);
            cancelTakenOrder = (TextView)view.findViewById(R.id.cancelTakenOrder);
            totalFee = (TextView)view.findViewById(R.id.totalFee);
            publishTime = (TextView)view.findViewById(R.id.publishTime);
            address = (TextView)view.findViewById(R.id.address);
            feeDetail = (TextView)view.findViewById(R.id.feeDetail);
            orderSourceList = (ListView) view.findViewById(R.id.orderSourceList);
            callRider = (TextView)view.findViewById(R.id.callRider);
            cancelOrder = (TextView)view.findViewById(R.id.cancelOrder);
            resendOrder = (TextView)view.findViewById(R.id.resendOrder);
            thankFee = (TextView)view.findViewById(R.id.thankFee);
            add = view.findViewById(R.id.add);
            substract = view.findViewById(R.id.substract);
            substractActive = view.findViewById(R.id.substractActive);
            reset = view.findViewById(R.id.reset);
            republish = (TextView)view.findViewById(R.id.republish);
            referencePrice = view.findViewById(R.id.referencePrice);
            complaint = view.findViewById(R.id.complaint);
            giveUpCancel = (TextView)view.findViewById(R.id.giveUpCancel);
        }
    }

    /**
     * Callback type kept by setOnItemClickListener; it receives the clicked view and its position.
     */
    public interface MyOnItemClickListener{
        void OnItemClickListener(View v, int position);
    }

    /**
     * Callback type kept by setOnItemLongClickListener, with the same view and position arguments.
     */
    public interface MyOnItemLongClickListener{
        void OnItemLongClickListener(View v, int position);
    }

    public void setOnItemClickListener(final MyOnItemClickListener itemClickListener){
        this.itemClickListener=itemClickListener;
    }

    public void setOnItemLongClickListener(final MyOnItemLongClickListener itemLongClickListener){
        this.itemLongClickListener=itemLongClickListener;
    }

    /**
     * Reads the fee text on the UI thread, then on a worker asks calculatorController to calculate
     * for the source count, destination and deliverToRoom, and publishes a new order with the
     * returned id. Every outcome reaches the handler as a numeric Message code except a null
     * calculator response or a JSONException, which send nothing.
     */
    private void republishOrder(final int position, ViewHolder holder) {
        final String thankFee = holder.thankFee.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mDatas is read by position from the worker thread, so the list should not change
                // while the request is running.
                JSONObject data = MainApplication.calculatorController.calculate(mDatas.get(position).sourceIdList.size(), mDatas.get(position).destinationId, mDatas.get(position).deliverToRoom);
                try {
                    if (data != null) {
                        // A missing "code" key counts as success; any code other than "200" sends
                        // 439983 with the server's "msg" text in the Bundle.
                        if (data.has("code") && !data.getString("code").equals("200")) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("msg", data.getString("msg"));
                            msg.setData(bundle);
                            msg.what = 439983;
                            handler.sendMessage(msg);
                        } else {
                            // The text comes from String.valueOf(double) in onBindViewHolder; a
                            // non-numeric value would throw NumberFormatException, which this
                            // catch does not handle.
                            double thankFee_ = Double.valueOf(thankFee);
                            double deliveryFee = mDatas.get(position).deliveryFee;

                            JSONArray sourceIdList = new JSONArray();
                            LinkedList<OrderSourceData> orderSourceDataList = mDatas.get(position).sourceIdList;
                            for (int i = 0; i < orderSourceDataList.size(); i++) {
                                // A source that fails to serialize is logged and left out while
                                // the others are still added.
                                try {
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("orderSourceType", orderSourceDataList.get(i).orderSourceType);
                                    tmp.put("sourceId", orderSourceDataList.get(i).sourceId);
                                    sourceIdList.put(tmp);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The new order reuses the id returned by the calculator; a missing
                            // "id" throws JSONException and nothing is published.
                            String orderId = data.getString("id");
                            // The total sent is deliveryFee plus the edited thank fee, e.g. 5.0 +
                            // 2.5 = 7.5; the thank fee itself is passed as the original text.
                            JSONObject result = MainApplication.orderController.publishOrder(sourceIdList, thankFee, mDatas.get(position).deliveryFee, deliveryFee + thankFee_, mDatas.get(position).destinationName,
                                    mDatas.get(position).destinationId, mDatas.get(position).deliverToRoom, orderId);
                            // A non-null publish result sends 230458 and a null one sends 230459,
                            // so the handler hears of both outcomes.
                            if (result != null) {
                                Message msg = new Message();
                                msg.what = 230458;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = 230459;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
