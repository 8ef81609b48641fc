package com.dorvolin.lib.http;

/**
 * 连接.
 */
public final class EUrls {

    /** 聊天 */
    public static final String CHAT = "/Chat/saveChat";

    /** 充值 */
    public static final String PAY_RECHARGE = "/Pay/recharge";

    /** 第三方登录 */
    public static final String LOGIN_THIRD = "/Login/thirdPartyLogin";

    /** 登录 */
    public static final String LOGIN_LOGIN = "/Login/Login";

    /** 支付宝支付 */
    public static final String PAY_ALIPAY = "/Pay/alipay";

    /** 微信支付 */
    public static final String PAY_WECHAT = "/Pay/wechatpay";

    /** 上传 */
    public static final String UPLOAD = "/Public/base64Upload";

    /** Host地址 */
    public static String HOST = "http://shop-server.example";

}
