package com.kl.kitlocate.obfuscated;

/**
 * The answer to one request: whether it got a 2xx reply, and the reply's text.
 */
public class HttpResult {

    private final BooleanResult status;
    private final String response;

    public HttpResult(final boolean success, final String response) {
        this.status = new BooleanResult(success);
        this.response = response;
    }

    public BooleanResult getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }
}
