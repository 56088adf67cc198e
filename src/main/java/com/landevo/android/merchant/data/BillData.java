/*
 * Serializable record of one merchant bill, with every field as a string: the billed merchant and
 * region, the order count over a begin-to-end date span, the settlement amount with reduction and
 * discount, the settlement schedule and status, and the payment outcome.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;

public class BillData implements Serializable{
    public String id;
    public String merchantId;
    public String merchantName;
    public String bizRegionCode;
    public String bizRegionName;
    public String orderQuantity;
    public String beginDate;
    public String endDate;
    public String settleAmount;
    public String reduction;
    public String discount;
    public String settleType;
    public String settleFrequency;
    public String settleDate;
    public String expectDate;
    public String settleStatus;
    public String rejectedMsg;
    public String settleClerk;
    public String settleClerkUserId;
    public String payStatus;
    public String payResultMsg;
    public String transactionId;
}
