/*
 * Serializable merchant profile holding shop identity and location, contact details, contract and
 * review state, the autoOrderEnabled switch, and picture fields. idCode starts as an empty string,
 * while every other reference field starts null.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;

public class MerchantInfoData implements Serializable{
    public String id;
    public String username;
    public String regionCode;
    public String shopName;
    public String provinceCode;
    public String cityCode;
    public String cityName;
    public String address;
    public String contact;
    public String mobile;
    public boolean offlineContract;
    public String contactNo;
    public String latitude;
    public String longitude;
    public boolean readContract;
    public String logo;
    public String checkStatus;
    public boolean autoOrderEnabled;
    public String licensePic;
    public String hygLicensePic;
    public String livePic;
    public String idCode = "";
}
