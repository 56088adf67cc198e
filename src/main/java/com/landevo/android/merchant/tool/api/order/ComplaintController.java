/*
 * Submits an order complaint as a JSON POST with x-user-id and access-token headers taken from
 * MainApplication. It reports success only when the reply's "code" is the string "200".
 */
package com.landevo.android.merchant.tool.api.order;

import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单api
 * 申诉订单服务
 */
public class ComplaintController extends BaseApi {


    /**
     * Base address; initiate posts to this address + "/initiate".
     */
    String complaintUrl ;

    public ComplaintController(String url){
        complaintUrl = url;
    }


    /**
     * Returns false when building the body fails, when no body comes back, when "code" or "msg" is
     * missing, or when the code is not "200". In that last case BaseApi.read() has already sent
     * the server's msg to the UI handler.
     */
    public boolean initiate(String orderId,String content,String complaintType){

        this.setUrl(complaintUrl+"/initiate");

        JSONObject paramJSON = new JSONObject();

        try {

            paramJSON.put("orderId",orderId);
            paramJSON.put("content",content);
            paramJSON.put("complaintType",complaintType);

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
                        return true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  false;

    }

}
