/*
 * Groups two methods for reading and writing a user's state by user id.
 */
package com.landevo.android.merchant.tool.api.user;

import com.landevo.android.merchant.tool.api.BaseApi;

public class StateController extends BaseApi {     // 状态api
	
	public void getState(String userID){
		
	}
	
	public void setState(String userID){
		
	}
}
