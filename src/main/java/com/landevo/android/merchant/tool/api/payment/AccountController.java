/*
 * Reads the signed-in merchant's message record from the account service. getMsg builds the URL
 * from the stored base, sends a GET with the token and merchant id held in MainApplication, and
 * unwraps the reply.
 */
package com.landevo.android.merchant.tool.api.payment;

import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountController extends BaseApi {
	String accountUrl;
	public AccountController(String url){
		this.accountUrl = url;
	}

	public void getBankCard(){
		
	}
	
	public void setBankCard(){
		
	}
	
	public JSONObject getMsg(){
		setUrl(accountUrl+"/account/merchant/msg");
		JSONObject result = null;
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
					// getString throws if either key is missing, so a reply without "code" or
					// "msg" ends in the catch and returns null.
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
