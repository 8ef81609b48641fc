/*
 * Volley request that sends its parameters in the URL query for GET and as form fields otherwise.
 * It decodes the response body as text into an EResponse. The constructor rewrites the URL before
 * the superclass stores it, getParams feeds the form body, and deliverResponse hands the parsed
 * result to the listener.
 */
package com.dorvolin.lib.http;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * 接口请求：POST 参数放在表单中，GET 参数拼接在地址后
 */
public class ERequest extends Request<EResponse> {

    private final Map<String, String> params;
    private final Response.Listener<EResponse> listener;

    public ERequest(int method, String url, Map<String, String> params,
                    Response.Listener<EResponse> listener, Response.ErrorListener errorListener) {
        super(method, method == Method.GET ? query(url, params) : url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    private static String query(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<EResponse> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from the Content-Type header, falling back to UTF-8 when the header
        // names none.
        String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        return Response.success(new EResponse(json), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(EResponse response) {
        listener.onResponse(response);
    }

}
