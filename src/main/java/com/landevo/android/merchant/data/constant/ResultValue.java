/*
 * Holds one integer result code, 23, tied to choosing a destination.
 */
package com.landevo.android.merchant.data.constant;

import java.io.Serializable;

// 从activity跳转返回的值
public class ResultValue implements Serializable{
    public static final int CHOOSE_DESTINATION = 23;
}
