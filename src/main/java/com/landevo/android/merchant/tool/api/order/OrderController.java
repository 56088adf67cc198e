/*
 * OrderController wraps the order endpoints under orderUrl. GET requests list orders and pending
 * automatic orders, and POST requests cancel, publish, change the thank fee, handle automatic
 * orders and set order state. Each call builds the URL, sets it with setUrl, and gathers headers
 * into parallel name and value lists. It then sends the request through writeGET or writePOST and
 * returns null or false unless the reply's "code" is "200". The one exception is publishOrder,
 * which returns the whole reply. Methods with empty bodies do nothing.
 */
package com.landevo.android.merchant.tool.api.order;

import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单api
 */
public class OrderController extends BaseApi {

    /**
     * Base address that each endpoint path is appended to.
     */
    String orderUrl;

    public OrderController(String url){
        orderUrl = url;
    }

    public void getOrderDetial(String orderId){

    }

    public void getAccumulateAmount(){

    }

    public void getAccumulateQuantity(){

    }

    /**
     * For example, orderStates {"A","B"} with page 1 and size 10 yields
     * "/list?orderStates=A&orderStates=B&page=1&size=10". An empty array leaves "/list?&page=..."
     * instead. Returns null unless the code is "200" and a "data" key is present.
     */
    public JSONArray getList(String userId,String accessToken, int page, String[] orderStates, String publishDateStart,  String publishDataEnd, int size){


        String newUrl = orderUrl+"/list?";

        for (int i = 0; i < orderStates.length; i++) {
            if (i == 0){
                newUrl = newUrl + "orderStates="+orderStates[i];
            } else {
                newUrl = newUrl + "&orderStates="+orderStates[i];
            }
        }

        newUrl = newUrl + "&page="+page+"&size="+size;

        // The date range is sent only when both bounds are non-null; a single bound is dropped.
        if (publishDataEnd != null &&publishDateStart != null){
            newUrl = newUrl +"&publishDateStart="+publishDateStart+"&publishDateEnd="+publishDataEnd;
        }

        this.setUrl(newUrl);

        LinkedList<String> names = new LinkedList<String>();
        LinkedList<String> values = new LinkedList<String>();

        // Headers come from the arguments here rather than from MainApplication, unlike the POST
        // methods below.
        names.add("access-token");values.add(accessToken);
        names.add("x-user-id");values.add(userId);

        JSONArray result=null;
        JSONObject outJSON = writeGET(names,values);
        if (outJSON != null) {

            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if (code.equals("200")){
                    if (outJSON.has("data")) result = outJSON.getJSONArray("data");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;

    }

    public void getListByIds(){

    }

    /**
     * Returns the first object of the reply's "data" array. It returns null on any failure,
     * including an empty array, because getJSONObject(0) then throws and the exception is caught.
     */
    public JSONObject cancelOrder(String orderId)  {

        this.setUrl(orderUrl+"/cancel");

        JSONObject result = null;

        JSONObject paramJSON = new JSONObject();

        try {

            paramJSON.put("orderId",orderId);

            LinkedList<String> names = new LinkedList<>();
            LinkedList<String> values = new LinkedList<>();

            names.add("x-user-id");values.add(MainApplication.merchantId);
            names.add("access-token");values.add(MainApplication.accessToken);

            JSONObject outJSON = writePOST(paramJSON,names,values);

            if (outJSON != null) {
                try {
                    String code = outJSON.getString("code");
                    String msg = outJSON.getString("msg");
                    if (code.equals("200")){
                        result = outJSON.getJSONArray("data").getJSONObject(0);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }


        return result;

    }

    /**
     * quantity is derived from sourceIdList.length(). Fees go into the body as doubles, except
     * thankFee, which stays the caller's string. Region and merchant fields come from
     * MainApplication.
     */
    public JSONObject publishOrder(JSONArray sourceIdList,String thankeFee ,double deliveryFee,double totalFee,String destinationName,String destinationId,boolean upStairs,String priceId)  {

        this.setUrl(orderUrl+"/publish");

        JSONObject result = null;

        JSONObject paramJSON = new JSONObject();

        try {

            paramJSON.put("bizRegionCode", MainApplication.bizRegionCode);
            paramJSON.put("bizRegionName", MainApplication.bizRegionName);
            paramJSON.put("merchantUserId", MainApplication.merchantId);
            paramJSON.put("sourceIdList",sourceIdList);
            paramJSON.put("thankFee",thankeFee);
            paramJSON.put("totalFee",totalFee);
            paramJSON.put("deliveryFee",deliveryFee);
            paramJSON.put("destinationName",destinationName);
            paramJSON.put("destinationId",destinationId);
            paramJSON.put("deliverToRoom",upStairs);
            paramJSON.put("quantity",sourceIdList.length());
            paramJSON.put("priceId",priceId);


            // The pattern produces millisecond precision and a numeric zone offset such as +0800,
            // taken from the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date date = new Date(System.currentTimeMillis());
            String formattedTime = simpleDateFormat.format(date);
            paramJSON.put("publishTime",formattedTime);


            LinkedList<String> names = new LinkedList<>();
            LinkedList<String> values = new LinkedList<>();

            names.add("x-user-id");values.add(MainApplication.merchantId);
            names.add("access-token");values.add(MainApplication.accessToken);

            JSONObject outJSON = writePOST(paramJSON,names,values);

            if (outJSON != null) {
                try {
                    String code = outJSON.getString("code");
                    String msg = outJSON.getString("msg");
                    // The reply is returned whatever its code, so callers must check "code"
                    // themselves. It is assigned only after both getString calls succeed, so a
                    // reply without "code" or "msg" still yields null.
                    result = outJSON;


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }


        return result;

    }

    public void changeState(){

    }

    /**
     * The order is sent under the key "id", not "orderId", and only the access-token header is
     * included.
     */
    public JSONObject changeThanksFee(String orderId,String thankFee){

        this.setUrl(orderUrl+"/thankFee");

        JSONObject result=null;

        JSONObject paramJSON = new JSONObject();

        try {

            paramJSON.put("id",orderId);
            paramJSON.put("thankFee",thankFee);

            LinkedList<String> names = new LinkedList<String>();
            LinkedList<String> values = new LinkedList<String>();

            names.add("access-token");values.add(MainApplication.accessToken);

            JSONObject outJSON = writePOST(paramJSON,names,values);

            if (outJSON != null) {
                try {
                    String code = outJSON.getString("code");
                    String msg = outJSON.getString("msg");
                    if (code.equals("200")){
                        result = outJSON.getJSONArray("data").getJSONObject(0);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * The "data" field is read as an array whose first element is itself an array, and only that
     * inner array is returned. merchantId is appended unencoded.
     */
    public JSONArray pendingAutoOrderQuery(String merchantId) {
        String newUrl = orderUrl + "/pendingAutoOrder/query?" +
                "merchantId=" + merchantId;
        this.setUrl(newUrl);

        LinkedList<String> names = new LinkedList<>();
        LinkedList<String> values = new LinkedList<>();

        names.add("access-token");values.add(MainApplication.accessToken);

        JSONArray result=null;
        JSONObject outJSON = writeGET(names,values);
        if (outJSON != null) {

            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if (code.equals("200")){
                    if (outJSON.has("data")) result = outJSON.getJSONArray("data").getJSONArray(0);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;

    }


    /**
     * url selects the endpoint: for example, "abc" posts to orderUrl + "/abc". Returns true only
     * when the reply's code is "200".
     */
    public boolean handleAutoOrder(String url,boolean deliverToRoom,
                                   String destinationId, String destinationName,
                                   String srcOrderId, String srcOrderType,
                                   String thankFee, String originalOrderDateTime) {

        this.setUrl(orderUrl + "/" + url);

        JSONObject paramJSON = new JSONObject();

        try {

            paramJSON.put("deliverToRoom",deliverToRoom);
            paramJSON.put("destinationId", destinationId);
            paramJSON.put("destinationName", destinationName);
            paramJSON.put("srcOrderId", srcOrderId);
            paramJSON.put("srcOrderType", srcOrderType);
            paramJSON.put("thankFee", thankFee);
            paramJSON.put("originalOrderDateTime", originalOrderDateTime);


            LinkedList<String> names = new LinkedList<>();
            LinkedList<String> values = new LinkedList<>();

            names.add("access-token");values.add(MainApplication.accessToken);
            names.add("x-user-id");values.add(MainApplication.merchantId);

            JSONObject outJSON = writePOST(paramJSON,names,values);

            if (outJSON != null) {
                try {
                    String code = outJSON.getString("code");
                    String msg = outJSON.getString("msg");
                    if (code.equals("200")){
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Posts to orderUrl + "/state" with both headers. Any failure, missing field or code other
     * than "200" yields false.
     */
    public boolean setOrderState(String orderId,String orderState,String thankFee) {
        this.setUrl(orderUrl + "/state");

        JSONObject paramJSON = new JSONObject();

        try {

            paramJSON.put("orderId", orderId);
            paramJSON.put("orderState", orderState);
            paramJSON.put("thankFee", thankFee);

            LinkedList<String> names = new LinkedList<>();
            LinkedList<String> values = new LinkedList<>();

            names.add("access-token");
            values.add(MainApplication.accessToken);
            names.add("x-user-id");
            values.add(MainApplication.merchantId);

            JSONObject outJSON = writePOST(paramJSON, names, values);

            if (outJSON != null) {
                try {
                    String code = outJSON.getString("code");
                    String msg = outJSON.getString("msg");
                    if (code.equals("200")) {
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
