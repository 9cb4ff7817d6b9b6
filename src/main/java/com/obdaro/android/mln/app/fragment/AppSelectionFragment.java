/*
 * Tester app-selection fragment. It logs in through the host's AppListLoginInteractor and receives
 * the list of apps. Every keystroke in the filter field narrows that list, and a tap hands the
 * picked app's id to the host. Only one login subscription is kept. A new login cancels the
 * previous one, and so does destroying the view. A successful login caches the credentials through
 * TesterLoginActivity. The host activity must implement Host.
 */
package com.obdaro.android.mln.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.google.common.base.Strings;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * The tester's app search: logs in (at once when a user and password were given), lists the apps
 * the tester may load, filtered by what is typed, and hands the picked app's id to the host. A
 * cancelable search offers a cancel button, which asks the host to remove it.
 */
public class AppSelectionFragment extends Fragment {
    private static final String ARG_CANCELABLE = "AppSelectionFragment.ARG_CANCELABLE";
    private static final String ARG_USER = "AppSelectionFragment.ARG_USER";
    private static final String ARG_PASSWORD = "AppSelectionFragment.ARG_PASSWORD";

    /**
     * Implemented by the activity. host() casts to it, so any other activity fails with a
     * ClassCastException on first use.
     */
    public interface Host {
        AppListLoginInteractor getLoginInteractor();

        void removeSearch();

        void onAppSelected(String appId);
    }

    private EditText user;
    private EditText password;
    private TextView message;
    private EditText filter;
    private ArrayAdapter<AppListLoginInteractor.TesterApp> apps;
    /**
     * Null until the first login starts; afterwards it holds the most recent login subscription.
     */
    @Nullable
    private Subscription login;

    /**
     * A null user or password just leaves that field empty, and the login then waits for the
     * button.
     */
    public static AppSelectionFragment newFragment(boolean cancelable, @Nullable String user, @Nullable String password) {
        AppSelectionFragment fragment = new AppSelectionFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putString(ARG_USER, user);
        args.putString(ARG_PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    private Host host() {
        return (Host) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_selection, container, false);
        user = view.findViewById(R.id.app_selection_user);
        password = view.findViewById(R.id.app_selection_password);
        message = view.findViewById(R.id.app_selection_message);
        filter = view.findViewById(R.id.app_selection_filter);
        ListView list = view.findViewById(R.id.app_selection_list);
        // ArrayAdapter shows each TesterApp by its toString(), and its filter matches against that
        // same text.
        apps = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(apps);
        list.setOnItemClickListener((AdapterView<?> parent, View item, int position, long id) ->
                host().onAppSelected(apps.getItem(position).getId()));
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                apps.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        view.findViewById(R.id.app_selection_login).setOnClickListener(v -> login());
        View cancel = view.findViewById(R.id.app_selection_cancel);
        cancel.setVisibility(getArguments().getBoolean(ARG_CANCELABLE) ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(v -> host().removeSearch());

        // Arguments fill the fields only the first time. On recreation, the EditTexts restore what
        // was typed.
        if (savedInstanceState == null) {
            user.setText(getArguments().getString(ARG_USER));
            password.setText(getArguments().getString(ARG_PASSWORD));
        }
        // Logs in right away when both fields already hold text, such as credentials passed from
        // the cache.
        if (!Strings.isNullOrEmpty(user.getText().toString()) && !Strings.isNullOrEmpty(password.getText().toString())) {
            login();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops a pending login, so its callbacks never touch views that have been destroyed.
        if (login != null) {
            login.unsubscribe();
        }
        super.onDestroyView();
    }

    private void login() {
        // Cancels any earlier request, so only the latest login can update the message and the
        // list.
        if (login != null) {
            login.unsubscribe();
        }
        message.setText(R.string.app_selection_logging_in);
        apps.clear();
        // The text is read before the asynchronous call, so the values cached on success are
        // exactly the ones sent.
        final String userName = user.getText().toString();
        final String userPassword = password.getText().toString();
        login = host().getLoginInteractor()
                .login(userName, userPassword)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(testerApps -> {
                    // Credentials are cached only after a successful login, never on failure.
                    TesterLoginActivity.cacheLogin(MobileLocalNews.getSharedPreferences(requireContext()), userName, userPassword);
                    showApps(testerApps);
                }, error -> {
                    Timber.w(error, "Tester login failed");
                    // LoginException means the credentials were rejected. Any other error shows
                    // the general failure message.
                    message.setText(error instanceof AppListLoginInteractor.LoginException
                            ? R.string.app_selection_wrong_login : R.string.app_selection_failed);
                });
    }

    private void showApps(List<AppListLoginInteractor.TesterApp> testerApps) {
        message.setText(testerApps.isEmpty() ? R.string.app_selection_no_apps : R.string.app_selection_pick);
        apps.addAll(testerApps);
        // Once a filter has run, ArrayAdapter adds new items only to its unfiltered copy, so the
        // current filter text is applied again to make them appear.
        apps.getFilter().filter(filter.getText());
    }
}
