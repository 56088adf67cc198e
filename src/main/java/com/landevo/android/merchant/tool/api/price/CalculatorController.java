/*
 * Asks the price service to compute a cost from a count, a destination id and an upstairs flag.
 * The body also carries the merchant id from MainApplication, and only the access token goes
 * alongside it.
 */
package com.landevo.android.merchant.tool.api.price;

import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class CalculatorController extends BaseApi {
	String priceUrl;
	public CalculatorController(String url){
		this.priceUrl = url;
	}

	/**
	 * POST	/calculate	进行费用计算
	 */
	public JSONObject calculate(double count, String destinationId, boolean upStair){
		setUrl(priceUrl+"/calculate");
		JSONObject result = null;
		JSONObject paramJSON = new JSONObject();
		try {
			// org.json rejects a NaN or infinite double here with JSONException, which the outer
			// catch takes, so the method returns null without sending anything.
			paramJSON.put("count", count);
			paramJSON.put("destinationId", destinationId);
			paramJSON.put("merchantId", MainApplication.merchantId);
			paramJSON.put("upstair", upStair);

			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> value = new LinkedList<String>();
			names.add("access-token");
			value.add(MainApplication.accessToken);
			JSONObject outJSON = writePOST(paramJSON, names, value);
			if(outJSON != null)
			{
					try {
						String code = outJSON.getString("code");
						String sate = outJSON.getString("msg");
						if( code.equals("200"))
						{
							result = outJSON.getJSONArray("data").getJSONObject(0);
						}else{
							// On any code other than "200" the whole reply envelope is returned,
							// so a non-null result does not mean success and callers must tell it
							// apart from a data object themselves.
							result = outJSON;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}			
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}		
		return result;
	}
	
	
}
