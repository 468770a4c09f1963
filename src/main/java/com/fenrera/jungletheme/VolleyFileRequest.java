package com.fenrera.jungletheme;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that returns the raw response body as bytes.
 */
class VolleyFileRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;
    private Map<String,String> mParams;
    /**
     * Replaced on each parsed response and holds the headers of the last one.
     */
    public Map<String, String> responseHeaders ;

    public VolleyFileRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String,String> requestParams) {
        super(Method.GET, url, errorListener);
        // this request would never use cache.
        setShouldCache(false);
        mListener = listener;
        mParams = requestParams;
    }

    @Override
    protected Map<String,String> getParams(){
        // The map from the constructor is returned as is and may be null.
        return mParams;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Passes the body to the listener given in the constructor.
        mListener.onResponse(response);

    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        //Initialise local responseHeaders map with response headers received
        responseHeaders = response.headers;

        //Pass the response data here
        return Response.success( response.data, HttpHeaderParser.parseCacheHeaders(response) );

    }
}
