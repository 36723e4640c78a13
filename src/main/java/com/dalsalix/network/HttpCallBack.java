/*
 * Callback that gets a sent request together with its response.
 */
package com.dalsalix.network;

public interface HttpCallBack {
    void OnResponse(HttpRequest req, HttpResponse res);
}
