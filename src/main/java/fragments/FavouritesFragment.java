/*
 * Shows the user's favourite stations in a vertical RecyclerView, or an error layout when the
 * favourites table is empty, checking once each time the view is created.
 */
package fragments;

import adapters.MusicAdapter;

import almira.androidradyo.com.R;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import database.Database;

public class FavouritesFragment extends Fragment {

    /**
     * Static, so all instances share one reference, and each onCreateView replaces it with the
     * latest view.
     */
    public static RecyclerView mRecyclerView;
    public static MusicAdapter adapter;
    LinearLayout error_tv;
    public Database db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favourites_fragment, container, false);
        db = new Database(getActivity());

        error_tv = (LinearLayout) view.findViewById(R.id.error_tv);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.itemsRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // The full favourites list is loaded only to test its size. An adapter is created only in
        // the non-empty case, so an empty view has none.
        if (db.getIstasyonlarFavori().size() > 0) {
            error_tv.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            adapter = new MusicAdapter(getActivity(), true);
            mRecyclerView.setAdapter(adapter);
        }else {
            mRecyclerView.setVisibility(View.GONE);
            error_tv.setVisibility(View.VISIBLE);
        }
        return view;
    }

}
