/*
 * Wires a text box to a vertical RecyclerView. Every text change builds a new MusicAdapter from
 * the activity and the whole current text, and replaces the list's adapter with it, so the
 * matching itself happens inside MusicAdapter. Of the three TextWatcher callbacks, only
 * onTextChanged acts.
 */
package fragments;

import adapters.MusicAdapter;

import almira.androidradyo.com.R;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A search box above the station list: as the text changes, the list shows the cached stations
 * whose name contains it.
 */
public class SearchFragment extends Fragment {

    RecyclerView mRecyclerView;
    EditText search_et;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        search_et = (EditText) view.findViewById(R.id.search_et);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.itemsRecyclerView);

        // Without a layout manager the RecyclerView lays out no rows, so it is set once here
        // rather than on each keystroke.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change gets a fresh adapter rather than filtering an existing one; clearing
                // the box passes an empty string to MusicAdapter.
                mRecyclerView.setAdapter(new MusicAdapter(getActivity(), s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }
}
