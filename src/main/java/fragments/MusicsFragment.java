/*
 * Shows the station list for one category, kept in the local cache table and fetched from the
 * server when today's date is not yet saved. onCreateView uses the cache directly when it has rows
 * and the saved "date" preference equals today. Otherwise checkUpdate starts kontrolYayinlar,
 * which downloads the list and compares its length with the cache. When the lengths differ, the
 * cache is emptied and getYayinlar downloads the list again, inserts every station and saves
 * today's date; when they match, the cache is shown as it is. Both requests run on AsyncTask
 * background threads and touch views only in onPostExecute.
 */
package fragments;

import adapters.MusicAdapter;

import almira.androidradyo.com.R;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import database.Database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import models.Istasyon;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

import utils.CustomHttpClient;
import utils.Utils;

public class MusicsFragment extends Fragment {

    /**
     * Static, so all instances share them, and the latest view or finished download overwrites
     * them.
     */
    public static RecyclerView mRecyclerView;
    public static MusicAdapter adapter;

    public MaterialDialog dialog;

    public Database db;
    /**
     * Category from R.string.kategori, URL-encoded as the last path segment of both requests.
     */
    public String title;
    /** Read on the UI thread, so the background requests need no attached fragment. */
    public String base_url;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_fragment, container, false);
        db = new Database(getActivity());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.itemsRecyclerView);
        title = getString(R.string.kategori);
        base_url = getString(R.string.base_url);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // The stamp has no time part, so once saved it keeps the cache fresh until the calendar
        // day changes in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        String currentDateandTime = sdf.format(new Date());

        // Both conditions must hold: a cache with rows from an earlier day, or today's date with
        // an empty cache, both go to checkUpdate.
        if (db.getIstasyonlar().size() > 0 && Utils.getPrefValue(getActivity(), "date", "0").equals(currentDateandTime)) {
            adapter = new MusicAdapter(getActivity());
            mRecyclerView.setAdapter(adapter);
        }else {
            checkUpdate();
        }


        return view;
    }

    public void getYayinlar(String tur) {
        dialog = new MaterialDialog.Builder(getActivity())
                .title("Istasyonlar yukleniyor")
                .content("Istasyonlar bir defaya mahsus olmak \u00fczere y\u00fckleniyor. L\u00fctfen bekleyiniz.")
                .progress(true, 100)
                .show();
        // A local class, so each call builds and runs a new task; its callbacks read title,
        // base_url, db and dialog from the fragment.
        class HttpAsyncTask extends AsyncTask<String, String, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected String doInBackground(String... params) {
                String result = null;
                CustomHttpClient httpclient = CustomHttpClient.getCustomHttpClient();
                HttpGet httpGet = null;
                try {
                    // URLEncoder turns spaces into + and non-ASCII letters into percent-escaped
                    // UTF-8 bytes, so a category such as "Pop Müzik" becomes "Pop+M%C3%BCzik".
                    httpGet = new HttpGet(base_url + "istasyonlar/" +URLEncoder.encode(title,"utf-8"));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    HttpResponse httpResponse = httpclient.execute(httpGet);
                    InputStream inputStream = httpResponse.getEntity().getContent();
                    // The reader decodes with the platform default charset, which is UTF-8 on
                    // Android.
                    BufferedReader bufferreader = new BufferedReader(new InputStreamReader(
                            inputStream)
                    );
                    StringBuilder responseStr = new StringBuilder();
                    String responseLineStr;
                    // readLine drops the line breaks, so the lines are joined with nothing between
                    // them; JSON needs no line breaks, so parsing is unaffected.
                    while ((responseLineStr = bufferreader.readLine()) != null) {
                        responseStr.append(responseLineStr);
                    }
                    bufferreader.close();
                    inputStream.close();
                    result = responseStr.toString();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Releases the connection that a failed read left open
                    httpGet.abort();
                }


                // Null when the request or the read failed; onPostExecute treats that as no data.
                return result;
            }

            // onPostExecute displays the results of the doInBackground() method
            // This ran on UI thread so you can update UI elements such as
            // TextView, EditText, ProgessBar, etc
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The fragment left its activity while loading: nothing is shown
                if (getActivity() == null) return;

                // When the request fails, result is null: the progress dialog is closed and the
                // list stays empty.
                if (result != null) {
                    try {
                        // The body must be a JSON array of objects; anything else throws into the
                        // catch below.
                        JSONArray list = new JSONArray(result);
                        for(int i=0 ; i<list.length() ; i++){
                            Istasyon selvilio = new Istasyon();
                            selvilio.setId(list.getJSONObject(i).getInt("id"));
                            selvilio.setIstasyonAdi(list.getJSONObject(i).getString("istasyonadi"));
                            selvilio.setDislike(list.getJSONObject(i).getInt("like"));
                            selvilio.setIstasyonSlogani(list.getJSONObject(i).getString("slogan"));
                            // Only "kategori" is optional. Any other missing key throws, which
                            // skips the remaining rows, closes the dialog and leaves the date
                            // unsaved, so the next launch tries again.
                            selvilio.setKategori(list.getJSONObject(i).optString("kategori", ""));
                            selvilio.setLike(list.getJSONObject(i).getInt("dislike"));
                            selvilio.setIzlenme(list.getJSONObject(i).getInt("izlenme"));
                            selvilio.setLogoURL(list.getJSONObject(i).getString("logourl"));
                            selvilio.setSehir(list.getJSONObject(i).getString("sehir"));
                            selvilio.setYayinURL(list.getJSONObject(i).getString("yayinurl"));

                            // Each insert opens and closes the database, so 40 stations mean 40
                            // separate rounds. Server ids are not stored, because addIstasyon lets
                            // SQLite assign the cache ids.
                            db.addIstasyon(selvilio);
                        }
                        // The adapter is created only after every row is in the cache.
                        adapter = new MusicAdapter(getActivity());
                        mRecyclerView.setAdapter(adapter);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        String currentDateandTime = sdf.format(new Date());
                        // Once today's date is saved, onCreateView uses the cache for the rest of
                        // the day without any request.
                        Utils.savePrefs(getActivity(), "date", currentDateandTime);

                        dialog.cancel();


                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        dialog.cancel();
                    }

                } else {
                    dialog.cancel();
                }

            }
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask();
        asyncTask.execute();
    }

    /**
     * Starts a check only when the saved date differs from today. If today's date is already
     * saved, nothing happens here and no adapter is set.
     */
    public void checkUpdate() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String currentDateandTime = sdf.format(new Date());
        Log.d("date", currentDateandTime);

        // is there need for
        // update?

        if (!Utils.getPrefValue(getActivity(), "date", "0").equals(currentDateandTime)) {
            kontrolYayinlar(getString(R.string.kategori));

        }


    }
    /**
     * Downloads the same list as getYayinlar, without a dialog, but uses it only to compare
     * lengths.
     */
    public void kontrolYayinlar(String tur) {
        class HttpAsyncTask extends AsyncTask<String, String, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected String doInBackground(String... params) {
                String result = null;
                // Same request and read as in getYayinlar.
                CustomHttpClient httpclient = CustomHttpClient.getCustomHttpClient();
                HttpGet httpGet = null;
                try {
                    httpGet = new HttpGet(base_url+"istasyonlar/" +URLEncoder.encode(title,"utf-8"));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    HttpResponse httpResponse = httpclient.execute(httpGet);
                    InputStream inputStream = httpResponse.getEntity().getContent();
                    BufferedReader bufferreader = new BufferedReader(new InputStreamReader(
                            inputStream)
                    );
                    StringBuilder responseStr = new StringBuilder();
                    String responseLineStr;
                    while ((responseLineStr = bufferreader.readLine()) != null) {
                        responseStr.append(responseLineStr);
                    }
                    bufferreader.close();
                    inputStream.close();
                    result = responseStr.toString();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Releases the connection that a failed read left open
                    httpGet.abort();
                }


                return result;
            }

            // onPostExecute displays the results of the doInBackground() method
            // This ran on UI thread so you can update UI elements such as
            // TextView, EditText, ProgessBar, etc
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The fragment left its activity while checking: nothing is shown
                if (getActivity() == null) return;

                // A failed request sets no adapter, so this view stays empty even when the cache
                // has rows.
                if (result != null) {
                    try {
                        JSONArray list = new JSONArray(result);

                        // Only the count is compared. For example, 40 cached rows against 42
                        // downloaded clears the cache and downloads again, while 40 against 40
                        // keeps the cache even if names or URLs changed. The list parsed here is
                        // then discarded, so a refresh makes two requests.
                        if (db.getIstasyonlar().size() != list.length()) {
                            db.removeAll();
                            getYayinlar(getString(R.string.kategori));
                        }
                        else {
                            // The date is not saved on this path, so each new view repeats the
                            // check until getYayinlar succeeds.
                            adapter = new MusicAdapter(getActivity());
                            mRecyclerView.setAdapter(adapter);
                        }

                    }
                    catch(Exception e) {
                        // A body that does not parse is only logged, and this view gets no
                        // adapter.
                        e.printStackTrace();
                    }

                }


            }
        }

        HttpAsyncTask asyncTask = new HttpAsyncTask();
        asyncTask.execute();
    }

}
