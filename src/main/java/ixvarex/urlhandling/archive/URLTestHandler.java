package ixvarex.urlhandling.archive;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Handler object that {@link Handler#testURLRegistration()} registers under "TEST".
 * Its connection reads the path of the URL it was handed, so what reached it can be checked.
 */
public class URLTestHandler {
    public URLConnection createURLConnection(final URL url) {
        return new URLConnection(url) {
            @Override
            public void connect() {
                connected = true;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(url.getPath().getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
