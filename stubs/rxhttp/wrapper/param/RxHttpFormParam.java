// Stand-in for RxHttp's RxHttpFormParam: POST with an application/x-www-form-urlencoded UTF-8 body.
package rxhttp.wrapper.param;

import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

public final class RxHttpFormParam extends BaseRxHttpParam<RxHttpFormParam> {
    /**
     * Always POST here, unlike RxHttp, whose putForm and patchForm also return an RxHttpFormParam.
     */
    RxHttpFormParam(String url) {
        super("POST", url);
    }

    @Override
    Request buildRequest(String fullUrl, List<String[]> params) {
        FormBody.Builder form = new FormBody.Builder(StandardCharsets.UTF_8);
        for (String[] p : params) form.add(p[0], p[1]);
        return new Request.Builder().url(fullUrl).post(form.build()).build();
    }
}
