/*
 * Result of one request: the parsed reply, its raw text, or a failure.
 */
package com.dalsalix.network;

import com.dalsalix.util.EasyJson;

public class HttpResponse {
    public Exception exception;
    public EasyJson Data;
    public String rawStr;
}
