/*
 * Shows radio stations from the local Database as cards in a RecyclerView, loading each logo
 * through the shared ImageLoader singleton. The constructor used fixes the list once: all
 * stations, those matching a query, or the favourites. Binding a card wires two gestures. A tap
 * restarts MusicPlayerService on the station's stream and switches MainActivity to the player. A
 * long press toggles the favourite in the database, adjusts the shown count and sends a background
 * HTTP GET through likeOrDislike. The shown count is likes minus dislikes, floored at zero, plus
 * one when the station is a favourite.
 */
package adapters;

import almira.androidradyo.com.R;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import database.Database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import models.Istasyon;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import selvilio.com.radyouygulamasi.MainActivity;
import selvilio.com.radyouygulamasi.MusicPlayerService;

import utils.CustomHttpClient;
import utils.Utils;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.CardViewHolder> {


    ImageLoader imageLoader;
    Context ctx;
    /**
     * Each constructor replaces this with the list the database returns, and getItemCount and
     * binding read it by position.
     */
    ArrayList<Istasyon> items = new ArrayList<>();
    Database db;
    MusicPlayerService mps;

    /**
     * Loads every station and initialises the ImageLoader singleton before keeping a reference to
     * it, so the display calls in onBindViewHolder find it set up.
     */
    public MusicAdapter(Context ct) {
        ctx = ct;
        db = new Database(ctx);
        items.clear();
        items = db.getIstasyonlar();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx).build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Does the same setup, but takes the list from the database search for the given query.
     */
    public MusicAdapter(Context ct, String query) {
        ctx = ct;
        db = new Database(ctx);
        items.clear();
        items = db.getIstasyonlar(query);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx).build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Does the same setup for the favourites list; only the presence of the boolean picks this
     * constructor, and its value is not read.
     */
    public MusicAdapter(Context ct, boolean isFavourite) {
        ctx = ct;
        db = new Database(ctx);
        items.clear();
        items = db.getIstasyonlarFavori();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx).build();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with attachToRoot false so the RecyclerView, not the inflater, adds the view to
        // its parent.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder cardViewHolder, final int position) {
        final Istasyon item = items.get(position);
        // Net score, e.g. 3 likes and 5 dislikes give -2, which the check below raises to 0.
        int fav = item.getLike()-item.getDislike();
        Log.d("favcount", String.valueOf(fav));
        if (fav < 0){
            fav = 0;
        }
        cardViewHolder.istasyonAdi.setText(item.getIstasyonAdi());
        cardViewHolder.slogan.setText(item.getIstasyonSlogani());
        Log.d("yazi", cardViewHolder.istasyonAdi.getText().toString());

        // Loads the logo from its URL into the card's ImageView, with the library fetching the
        // image off the main thread.
        imageLoader.displayImage(item.getLogoURL(), cardViewHolder.logo);

        cardViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the running player instance, if any, before a new one is started for this
                // station.
                if (MusicPlayerService.getInstance() != null) {
                    MusicPlayerService.getInstance().stopSelf();
                }
                Intent radioService = new Intent(view.getContext(), MusicPlayerService.class);
                radioService.putExtra("yayinurl", item.getYayinURL());
                radioService.putExtra("yayinid", item.getId());
                // Also stores the id in preferences, as a string, under the same key that the
                // extra uses.
                Utils.savePrefs(ctx, "yayinid", String.valueOf(item.getId()));
                // Afterwards the tapped view's context is cast to MainActivity, so this adapter
                // must be used inside that activity or the tap throws ClassCastException.
                ctx.startService(radioService);
                ((MainActivity) view.getContext()).toPlayer();
            }
        });
        cardViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Each long press reads the favourite state from the database, not from the icon,
                // so the toggle follows what is stored.
                if (db.isFavourite(item.getYayinURL())) {
                    cardViewHolder.favourite.setSelected(false);
                    db.deleteSong(item.getYayinURL());
                    // Removing sends type 1 and adding sends type 0; likeOrDislike maps each type
                    // to the path it requests.
                    likeOrDislike(1, item.getYayinURL());
                    // count is parsed as an integer here, so it must always hold a plain number;
                    // the bind code below ensures that, and the count is clamped at 0 when
                    // removing.
                    if(Integer.valueOf(cardViewHolder.count.getText().toString()) - 1 < 0) {
                        cardViewHolder.count.setText("0");
                    }else{
                        cardViewHolder.count.setText(String.valueOf(Integer.valueOf(cardViewHolder.count.getText().toString()) - 1));
                    }
                    // Sets the badge in MainActivity to the size of the favourites list, queried
                    // again after the change.
                    MainActivity.fav_count_tv.setText(String.valueOf(db.getIstasyonlarFavori().size()));
                } else {
                    cardViewHolder.favourite.setSelected(true);
                    db.addIstasyonFavori(item);
                    likeOrDislike(0, item.getYayinURL());
                    MainActivity.fav_count_tv.setText( String.valueOf(db.getIstasyonlarFavori().size()));
                    // Adding raises the shown count by one, e.g. 4 becomes 5, which matches the
                    // fav+1 that binding shows for a favourite.
                    cardViewHolder.count.setText(String.valueOf(Integer.valueOf(cardViewHolder.count.getText().toString()) + 1));
                }

                // Returning true consumes the long press, so the tap's click handler does not also
                // play the station.
                return true;
            }
        });
        // Runs on every bind because views are recycled; the icon state and count must be reset
        // for this item, or a reused card would keep the previous station's values.
        if (db.isFavourite(item.getYayinURL())) {
            cardViewHolder.favourite.setSelected(true);
            cardViewHolder.count.setText(String.valueOf(fav+1));
        } else {
            cardViewHolder.favourite.setSelected(false);
            cardViewHolder.count.setText(String.valueOf(fav));
        }

    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the card's child views, looked up once per inflated view so that binding does not
     * search the hierarchy again.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder{
        CardView cv;
        TextView date;
        ImageView read;
        TextView istasyonAdi;
        TextView slogan;
        TextView count;
        ImageView logo;
        ImageView favourite;

        CardViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setLongClickable(true);
            istasyonAdi = (TextView)itemView.findViewById(R.id.istasyon_adi_tv);
            slogan = (TextView)itemView.findViewById(R.id.istasyon_kategori_tv);
            count = (TextView)itemView.findViewById(R.id.count_tv);
            logo = (ImageView)itemView.findViewById(R.id.logo_iv);
            favourite = (ImageView)itemView.findViewById(R.id.fav_iv);
        }
    }

    /**
     * Sends a GET for the given stream URL on a background AsyncTask and returns at once; the
     * caller does not wait for the response.
     */
    public void likeOrDislike(int tur, String yayinurl) {

        class HttpAsyncTask extends AsyncTask<String, String, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                CustomHttpClient httpclient = CustomHttpClient.getCustomHttpClient();
                HttpGet httpGet;
                // Type 0 requests the begen_me path and any other value the begen path, each after
                // the base_url string resource and followed by the MD5 hex of the stream URL.
                if(tur == 0) {
                    httpGet = new HttpGet(ctx.getString(R.string.base_url)+"/begen_me/"+md5(yayinurl));
                }
                else
                    httpGet = new HttpGet(ctx.getString(R.string.base_url)+"/begen/"+md5(yayinurl));
                try {
                    HttpResponse httpResponse = httpclient.execute(httpGet);
                    InputStream inputStream = httpResponse.getEntity().getContent();
                    // convert inputstream to string
                    BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder responseStr = new StringBuilder();
                    String responseLineStr;
                    // Joins lines without separators, so a multi-line reply comes back as one
                    // string.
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
                // Stays null when the request or the read throws.
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        }
        HttpAsyncTask asyncTask = new HttpAsyncTask();
        asyncTask.execute();
    }
    /**
     * Returns the MD5 of the string's bytes as lowercase hex, or an empty string if the MD5
     * algorithm is unavailable.
     */
    public static String md5(String s) {
        String md5string = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Every byte of the default-charset encoding is hashed.
            digest.update(s.getBytes());
            // The signum 1 makes the digest read as a positive number, so the hex has no minus
            // sign.
            md5string = new BigInteger(1, digest.digest()).toString(16);
            Log.d("md5string = "+s, md5string);
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return md5string;
    }
}
