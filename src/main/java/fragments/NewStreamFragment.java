/*
 * Builds the add-station form, and on each button tap reads and trims both fields. Only when both
 * are non-empty does it store a new Istasyon through Database and then ask MainActivity to return
 * home. The fields are captured in onCreateView, so onClick depends on the view having been
 * created first.
 */
package fragments;

import almira.androidradyo.com.R;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import database.Database;

import models.Istasyon;

import selvilio.com.radyouygulamasi.MainActivity;

/**
 * Adds a station of the user's own, from its name and stream URL, to the station list and goes
 * back to the list. An empty field adds nothing.
 */
public class NewStreamFragment extends Fragment implements View.OnClickListener {

    EditText istasyon_adi_et, yayin_url_et;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_stream_fragment, container, false);
        istasyon_adi_et = (EditText) view.findViewById(R.id.istasyon_adi_et);
        yayin_url_et = (EditText) view.findViewById(R.id.yayin_url_et);
        view.findViewById(R.id.ekle_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Trimming comes before the length check, so input of only spaces counts as empty: "  "
        // becomes "" and the toast is shown instead of adding.
        String ad = istasyon_adi_et.getText().toString().trim();
        String url = yayin_url_et.getText().toString().trim();
        if (ad.length() == 0 || url.length() == 0) {
            Toast.makeText(getActivity(), "Lütfen istasyon adını ve yayın adresini giriniz", Toast.LENGTH_SHORT).show();
            return;
        }
        Istasyon istasyon = new Istasyon();
        istasyon.setIstasyonAdi(ad);
        // The form has no field for setIstasyonSlogani, so it always gets an empty string here.
        istasyon.setIstasyonSlogani("");
        istasyon.setYayinURL(url);
        new Database(getActivity()).addIstasyon(istasyon);
        Toast.makeText(getActivity(), "Yayın eklendi", Toast.LENGTH_SHORT).show();
        ((MainActivity) getActivity()).toHome();
    }
}
