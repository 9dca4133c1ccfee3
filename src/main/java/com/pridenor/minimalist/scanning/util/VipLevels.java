/*
 * Maps a plan's name to the VIP type code the backend takes.
 */
package com.pridenor.minimalist.scanning.util;

import com.pridenor.minimalist.scanning.loginAndVip.model.VipGoodsModel;

public class VipLevels {
    /**
     * The plan's name to the type the backend takes: "1" month, "2" year, "3" forever, "0" other.
     */
    public static String getVipType(String productName) {
        // Comparing from the constant's side lets a null name fall through to "0" instead of
        // throwing.
        if (VipGoodsModel.MONTH_VIP.equals(productName)) {
            return "1";
        } else if (VipGoodsModel.YEAR_VIP.equals(productName)) {
            return "2";
        } else if (VipGoodsModel.FOREVER_VIP.equals(productName)) {
            return "3";
        }
        return "0";
    }
}
