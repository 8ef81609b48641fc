/*
 * Builds a Goods from a chat message's attribute, a JSON string or a JSONObject. The first two
 * overloads delegate to the JSONObject one and return null when parsing fails.
 */
package com.hyphenate.easeui;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseUserUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Goods {

	public String 	goods_name;
	public String 	goods_price;
	public String 	goods_images;
	public String 	id;

	public static final String KEY = "goodsInfo";

	public static Goods goods(EMMessage message) {
		Goods goods = null;
		try{
			message.ext();
			// Reads the goodsInfo object attribute; any exception, such as a missing attribute,
			// leaves the result null.
			JSONObject json = message.getJSONObjectAttribute(KEY);
			goods = goods(json);
		}catch (Exception ignored){
		}
		return goods;
	}
	
	public static Goods goods(String json) {
        Goods goods;
        try {
            goods = goods(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
            goods = null;
        }
        return goods;
    }

	public static Goods goods(JSONObject json) throws JSONException {
		Goods goods = new Goods();
		goods.id 	= json.optString("id");
		goods.goods_images = EaseUserUtils.url(json.optString("goods_images"));
		goods.goods_name 	= json.optString("goods_name");
		// Prefixes the yuan sign, so a missing price becomes just "￥" because optString falls back
		// to an empty string.
		goods.goods_price 	= "￥"+json.optString("goods_price");
		
		return goods;
	}
	
}
