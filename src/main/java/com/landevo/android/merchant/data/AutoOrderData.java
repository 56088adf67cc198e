/*
 * Serializable record of an automatic order as parsed by GenData.genAutoOrderData. Every field
 * holds text exactly as getString returns it, including fees, coordinates, times and flags such as
 * deliverToRoom and alreadyTaken. A field stays null when its key is absent from the JSON.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;
import java.util.LinkedList;

public class AutoOrderData implements Serializable{
    public String id;
    public String priceId;
    public String merchantUserId;
    public String merchantName;
    public String merchantLatitude;
    public String merchantLongitude;
    public String merchantAddress;
    public String bizRegionCode;
    public String bizRegionName;
    public String destinationId;
    public String destinationName;
    public String originalDestName;
    public String quantity;
    public String clientContact;
    public String clientPhone;
    public String contactedTime;
    public String deliveryFee;
    public String baseFee;
    public String totalFee;
    public String thankFee;
    /**
     * Null when the JSON has no sourceIdList key; otherwise one SourceId per array element.
     */
    public LinkedList<SourceId> sourceIdList;
    public String orderState;
    public String originalOrderDateTime;
    public String expiredAt;
    public String publishTime;
    public String endTime;
    public String riderUserId;
    public String riderMobile;
    public String riderRealName;
    public String autoOrderId;
    public String orderImages;
    public String deliverToRoom;
    public String alreadyTaken;
}
