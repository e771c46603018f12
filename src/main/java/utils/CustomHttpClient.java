package utils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class CustomHttpClient extends DefaultHttpClient {
    
	private static CustomHttpClient customHttpClient;

    // Private constructor that exists so only this class can create itself
    private CustomHttpClient(final HttpParams params) {
        super(params);
    }
    
    // Return a singleton
    public static CustomHttpClient getCustomHttpClient() {
        // Only the first call builds the client; every later call returns that same instance, so
        // these parameters are set once per process.
        if (customHttpClient != null)
            return customHttpClient;
        
        // Sets up the http connection parameters.
        final HttpParams params = new BasicHttpParams();

        // Turn off stale checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);

        // Both timeouts are 30 * 1000 = 30000 ms, so connecting and each wait for data may each
        // take up to 30 seconds.
        customHttpClient = new CustomHttpClient(params);

        return customHttpClient;
    }        
}
