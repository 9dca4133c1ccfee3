/*
 * Callbacks a VIP prompt uses to report an existing VIP or an ad request.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

/**
 * 用来监听弹窗开启vip的回调
 */
public interface VipDialogListener {
    void onAlreadyVip();

    void onAdRequested();
}
