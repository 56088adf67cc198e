/*
 * Reads and updates a merchant's profile on the info service and sets the auto-order flag.
 * setMerchantInfo and changeStatueOfAutoOrder take the merchant id and access token from
 * MainApplication, while getMerchantInfo uses the values the caller passes in. Each call returns
 * null or false unless the reply's code is "200", with setMerchantInfo also passing back the
 * server's msg on other codes.
 */
package com.landevo.android.merchant.tool.api.user;

import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoController extends BaseApi {
	private String infoUrl;
	
	public InfoController(String infoUrl)
	{
		this.infoUrl = infoUrl;
	}

	/**
	 * infoUrl stays null here, and string concatenation would put the text "null" at the start of
	 * every URL, so calls need the other constructor.
	 */
	public InfoController(){
		
	}
	/**
	 * 1. POST   	/merchant/info/{userId}      完善商家信息
	 */
	public String[] setMerchantInfo(String address, String contact,
			String contactNo, String shopName, String hygLicensePic, String licensePic,
			String livePic, String logo,String longtitude, String latitude, String cityCode, String provinceCode, String idCode){
		setUrl(infoUrl+"/merchant/info/"+MainApplication.merchantId);
		String [] result = null;
		JSONObject paramJSON = new JSONObject();
		try {
			paramJSON.put("address", address);
			paramJSON.put("contact", contact);
			paramJSON.put("contactNo",contactNo);
			paramJSON.put("shopName",shopName);
			paramJSON.put("hygLicensePic",hygLicensePic);
			paramJSON.put("licensePic",licensePic);
			paramJSON.put("livePic", livePic);
			paramJSON.put("logo", logo);
			// roleType is always "MERCHANT"; the method has no role parameter.
			paramJSON.put("roleType", "MERCHANT");
			paramJSON.put("idCode", idCode);
			// The location values are added only when non-null, and the parameter longtitude is
			// sent under the key "longitude".
			if(longtitude != null){
				paramJSON.put("longitude", longtitude);
			}
			if(latitude != null){
			paramJSON.put("latitude", latitude);
			}
			if(cityCode != null){
				paramJSON.put("cityCode", cityCode);
			}
			if(provinceCode != null){
				paramJSON.put("provinceCode", provinceCode);
			}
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
							// Slot 0 holds the first data element's status and slot 1 its message;
							// if either field is missing the catch leaves this two-element array
							// with null slots instead of returning null.
							result = new String[2];
							result[0] = outJSON.getJSONArray("data").getJSONObject(0).getString("status");
							result[1] = outJSON.getJSONArray("data").getJSONObject(0).getString("message");
						}
						else
						{
							// Here slot 0 is null and slot 1 carries the reply's msg; a null array
							// instead means no reply or an unreadable code or msg.
							result = new String[2];
							result[0] = null;
							result[1] = sate;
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
	
	/**
	 * GET	/merchant/info/{userId}	获取商家信息
	 */
	public JSONObject getMerchantInfo(String merchantId, String accessToken){
		setUrl(infoUrl+"/merchant/info/"+merchantId);
		JSONObject result = null;
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> value = new LinkedList<String>();
		names.add("access-token");
		value.add(accessToken);
		JSONObject outJSON = writeGET(names, value);
		if(outJSON != null)
		{
				try {
					String code = outJSON.getString("code");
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
	
	/**
	 * POST    自动接单
	 */
	public boolean changeStatueOfAutoOrder(boolean status){
		// The boolean becomes the text "true" or "false" as the last path segment, and the POST
		// body stays empty.
		setUrl(infoUrl+"/merchant/auto/order/"+status);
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
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}			
		return false;
	}
	
	
}
