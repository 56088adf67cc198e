/*
 * Serializable price quote with doubles for the price parts. The constructor sets the four ladder
 * fields to the text "null", the same text getString yields for a JSON null, instead of leaving a
 * Java null.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;

public class PriceData implements Serializable{
    public String id;
    public double originalPrice;
    public double platformPrice;
    public double upstairPrice;
    public double finalPrice;
    public String stepType;

    public String currentOrderNum;
    public String nextOrderNum;

    public String currentLadderPrice;
    public String nextLadderPrice;

    public PriceData(){
        this.currentOrderNum = "null";
        this.nextOrderNum = "null";
        this.currentLadderPrice = "null";
        this.nextLadderPrice = "null";
    }
}
