/*
 * Wraps two settlement-service calls that share one base URL: a paged GET of the merchant's
 * unsettled items and a POST for the prepay details of one payment. Both send the token and
 * merchant id stored in MainApplication and return null unless the reply's code is "200".
 */
package com.landevo.android.merchant.tool.api.payment;

import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettlementController extends BaseApi {
	String settleUrl;
	public SettlementController(String url){
		this.settleUrl = url;
	}

	/**
	 * 
	 * GET	/merchant/settlement	查看商家未结算列表
	 */
	public JSONArray getUnsettlementList( int currentPage, int countPerPage){
		// currentPage and countPerPage are ints, so they can be appended to the query string as
		// they are.
		setUrl(settleUrl+"/merchant/settlement?page="+currentPage+"&size="+countPerPage);
		JSONArray result = null;
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> value = new LinkedList<String>();
		names.add("access-token");
		value.add(MainApplication.accessToken);
		names.add("x-user-id");
		value.add(MainApplication.merchantId);
		JSONObject outJSON = writeGET(names, value);
		if(outJSON != null)
		{
				try {
					String code = outJSON.getString("code");
					String sate = outJSON.getString("msg");
					if( code.equals("200"))
					{
						// Returns the whole data array rather than its first element, so an empty
						// list comes back as an empty JSONArray, not null.
						result = outJSON.getJSONArray("data");
					}

					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}			
		return result;
	}
	
	/**
	 * POST /payment/prepay        获取预下单信息 
	 */
	public JSONObject prepay(String payId){
		// The payment id travels in the query string, so the POST body is an empty JSON object.
		setUrl(settleUrl+"/payment/prepay?payId="+payId);
		JSONObject result = null;
		JSONObject paramJSON = new JSONObject();

		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> value = new LinkedList<String>();
		names.add("access-token");
		value.add(MainApplication.accessToken);
		names.add("x-user-id");
		value.add(MainApplication.merchantId);
		JSONObject outJSON = writePOST(paramJSON, names, value);
		if(outJSON != null)
		{
				try {
					String code = outJSON.getString("code");
					String sate = outJSON.getString("msg");
					if( code.equals("200"))
					{
						result = outJSON.getJSONArray("data").getJSONObject(0);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}			
		return result;
	}
	
	
}
