/*
 * Handles account entry against the user service: login, SMS login, password setting, registration
 * and a mobile-number check. Each call identifies the device with an X-Device-Id value instead of
 * an access token, and login is the call whose result carries an access token and user id. Results
 * are plain values, with null, negative numbers or literal code strings marking the outcomes
 * callers must test for.
 */
package com.landevo.android.merchant.tool.api.user;

import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.Tools;
import com.landevo.android.merchant.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController extends BaseApi{
	private String _url;
	
	
	public LoginController(String Url)
	{
		this._url = Url;
	}
	
	
	/**
	 * POST /login	用户登录
	 * 参数：登录Id, 登录类型, 登陆密钥（密码/验证码）
	 */
	public String[]  login(String loginId, String loginSecret, String loginType, String deviceId, String roleType){
		setUrl(_url+"/login");
		String [] result = null;
		JSONObject paramJSON = new JSONObject();
		try {
			paramJSON.put("loginId", loginId);
			paramJSON.put("loginSecret", loginSecret);
			paramJSON.put("loginType",loginType);
			paramJSON.put("roleType",roleType);
			// registrationId is sent only when the stored value is non-null and non-empty, so the
			// body omits the key rather than carrying an empty value.
			if((MainApplication.JpushRegistrationId != null)&&!MainApplication.JpushRegistrationId.equals(""))
				paramJSON.put("registrationId", MainApplication.JpushRegistrationId);
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> value = new LinkedList<String>();
			names.add("X-Device-Id");
			value.add(deviceId);
			JSONObject outJSON = writePOST(paramJSON, names, value);
			if(outJSON != null)
			{
					try {
						String code = outJSON.getString("code");
						String sate = outJSON.getString("msg");
						if(code.equals("200"))
						{
							// Slot 0 is the access token and slot 1 the user id; a missing field
							// leaves this array with null slots, while any non-"200" code returns
							// null.
							result = new String[2];
							result[0] = outJSON.getJSONArray("data").getJSONObject(0).getString("accessToken");
							result[1] = outJSON.getJSONArray("data").getJSONObject(0).getString("userId");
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
	 * GET /login/sms	短信验证登陆
	 */
	public int loginWithMobileSms(String mobile, String roleType, String deviceId){
		// Both query values are URL-encoded, so a mobile with "+" keeps its plus sign instead of
		// being read as a space.
		setUrl(_url+"/login/sms?mobile="+Tools.toURLEncoded(mobile)+"&roleType="+Tools.toURLEncoded(roleType));
		// -1: 出错进行设置；-2登陆失败；>=0表示登陆成功
		int count = -1;
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> value = new LinkedList<String>();
		names.add("X-Device-Id");
		value.add(deviceId);
		JSONObject outJSON = writeGET(names, value);
		if(outJSON != null)
		{
				try {
					String code = outJSON.getString("code");
					String sate = outJSON.getString("msg");
					if( code.equals("200"))
					{
						// A missing data array or count field throws, is caught and leaves -1.
						count = outJSON.getJSONArray("data").getJSONObject(0).getInt("count");
					}
					else if(code.equals("8005")){
						// "8005" is the only code mapped to -2; any other non-"200" code leaves
						// -1.
						count = -2;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}			
		return count;
	}
	
	/**
	 * 设置密码
	 */
	public String setPassword(String userName,String PWD, String userId, String deviceId){
		// Returns the first data string when the code is "200". It returns null on no reply, another
		// code or a missing field.
		setUrl(_url+"/password");
		String newUserId = null;
		JSONObject paramJSON = new JSONObject();
		try {
			paramJSON.put("password", PWD);
			paramJSON.put("userid", userId);
			paramJSON.put("username",userName);
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> value = new LinkedList<String>();
			names.add("X-Device-Id");
			value.add(deviceId);
			JSONObject outJSON = writePOST(paramJSON, names,value);
			if(outJSON != null)
			{
					try {
						String code = outJSON.getString("code");
						String sate = outJSON.getString("msg");
						if(code.equals("200"))
							newUserId = outJSON.getJSONArray("data").getString(0);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
		return newUserId;
	}
	
	/**
	 * POST	/register	用户注册用户
	 * 返回： 用户ID
	 */
	public String register(String mobile, boolean readContract, String sms, String roleType, String deviceId){
		setUrl(_url+"/register");
		String userId = null;
		JSONObject paramJSON = new JSONObject();
		try {
			paramJSON.put("mobile", mobile);
			paramJSON.put("readContract", readContract);
			paramJSON.put("roleType", roleType);
			paramJSON.put("sms", sms);
			
			LinkedList<String> names = new LinkedList<String>();
			LinkedList<String> value = new LinkedList<String>();
			names.add("X-Device-Id");
			value.add(deviceId);
			JSONObject  outJSON = writePOST(paramJSON, names, value);
			if(outJSON != null)
			{
					try {
						String code = outJSON.getString("code");
						String sate = outJSON.getString("msg");
						if( code.equals("200"))
						{
							userId = outJSON.getJSONArray("data").getString(0);
						}else if(code.equals("8009"))
						{
							// Codes "8009" and "8019" are returned as the string itself, so
							// callers must compare the result with these two literals before
							// treating it as a user id; other codes return null.
							userId = "8009";
						}
						else if(code.equals("8019"))
						{
							userId = "8019";
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}			

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return userId;
	}
	
	
	public boolean checkMobile(String mobile){
		setUrl(_url+"/check/mobile/"+mobile);
		LinkedList<String> names = new LinkedList<String>();
		LinkedList<String> value = new LinkedList<String>();
		names.add("X-Device-Id");
		// Unlike the other calls here, the device id is read from MainApplication instead of being
		// passed in.
		value.add(MainApplication.deviceId);
		JSONObject outJSON = writeGET(names, value);
		if(outJSON != null)
		{
			try {
				String code = outJSON.getString("code");
				String sate = outJSON.getString("msg");
				if( code.equals("200"))
				{
					// The answer is the boolean at data index 0; a value there that is not a
					// boolean throws and falls through to true.
					return outJSON.getJSONArray("data").getBoolean(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}			
		
		// Every outcome other than a "200" reply with a readable boolean returns true, including
		// no reply and parse failures, so true alone does not mean the server confirmed it.
		return true;
	}
	
}
