package com.dalsalix.network;

import com.dalsalix.util.EasyJson;

public class HttpRequest {
    public String Name;
    public String Url;
    public EasyJson Data = new EasyJson();
    // When set, Data is AES-encrypted with this key's bytes before it is sent.
    public String encKey;

    public HttpRequest(String name) {
        Name = name;
    }
}
