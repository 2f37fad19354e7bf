package com.ixnenex.droidutils.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the library's screens: reads arguments, finds views and shows getTitle() as the
 * activity's title once the view exists.
 */
public abstract class FragmentBase extends Fragment {

    protected Object getArgument(String key) {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.get(key);
    }

    protected View findViewById(int id) {
        return getView().findViewById(id);
    }

    /**
     * The screen's title; null leaves the activity's own.
     */
    protected String getTitle() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    protected void updateUI() {
        String title = getTitle();
        if (title != null) {
            getActivity().setTitle(title);
        }
    }

    protected Activity getBaseActivity() {
        return getActivity();
    }
}
