/*
 * Declares a BaseApi subclass that adds no members of its own.
 */
package com.landevo.android.merchant.tool.api;

public class SendUserPWD extends BaseApi{

}
