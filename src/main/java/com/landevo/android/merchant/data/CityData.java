/*
 * Serializable record of a city or region entry, holding its code, parent code and name, search
 * forms, and a centre point with a radius as doubles.
 */
package com.landevo.android.merchant.data;

import java.io.Serializable;

public class CityData implements Serializable{
    public String id;
    public String code;
    public String parentCode;
    public String parentName;
    public String name;
    public String type;
    public String pinyin;
    public String abbrev;
    public double longitude;
    public double latitude;
    public double radius;
    public String status;
    public String maintainer;
    public String address;
}
