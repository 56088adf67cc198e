/*
 * Turns org.json order objects into OrderData and AutoOrderData instances. genOrderData is strict:
 * each key it reads without a has check must be present with a usable type, and any JSONException
 * discards the whole order so the caller gets null. genAutoOrderData is lenient: it reads each key
 * only if present, takes every value as a string, and returns its object even after an exception.
 * Both methods build a fresh object per call and share no state.
 */
package com.landevo.android.merchant.data;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenData {
    /**
     * Returns null rather than a half-filled order when any required key is missing or of the
     * wrong type, so callers must check for null. For example, JSON lacking "baseFee" throws at
     * getDouble, the catch sets orderData to null, and that null is returned.
     */
    public static OrderData genOrderData(JSONObject orderObj){
        OrderData orderData = null;
        try {
            orderData = new OrderData();
            orderData.id = orderObj.getString("id");
            orderData.merchantUserId = orderObj.getString("merchantUserId");
            orderData.merchantName = orderObj.getString("merchantName");
            orderData.merchantLongitude = orderObj.getString("merchantLongitude");
            orderData.merchantLatitude = orderObj.getString("merchantLatitude");
            orderData.merchantAddress = orderObj.getString("merchantAddress");
            orderData.bizRegionCode = orderObj.getString("bizRegionCode");
            orderData.bizRegionName = orderObj.getString("bizRegionName");
            orderData.destinationId = orderObj.getString("destinationId");
            orderData.destinationName = orderObj.getString("destinationName");
            orderData.quantity = orderObj.getString("quantity");
            orderData.clientContact = orderObj.getString("clientContact");
            orderData.clientPhone = orderObj.getString("clientPhone");
            orderData.contactedTime = orderObj.getString("contactedTime");
            // Fees are parsed as doubles. getDouble also accepts numeric strings such as "5.5" and
            // throws on anything it cannot convert.
            orderData.totalFee = orderObj.getDouble("totalFee");
            orderData.deliveryFee = orderObj.getDouble("deliveryFee");
            orderData.baseFee = orderObj.getDouble("baseFee");
            orderData.thankFee = orderObj.getDouble("thankFee");
            // deliverToRoom must be a boolean or the text true/false; otherwise the whole order is
            // dropped.
            orderData.deliverToRoom = orderObj.getBoolean("deliverToRoom");
            // Optional keys: when absent, these fields keep their constructor defaults, which are
            // null for strings and -1 for expiredAt.
            if(orderObj.has("originalOrderDateTime")) {
                orderData.originalOrderDateTime = orderObj.getString("originalOrderDateTime");
            }
            if(orderObj.has("expiredAt")) {
                orderData.expiredAt = orderObj.getLong("expiredAt");
            }
            if(orderObj.has("riderMobile")) {
                orderData.riderMobile = orderObj.getString("riderMobile");
            }
            if(orderObj.has("riderRealName")) {
                orderData.riderRealName = orderObj.getString("riderRealName");
            }
            if(orderObj.has("riderUserId")) {
                orderData.riderUserId = orderObj.getString("riderUserId");
            }
            if(orderObj.has("stepType")) {
                orderData.stepType = orderObj.getString("stepType");
            }
            // A JSON null reads back through getString as the text "null". This check therefore
            // leaves cxclToConfirm at its false default, instead of letting getBoolean throw and
            // discard the order.
            if(orderObj.has("cxclToConfirm") && !orderObj.getString("cxclToConfirm").equals("null")) {
                orderData.cxclToConfirm = orderObj.getBoolean("cxclToConfirm");
            }
            orderData.orderState = orderObj.getString("orderState");
            // The same null guard applies to orderImages. Each array element is appended as a
            // string to the list created in the OrderData constructor.
            if(orderObj.has("orderImages") && !orderObj.getString("orderImages").equals("null")){
                JSONArray orderImages = orderObj.getJSONArray("orderImages");
                for(int i = 0; i < orderImages.length(); i ++){
                    orderData.orderImages.add(orderImages.getString(i));
                }
            }
            orderData.publishTime = orderObj.getString("publishTime");
            orderData.endTime = orderObj.getString("endTime");
            // Replaces the empty list from the constructor. sourceIdList is required, so a missing
            // key or a non-object element drops the order. An array of two objects yields two
            // OrderSourceData entries, in array order.
            orderData.sourceIdList = new LinkedList<OrderSourceData>();
            JSONArray tmpSourceIdList = orderObj.getJSONArray("sourceIdList");
            for(int j = 0; j < tmpSourceIdList.length(); j ++) {
                JSONObject source= tmpSourceIdList.getJSONObject(j);
                OrderSourceData orderSourceData = new OrderSourceData();
                orderSourceData.orderId = source.getString("orderId");
                orderSourceData.orderSourceType = source.getString("orderSourceType");
                orderSourceData.sourceId = source.getString("sourceId");
                orderData.sourceIdList.add(orderSourceData);
            }
        } catch (JSONException e) {
            // The exception is printed and swallowed; the null return is the only sign of failure
            // the caller sees.
            e.printStackTrace();
            orderData = null;
        }
        return orderData;
    }

    /**
     * Keys are read only when has reports them, and values pass through getString, which turns
     * numbers and booleans into text: totalFee 12.5 becomes "12.5" and deliverToRoom true becomes
     * "true". No "null"-text check is made here, so a JSON null is stored as that text.
     */
    public static AutoOrderData genAutoOrderData(JSONObject autoOrderObj){
        AutoOrderData autoOrderData = null;
        try {
            autoOrderData = new AutoOrderData();
            if(autoOrderObj.has("id")) {
                autoOrderData.id = autoOrderObj.getString("id");
            }
            if(autoOrderObj.has("merchantUserId")) {
                autoOrderData.merchantUserId = autoOrderObj.getString("merchantUserId");
            }
            if(autoOrderObj.has("merchantName")) {
                autoOrderData.merchantName = autoOrderObj.getString("merchantName");
            }
            if(autoOrderObj.has("merchantLatitude")) {
                autoOrderData.merchantLatitude = autoOrderObj.getString("merchantLatitude");
            }
            if(autoOrderObj.has("merchantLongitude")) {
                autoOrderData.merchantLongitude = autoOrderObj.getString("merchantLongitude");
            }if(autoOrderObj.has("bizRegionCode")) {
                autoOrderData.bizRegionCode = autoOrderObj.getString("bizRegionCode");
            }
            if(autoOrderObj.has("bizRegionName")) {
                autoOrderData.bizRegionName = autoOrderObj.getString("bizRegionName");
            }
            if(autoOrderObj.has("destinationId")) {
                autoOrderData.destinationId = autoOrderObj.getString("destinationId");
            }
            if(autoOrderObj.has("destinationName")) {
                autoOrderData.destinationName = autoOrderObj.getString("destinationName");
            }
            if(autoOrderObj.has("quantity")) {
                autoOrderData.quantity = autoOrderObj.getString("quantity");
            }
            if(autoOrderObj.has("clientContact")) {
                autoOrderData.clientContact = autoOrderObj.getString("clientContact");
            }
            if(autoOrderObj.has("clientPhone")) {
                autoOrderData.clientPhone = autoOrderObj.getString("clientPhone");
            }
            if(autoOrderObj.has("contactedTime")) {
                autoOrderData.contactedTime = autoOrderObj.getString("contactedTime");
            }
            if(autoOrderObj.has("totalFee")) {
                autoOrderData.totalFee = autoOrderObj.getString("totalFee");
            }
            if(autoOrderObj.has("deliveryFee")) {
                autoOrderData.deliveryFee = autoOrderObj.getString("deliveryFee");
            }
            if(autoOrderObj.has("baseFee")) {
                autoOrderData.baseFee = autoOrderObj.getString("baseFee");
            }
            if(autoOrderObj.has("thankFee")) {
                autoOrderData.thankFee = autoOrderObj.getString("thankFee");
            }
            if(autoOrderObj.has("orderState")) {
                autoOrderData.orderState = autoOrderObj.getString("orderState");
            }
            if(autoOrderObj.has("originalOrderDateTime")) {
                autoOrderData.originalOrderDateTime = autoOrderObj.getString("originalOrderDateTime");
            }
            if(autoOrderObj.has("originalDestName")) {
                autoOrderData.originalDestName = autoOrderObj.getString("originalDestName");
            }
            // sourceIdList stays null when the key is absent. When present it must be an array of
            // objects, each mapped to a SourceId whose missing keys stay null.
            if(autoOrderObj.has("sourceIdList")) {
                autoOrderData.sourceIdList = new LinkedList<>();
                JSONArray sourceIdListObj = autoOrderObj.getJSONArray("sourceIdList");
                for(int i = 0; i < sourceIdListObj.length(); i ++) {
                    JSONObject sourceId = sourceIdListObj.getJSONObject(i);
                    SourceId oneSourceId = new SourceId();
                    if(sourceId.has("orderId")) {
                        oneSourceId.orderId = sourceId.getString("orderId");
                    }
                    if(sourceId.has("sourceId")) {
                        oneSourceId.sourceId = sourceId.getString("sourceId");
                    }
                    if(sourceId.has("orderSourceType")) {
                        oneSourceId.orderSourceType = sourceId.getString("orderSourceType");
                    }
                    if(sourceId.has("allowDuplicate")) {
                        oneSourceId.allowDuplicate = sourceId.getString("allowDuplicate");
                    }
                    autoOrderData.sourceIdList.add(oneSourceId);
                }
            }
            // orderImages is kept as one string, so an array value is stored as its JSON text
            // rather than as a list like in OrderData.
            if(autoOrderObj.has("orderImages")) {
                autoOrderData.orderImages = autoOrderObj.getString("orderImages");
            }
            if(autoOrderObj.has("publishTime")) {
                autoOrderData.publishTime = autoOrderObj.getString("publishTime");
            }
            if(autoOrderObj.has("expiredAt")) {
                autoOrderData.expiredAt = autoOrderObj.getString("expiredAt");
            }
            if(autoOrderObj.has("endTime")) {
                autoOrderData.endTime = autoOrderObj.getString("endTime");
            }
            if(autoOrderObj.has("deliverToRoom")) {
                autoOrderData.deliverToRoom = autoOrderObj.getString("deliverToRoom");
            }
            if(autoOrderObj.has("priceId")) {
                autoOrderData.priceId = autoOrderObj.getString("priceId");
            }
            if(autoOrderObj.has("riderUserId")) {
                autoOrderData.riderUserId = autoOrderObj.getString("riderUserId");
            }
            if(autoOrderObj.has("riderRealName")) {
                autoOrderData.riderRealName = autoOrderObj.getString("riderRealName");
            }
            if(autoOrderObj.has("riderMobile")) {
                autoOrderData.riderMobile = autoOrderObj.getString("riderMobile");
            }
            if(autoOrderObj.has("alreadyTaken")) {
                autoOrderData.alreadyTaken = autoOrderObj.getString("alreadyTaken");
            }
            if(autoOrderObj.has("autoOrderId")) {
                autoOrderData.autoOrderId = autoOrderObj.getString("autoOrderId");
            }
            if(autoOrderObj.has("merchantAddress")) {
                autoOrderData.merchantAddress = autoOrderObj.getString("merchantAddress");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return autoOrderData;
    }
}
