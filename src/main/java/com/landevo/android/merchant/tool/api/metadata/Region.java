/*
 * Region queries region data over HTTP GET. Each working method builds a URL from regionURL plus a
 * path and query, sets it, and sends it with an access-token header. It returns the reply's "data"
 * array, its first element, or a marker string, but only when the reply's "code" is the string
 * "200". Every failure path returns null. The other public methods have empty bodies.
 */
package com.landevo.android.merchant.tool.api.metadata;

import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址服务
 */
public class Region extends BaseApi {

    /**
     * Base address that every request path below is appended to.
     */
    String regionURL = "";

    public Region(String url){
        regionURL = url;
    }

    public void bizRegions(){

    }

    /**
     * Uses the shared MainApplication.accessToken. Returns null when writeGET returns null, when
     * "code" or "msg" is missing, or when the code is not "200".
     */
    public JSONArray getCities(){

        this.setUrl(regionURL+"/cities");

        JSONArray result=null;
        LinkedList<String> names = new LinkedList<String>();
        LinkedList<String> values = new LinkedList<String>();
        names.add("access-token");values.add(MainApplication.accessToken);
        // setUrl and writeGET run on the same thread here, which the per-thread URL in BaseApi
        // requires.
        JSONObject outJSON = writeGET(names,values);
        if (outJSON != null) {
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if (code.equals("200")){
                    result = outJSON.getJSONArray("data");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * cityCode is appended as given; for example, "110100" yields regionURL +
     * "/cities?cityCode=110100".
     */
    public JSONArray getCity(String cityCode){

        this.setUrl(regionURL+"/cities?cityCode="+cityCode);

        JSONArray result=null;
        LinkedList<String> names = new LinkedList<String>();
        LinkedList<String> values = new LinkedList<String>();
        names.add("access-token");values.add(MainApplication.accessToken);
        JSONObject outJSON = writeGET(names,values);
        if (outJSON != null) {
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if (code.equals("200")){
                    result = outJSON.getJSONArray("data");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Only the "bizRegionCode=" prefix is passed through Tools.toURLEncoded;
     * MainApplication.bizRegionCode and the numbers are appended as is. For example, radius 500,
     * page 0 and size 20 add "&radius=500&page=0&size=20" after the search term.
     */
    public JSONArray destinations(int radius,int page,int size){

        String newUrl = regionURL+"/destinations";

        newUrl +=  "?search="+ Tools.toURLEncoded("bizRegionCode=") +MainApplication.bizRegionCode;

        newUrl += "&radius="+ radius;

        // Paging parameters are added only when neither page nor size is -1. Passing -1 for either
        // one drops both.
        if (!(page==-1 || size == -1)){
            newUrl += "&page="+ page +"&size="+ size;
        }

        this.setUrl(newUrl);

        JSONArray result=null;
        LinkedList<String> names = new LinkedList<String>();
        LinkedList<String> values = new LinkedList<String>();
        names.add("access-token");values.add(MainApplication.accessToken);
        JSONObject outJSON = writeGET(names,values);
        if (outJSON != null) {
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if (code.equals("200")){
                    result = outJSON.getJSONArray("data");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same reply handling as getCities, filtered by the given cityCode.
     */
    public JSONArray getDistricts(String cityCode){

        this.setUrl(regionURL+"/districts?cityCode="+cityCode);

        JSONArray result=null;
        LinkedList<String> names = new LinkedList<String>();
        LinkedList<String> values = new LinkedList<String>();
        names.add("access-token");values.add(MainApplication.accessToken);
        JSONObject outJSON = writeGET(names,values);
        if (outJSON != null) {
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if (code.equals("200")){
                    result = outJSON.getJSONArray("data");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Both codes are appended unencoded, cityCode first and then distCode.
     */
    public JSONArray getDistrict(String cityCode ,String distCode){

        this.setUrl(regionURL+"/districts?cityCode="+cityCode+"&distCode="+distCode);

        JSONArray result=null;
        LinkedList<String> names = new LinkedList<String>();
        LinkedList<String> values = new LinkedList<String>();
        names.add("access-token");values.add(MainApplication.accessToken);
        JSONObject outJSON = writeGET(names,values);
        if (outJSON != null) {
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if (code.equals("200")){
                    result = outJSON.getJSONArray("data");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    public void getByCodes(){

    }

    /**
     * Unlike the methods above, this one uses the accessToken argument rather than the shared
     * token, and the radius is fixed at 200. Coordinates use Java's double-to-string form, so 39.9
     * becomes "39.9".
     */
    public JSONObject getCurrentPosition(double lat, double lon, String accessToken){

        this.setUrl(regionURL+"/getCurrentPosition?latitude="+lat+"&longitude="+lon+"&radius=200");

        JSONObject result=null;

        LinkedList<String> names = new LinkedList<String>();
        LinkedList<String> values = new LinkedList<String>();

        names.add("access-token");values.add(accessToken);

        JSONObject outJSON = writeGET(names,values);

        if (outJSON != null) {
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if (code.equals("200")){
                    // An empty "data" array makes getJSONObject(0) throw a JSONException, which is
                    // caught, so the method returns null.
                    result = outJSON.getJSONArray("data").getJSONObject(0);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    public void getUserDestinations(){

    }

    public void listByIds(){

    }

    public void provinces(){

    }

    /**
     * Returns "200" whenever writeGET produced any parsed body, whatever its "code" value; the
     * tree contents themselves are discarded. Returns null otherwise.
     */
    public String tree(String accessToken){

        this.setUrl(regionURL+"/tree");

        String result=null;

        LinkedList<String> names = new LinkedList<String>();
        LinkedList<String> values = new LinkedList<String>();

        names.add("access-token");values.add(accessToken);
        JSONObject outJSON = writeGET(names,values);
        if (outJSON != null) {
            result = "200";
        }
        return result;
    }

    public void saveBatchDestination(){

    }

    public void saveDestination(){

    }

    public void saveRegion(){

    }

    public void schools(){

    }

}
