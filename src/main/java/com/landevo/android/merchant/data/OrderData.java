/*
 * Serializable delivery order as filled by GenData.genOrderData, with fees as doubles and with
 * deliverToRoom and cxclToConfirm as booleans.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;
import java.util.LinkedList;

public class OrderData implements Serializable{
    public String id;
    public String merchantUserId;
    public String merchantName;
    public String merchantLatitude;
    public String merchantLongitude;
    public String merchantAddress;
    public String bizRegionCode;
    public String bizRegionName;
    public String destinationId;
    public String destinationName;
    public String quantity;
    public String clientContact;
    public String clientPhone;
    public String contactedTime;
    public double totalFee;
    public double deliveryFee;
    public double baseFee;
    public double thankFee;
    public LinkedList<String> orderImages;
    public LinkedList<OrderSourceData> sourceIdList;
    public String orderState;
    public String originalOrderDateTime;
    public String publishTime;
    public String endTime;
    public String riderUserId;
    public String riderMobile;
    public String riderRealName;

    public boolean deliverToRoom;
    public boolean cxclToConfirm;

    public long expiredAt;
    public String stepType;

    /**
     * These defaults cover keys that genOrderData treats as optional: expiredAt stays -1 and
     * cxclToConfirm stays false when absent. orderImages starts empty so parsing can append to it
     * without a null check.
     */
    public OrderData(){
        orderImages = new LinkedList<String>();
        sourceIdList = new LinkedList<OrderSourceData>();
        deliverToRoom = false;
        expiredAt = -1;
        cxclToConfirm = false;
    }
}
