/*
 * Serializable record of a delivery destination, holding its codes and names at province, city and
 * district level, its business region, its coordinates as doubles and an upstairsAllowed flag;
 * distance is kept as text.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;

public class DestinationData implements Serializable{
    public String id;
    public String code;
    public String name;
    public String abbrev;
    public String pinyin;
    public String address;
    public String cityCode;
    public String cityName;
    public String distCode;
    public String distName;
    public String provinceCode;
    public String provinceName;
    public String bizRegionCode;
    public String bizRegionName;
    public double longitude;
    public double latitude;
    public String distance;
    public String maintainer;
    public String destType;
    public boolean upstairsAllowed;
}
