/*
 * Sends HTTP GET and POST requests with a JSON content type and caller-supplied headers, then
 * parses the reply into a JSONObject. A subclass first calls setUrl on the same thread, then
 * writeGET or writePOST. The write method takes the permit, stores the body only on HTTP 200, and
 * calls read() while still holding the permit. read() parses the body and clears it. Any status
 * other than 200, or an I/O failure, leaves responseBody null, so the caller gets null.
 */
package com.landevo.android.merchant.tool.api;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.landevo.android.merchant.MainActivity;
import com.landevo.android.merchant.activity.Delivery;
import com.landevo.android.merchant.data.constant.MessageWhat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the API clients. Each instance holds one connection and one pending response body, which
 * the calls made through it take one at a time; the URL is kept per thread.
 */
public class BaseApi {

    /**
     * Because the URL is per thread, writeGET and writePOST see only the value set by setUrl on
     * their own thread, and url.get() is null on a thread that has never set one.
     */
    private final ThreadLocal<URL> url = new ThreadLocal<URL>();
    private HttpURLConnection connection;
    /**
     * On a malformed URL the stack trace is printed and this thread keeps whatever URL it had
     * before, so the next write goes to that earlier address.
     */
    protected void setUrl(String surl){
        try {
            url.set(new URL(surl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the body of the last HTTP 200 reply until read() parses it and sets it back to null.
     */
    private String responseBody = null;
    /**
     * One permit, so only one request at a time runs on this instance. A write method sets
     * responseBody and read() clears it before the permit is released.
     */
    private final Semaphore semaphore = new Semaphore(1);

    /**
     * name and value are parallel lists: the header name at index i gets the value at index i, so
     * value must be at least as long as name. Returns null when interrupted while waiting for the
     * permit, when the status is not 200, or when the request throws an IOException.
     */
    public JSONObject writeGET(final LinkedList<String> name, final LinkedList<String> value) {

        try {
            semaphore.acquire();
            connection = (HttpURLConnection) url.get().openConnection();
            connection.setRequestMethod("GET");
            // 600000 ms is a ten-minute connect timeout.
            connection.setConnectTimeout(600000);
            // The caller's headers are applied after this line, and setRequestProperty replaces an
            // existing key, so a "Content-Type" entry in name overrides this value.
            connection.setRequestProperty("Content-Type", "application/json");
            for (int i=0;i<name.size();i++){
                connection.setRequestProperty(name.get(i), value.get(i));
            }
            connection.connect();
            Log.i("API_HTTP_GET", "" + connection.getResponseCode());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                responseBody = IOUtils.toString(connection.getInputStream());
            connection.disconnect();
        }catch (IOException e) {
            e.printStackTrace();
            if (connection != null) connection.disconnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        // read() runs before the permit is released, so another request on this instance cannot
        // overwrite responseBody between the write and the parse; finally still releases the
        // permit if read() throws.
        try {
            return this.read();
        } finally {
            semaphore.release();
        }
    }

    public JSONObject writePOST(final JSONObject data,final LinkedList<String> name, final LinkedList<String> value) {

        try {
            semaphore.acquire();
            connection = (HttpURLConnection) url.get().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(600000);
            connection.setReadTimeout(600000);
            connection.setRequestProperty("Content-Type", "application/json");
            for (int i=0;i<name.size();i++){
                connection.setRequestProperty(name.get(i), value.get(i));
            }
            // Content-Length is the byte count of the same default-charset encoding that is
            // written on the next line, so the header matches the body sent.
            connection.setRequestProperty("Content-Length", "" + data.toString().getBytes().length);
            connection.getOutputStream().write(data.toString().getBytes());
            Log.i("API_HTTP_POST", "" + connection.getResponseCode());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                responseBody = IOUtils.toString(connection.getInputStream());
            connection.getResponseMessage();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            if (connection != null) connection.disconnect();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }

        try {
            return this.read();
        } finally {
            semaphore.release();
        }
    }

    /**
     * If the body's "code" is not the string "200", the object is still returned, and SHOW_API_MSG
     * carrying its "msg" is also sent. It goes to Delivery's handler, or to MainActivity's when
     * Delivery has no instance.
     */
    protected JSONObject read() {
        // outjson stays null if the body is absent or fails to parse. If parsing succeeds but
        // "code" or "msg" is missing, the JSONException comes after the assignment, so the parsed
        // object is still returned.
        JSONObject outjson = null;
        try {
            if (responseBody != null) {
                outjson = new JSONObject(responseBody);
                if(!outjson.getString("code").equals("200")){
                    Message message = new Message();
                    message.what = MessageWhat.SHOW_API_MSG;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("msg", outjson.getString("msg"));
                    message.setData(bundle);
                    if (Delivery.getInstance() != null){
                        Delivery.getInstance().fragmentActivityHandler.sendMessage(message);
                    } else {
                        MainActivity.getInstance().nHandler.sendMessage(message);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clearing the body here means a later request that fails does not hand back this stale
        // reply.
        responseBody = null;
        return outjson;
    }

}
