/*
 * Plain public fields with no getters; callers read access_token and openid directly.
 */
package com.pridenor.minimalist.scanning.loginAndVip.wechatpay;

/**
 * WeChat's answer to the sign-in code: the access token and the user's openid.
 */
public class WechatLoginModel {
    public String access_token;
    public String openid;
}
