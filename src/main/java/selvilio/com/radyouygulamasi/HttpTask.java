package selvilio.com.radyouygulamasi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

import utils.CustomHttpClient;

/**
 * POSTs the name/value pairs form-encoded to url off the main thread and logs the answer. The
 * first and last arguments are what the caller passes (null and false), and the context; none of
 * them is used.
 */
public class HttpTask extends AsyncTask<Void, Void, String> {

    String url;
    List<NameValuePair> nameValuePairs;

    public HttpTask(Object unused, Context ctx, String url, List<NameValuePair> nameValuePairs, boolean unusedFlag) {
        this.url = url;
        this.nameValuePairs = nameValuePairs;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        CustomHttpClient httpclient = CustomHttpClient.getCustomHttpClient();
        HttpPost httpPost = new HttpPost(url);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse httpResponse = httpclient.execute(httpPost);
            result = EntityUtils.toString(httpResponse.getEntity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d("HttpTask", url + ": " + result);
    }
}
