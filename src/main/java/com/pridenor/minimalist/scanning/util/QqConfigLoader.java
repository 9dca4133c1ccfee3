/*
 * Posts the package name as key to api/queryConfigByKey. When the answer has code 200 and a "qq"
 * entry, that entry is stored in the static customerQq. Any other answer leaves the value
 * unchanged, and errors are only printed, so readers see the initial value until a matching answer
 * arrives.
 */
package com.pridenor.minimalist.scanning.util;

import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.loginAndVip.model.AdConfigModel;

import java.util.Map;

import rxhttp.wrapper.param.RxHttp;

/**
 * The customer-service QQ, read from the app's config on the backend ("qq" in its entry).
 */
public class QqConfigLoader {
    public static String customerQq = "";

    public static void fetchCustomerQq() {
        RxHttp.postForm("api/queryConfigByKey")
                .add("key", App.getContext().getPackageName())
                .asClass(AdConfigModel.class)
                .subscribe(model -> {
                    Map<String, String> obj = model.getObj();
                    if (model.getCode() == 200 && obj != null && obj.get("qq") != null) {
                        customerQq = obj.get("qq");
                    }
                }, Throwable::printStackTrace);
    }
}
