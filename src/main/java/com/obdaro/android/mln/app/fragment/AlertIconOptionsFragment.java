/*
 * Framework fragment with no view that adds one always-visible alert icon to its activity's
 * options menu. A tap on the icon opens the MlnUri stored in the fragment's arguments.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnUri;

/**
 * A headless fragment that puts the alert icon into its activity's options menu; the icon opens
 * the URI it was made with (the push subcategory).
 */
public class AlertIconOptionsFragment extends Fragment {
    /**
     * The URI is kept in the arguments rather than a field, so it survives when the fragment is
     * recreated.
     */
    private static final String ARG_URI = "AlertIconOptionsFragment.ARG_URI";

    public static AlertIconOptionsFragment newInstance(MlnUri uri) {
        AlertIconOptionsFragment fragment = new AlertIconOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the framework never calls onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.menu_alert_id, Menu.NONE, R.string.alerts_menu)
                .setIcon(R.drawable.menu_alert)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_alert_id) {
            // The URI is read back with a cast from the serialized argument set in newInstance.
            startActivity(MlnUriIntents.forUri(getActivity(), (MlnUri) getArguments().getSerializable(ARG_URI)));
            return true;
        }
        // Items other than the alert icon go to the default handling, so the activity and other
        // fragments can still handle them.
        return super.onOptionsItemSelected(item);
    }
}
