/*
 * Plain public fields; errcode is held as a String, not a number.
 */
package com.pridenor.minimalist.scanning.loginAndVip.wechatpay;

/**
 * WeChat's user info; errcode is set when the request failed.
 */
public class WechatUserInfo {
    public String openid;
    public String nickname;
    public String errcode;
}
