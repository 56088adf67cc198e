/*
 * Serializable link from an order to one source entry and its type.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;

public class OrderSourceData implements Serializable{
    public String  orderId;
    public String sourceId;
    public String orderSourceType;
}
