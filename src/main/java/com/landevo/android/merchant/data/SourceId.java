/*
 * Serializable source entry of an auto order; every field, allowDuplicate included, is text.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;

public class SourceId implements Serializable{
    public String orderId;
    public String sourceId;
    public String orderSourceType;
    public String allowDuplicate;
}
