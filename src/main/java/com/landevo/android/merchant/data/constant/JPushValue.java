/*
 * Four fixed integer codes, 3001 to 3004, each naming one kind of order event.
 */
package com.landevo.android.merchant.data.constant;

public class JPushValue {
    public static final int SOME_ORDERS_CANCELED = 3001;
    public static final int AUTO_ORDER_RECEIVED = 3002;
    public static final int ORDER_EXCEPTED = 3003;
    public static final int ORDER_EXPIRED = 3004;
}
