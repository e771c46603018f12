/*
 * Stand-in for the aacdecoder library (a native AAC decoder that can't run on the JVM): opens
 * icy:// URLs, which SHOUTcast servers answer as HTTP, over an HTTP connection.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
