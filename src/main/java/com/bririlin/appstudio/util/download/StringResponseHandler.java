package com.bririlin.appstudio.util.download;

import java.io.IOException;

/**
 * Sends the response body as a UTF-8 String.
 */
public class StringResponseHandler extends AbstractResponseHandler {

    public StringResponseHandler() {
    }

    @Override
    protected Object convert(byte[] body) throws IOException {
        return new String(body, "UTF-8");
    }
}
