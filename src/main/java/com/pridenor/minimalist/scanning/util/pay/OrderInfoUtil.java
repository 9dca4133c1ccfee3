/*
 * buildOrderMap gathers the order parameters, and buildOrderParam turns them into the URL-encoded
 * query. getSign signs the same pairs, unencoded, with the merchant's PKCS#8 RSA key. Both strings
 * come from join, which sorts the keys alphabetically, so the signed text and the sent text list
 * the pairs in the same order.
 */
package com.pridenor.minimalist.scanning.util.pay;

import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Alipay app-payment order: its parameters, their query string and their RSA signature.
 */
public class OrderInfoUtil {

    public static Map<String, String> buildOrderMap(String appId, boolean rsa2, String body, String totalAmount,
                                                    String subject, String outTradeNo) {
        // LinkedHashMap keeps insertion order, but join sorts the keys anyway, so the order of the
        // puts here has no effect.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("app_id", appId);
        // biz_content is one JSON text held as a single value, and it is URL-encoded as a whole
        // when the query is built.
        map.put("biz_content", "{\"timeout_express\":\"30m\",\"product_code\":\"QUICK_MSECURITY_PAY\",\"total_amount\":\""
                + totalAmount + "\",\"subject\":\"" + subject + "\",\"body\":\"" + body + "\",\"out_trade_no\":\"" + outTradeNo + "\"}");
        map.put("charset", "utf-8");
        map.put("method", "alipay.trade.app.pay");
        map.put("sign_type", rsa2 ? "RSA2" : "RSA");
        map.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        map.put("version", "1.0");
        return map;
    }

    /**
     * key=value pairs in key order, values URL-encoded, joined by '&'.
     */
    public static String buildOrderParam(Map<String, String> map) {
        return join(map, true);
    }

    /**
     * "sign=" and the URL-encoded Base64 signature of the sorted, unencoded pairs; with a key
     * that can't be read the signature is empty.
     */
    public static String getSign(Map<String, String> map, String privateKey, boolean rsa2) {
        String sign = "";
        try {
            // The key text must be Base64 of a PKCS#8 RSA private key. Anything else throws and
            // ends in the empty signature below.
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            // rsa2 must match the value buildOrderMap got, so the algorithm agrees with sign_type:
            // SHA256 for RSA2 and SHA1 for RSA.
            Signature signature = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
            signature.initSign(key);
            // The signature covers the unencoded pairs, while buildOrderParam sends them encoded.
            signature.update(join(map, false).getBytes("UTF-8"));
            // The Base64 signature is URL-encoded too, because it can contain '+', '/' and '='.
            sign = URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            Log.w("OrderInfoUtil", "order not signed: " + e);
        }
        return "sign=" + sign;
    }

    private static String join(Map<String, String> map, boolean encode) {
        List<String> keys = new ArrayList<>(map.keySet());
        // Sorting makes the output independent of map order: with the keys version, app_id and
        // charset it gives app_id=..&charset=..&version=..
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // '&' goes only between pairs, so an empty map gives an empty string.
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = map.get(key);
            try {
                sb.append(key).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
