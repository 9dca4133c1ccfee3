// Stand-in for RxHttp's RxHttpNoBodyParam: GET with the params as UTF-8 encoded query parameters.
package rxhttp.wrapper.param;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;

public final class RxHttpNoBodyParam extends BaseRxHttpParam<RxHttpNoBodyParam> {
    RxHttpNoBodyParam(String url) {
        super("GET", url);
    }

    @Override
    Request buildRequest(String fullUrl, List<String[]> params) {
        HttpUrl.Builder url = HttpUrl.get(fullUrl).newBuilder();
        for (String[] p : params) url.addQueryParameter(p[0], p[1]);
        return new Request.Builder().url(url.build()).get().build();
    }
}
