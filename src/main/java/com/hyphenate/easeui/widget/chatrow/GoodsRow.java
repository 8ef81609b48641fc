/*
 * Chat row for a goods message. It reads the Goods carried by the message and builds its view in
 * code: a 160 by 160 image, followed by a vertical column with the name and the price. It then
 * loads the image by path through EaseUserUtils.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.Goods;
import com.hyphenate.easeui.utils.EaseUserUtils;

/**
 * 商品消息：图片、名称、价格
 */
public class GoodsRow extends EaseChatRow {

    public GoodsRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onSetUpView() {
        Goods goods = Goods.goods(message);
        ImageView image = new ImageView(context);
        addView(image, new LayoutParams(160, 160));
        LinearLayout info = new LinearLayout(context);
        info.setOrientation(VERTICAL);
        TextView name = new TextView(context);
        name.setText(goods.goods_name);
        info.addView(name);
        TextView price = new TextView(context);
        price.setText(goods.goods_price);
        info.addView(price);
        addView(info);
        // Loaded last and asynchronously; an empty image path loads nothing.
        EaseUserUtils.image(image, goods.goods_images);
    }

}
