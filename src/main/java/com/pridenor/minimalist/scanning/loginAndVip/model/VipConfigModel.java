/*
 * Read-only holder of the plan-list response. getObj returns whatever was parsed, and that is null
 * when the body had no obj.
 */
package com.pridenor.minimalist.scanning.loginAndVip.model;

import java.util.List;

/**
 * The backend's answer with the VIP plans as obj.
 */
public class VipConfigModel {
    private int code;
    private String msg;
    private List<VipGoodsModel> obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<VipGoodsModel> getObj() {
        return obj;
    }
}
