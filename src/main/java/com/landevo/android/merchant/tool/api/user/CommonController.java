/*
 * Makes three calls that identify the caller only by a device id, with no access token: a captcha
 * fetch, a public-key fetch and an SMS-code request. getCaptcha and getPublicKey return whatever
 * data the reply holds without checking its code, while getSmsCode reports success only for code
 * "200".
 */
package com.landevo.android.merchant.tool.api.user;

import android.util.Log;

import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonController extends BaseApi {

	private String commonUrl;
	
	
	
	public CommonController(String commonUrl){
		this.commonUrl = commonUrl;
	}
	/* GET	/captcha	获取图片验证码
	 * 请求参数：无
	 * 返回值：验证码SID,验证码图片
	 */
	public String[] getCaptcha(String deviceId){
		// Returns {enCode, image} from the first data element whenever a reply holds them, without
		// checking the code. It returns null when there is no reply or a field is missing.
		setUrl(commonUrl+"/captcha");
		String[] result = null;
		try {
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> value = new LinkedList<String>();
			names.add("X-Device-Id");
			value.add(deviceId);
			JSONObject outJSON = writeGET(names,value);
			if(outJSON !=null){
				result = new String[2];
				String code=outJSON.getString("code");
				result[0] = outJSON.getJSONArray("data").getJSONObject(0).getString("enCode");
				result[1] =outJSON.getJSONArray("data").getJSONObject(0).getString("image");
				String state = outJSON.getString("msg");
			}else{
				Log.i("YUDING","connect failed");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Needed because result was allocated before the fields were read; without it a parse
			// failure would return a half-filled array.
			result = null;
		}	
		return result;
	}
	
	public String getPublicKey(String deviceId){
		setUrl(commonUrl+"/publicKey");
		String result = null;
		try {
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> value = new LinkedList<String>();
			names.add("X-Device-Id");
			value.add(deviceId);
			JSONObject outJSON = writeGET(names,value);
			if(outJSON !=null){
				String code=outJSON.getString("code");
				// The key is read as the first data element whatever the code is; a missing or
				// empty data array ends in the catch and leaves null.
				result = outJSON.getJSONArray("data").getString(0);
				String state = outJSON.getString("msg");
			}else{
				Log.i("YUDING","connect failed");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return result;
	}
	
	
	public boolean getSmsCode(String mobile,String captcha, String deviceId){
		// Mobile and captcha are encoded because they are arbitrary text placed in a query string,
		// where a raw "&" or "+" would split or alter the parameters.
		setUrl(commonUrl+"/smsCode?mobile="+Tools.toURLEncoded(mobile)+"&captcha="+Tools.toURLEncoded(captcha));
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> value = new LinkedList<String>();
		names.add("X-Device-Id");
		value.add(deviceId);
		JSONObject outJSON = writeGET(names,value);
		if(outJSON != null)
		{
			try {
				String code = outJSON.getString("code");
				String sate = outJSON.getString("msg");
				if(code.equals("200")){
					
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}			
		// Reached for no reply, a non-"200" code or a missing code or msg, so false does not say
		// which of these happened.
		return false;
	}

}
