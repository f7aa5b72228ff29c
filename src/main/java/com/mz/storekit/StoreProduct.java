/*
 * Parses one product-details JSON string from the store into public fields, and any missing key
 * makes the constructor throw JSONException. price holds price_amount_micros without dividing by
 * one million, so 1.99 arrives as 1990000.
 */
package com.mz.storekit;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreProduct {
	
	public String productId;
    public String title;
    public String formatedPrice;
    public String currency;
    public float price;
    
    public StoreProduct(String jsonString) throws JSONException {
    	JSONObject json = new JSONObject(jsonString);
    	
    	productId = json.getString("productId");
    	title = json.getString("title");
    	formatedPrice = json.getString("price");
    	currency = json.getString("price_currency_code");
    	price = json.getLong("price_amount_micros");
    }
    
}
