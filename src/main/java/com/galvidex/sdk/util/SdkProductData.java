/*
 * Keeps each pending order's product JSON by order id from payment start until payment finish,
 * then reports the outcome to Unity through UnityCallback. onPayStart has to run before
 * onPayFinish for the stored JSON to be reused; otherwise a minimal JSON holding only the order id
 * is built and sent both as a pay finish and as an exception.
 */
package com.galvidex.sdk.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkProductData {

    private static SdkProductData m_instance = null;
    private Map<String,String> m_mapProduct;

    /**
     * Creates the single instance on first use and runs init so the map exists before any pay
     * method touches it.
     */
    public static SdkProductData getInstance(){
        if(m_instance == null){
            m_instance = new SdkProductData();
            m_instance.init();
        }

        return m_instance;
    }

    /**
     * 初始化字段
     */
    void init(){
        m_mapProduct = new HashMap<>();
    }

    public void onPayStart(String orderId, String strJsonProduct){
        // A repeated start for the same order id keeps the first JSON.
        if(!m_mapProduct.containsKey(orderId)){
            m_mapProduct.put(orderId,strJsonProduct);
        }
    }

    public void onPayFinish(String orderId ,int errorCode,String error){
        try {

            String productJson = "";
            if(m_mapProduct.containsKey(orderId)){
                productJson = m_mapProduct.get(orderId);
                // Removing the entry means a second finish for the same order takes the fallback
                // path below.
                m_mapProduct.remove(orderId);
            }

            JSONObject json = null;
            //不存在对象
            if("".equals(productJson)){
                json = new JSONObject();
                json.put("orderId", orderId);
            }
            else {
                json = new JSONObject(productJson);
            }

            json.put("errorCode",errorCode);
            json.put("error", error);
            UnityCallback.onPayFinish(json.toString());

            if ("".equals(productJson)){
                UnityCallback.onException(json.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns "" for unknown ids and leaves the entry in place.
     */
    public String getJsonProduct(String orderId){
        if(m_mapProduct.containsKey(orderId)){
            return m_mapProduct.get(orderId);
        }
        return "";
    }
}
