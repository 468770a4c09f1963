package com.fenrera.jungletheme;

import com.a.b.a.e;
import com.a.b.i;
import com.a.b.k;
import com.a.b.m;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that returns the raw response body as bytes.
 */
class VolleyFileRequest extends k<byte[]> {

    private final m.b_2<byte[]> mListener;
    private Map<String,String> mParams;
    /**
     * Replaced on each parsed response and holds the headers of the last one.
     */
    public Map<String, String> responseHeaders ;

    public VolleyFileRequest(String url, m.b_2<byte[]> listener, m.a_2 errorListener, HashMap<String,String> requestParams) {
        // 0 is the GET method
        super(0, url, errorListener);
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
    protected m<byte[]> parseNetworkResponse(i response) {
        //Initialise local responseHeaders map with response headers received
        responseHeaders = response.c;

        //Pass the response data here
        return m.a( response.b, e.a(response) );

    }
}
