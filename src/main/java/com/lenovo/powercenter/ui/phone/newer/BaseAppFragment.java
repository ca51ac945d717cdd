package com.lenovo.powercenter.ui.phone.newer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.powercenter.R;

/**
 * Base of the tab pages: a subclass sets layoutId in onCreate; onCreateView inflates it into
 * curView. The host tab activity is kept for the subclasses to hand mode changes back to it.
 */
public class BaseAppFragment extends Fragment implements View.OnClickListener {
    protected int layoutId;
    protected View curView;
    protected Object mAppFragmentTabActivity;
    protected Object mPowerEngineFragmentTabActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host tab activity; each subclass casts it to the host it belongs to.
        mAppFragmentTabActivity = activity;
        mPowerEngineFragmentTabActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView = inflater.inflate(layoutId, container, false);
        return curView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.return_button && getActivity() != null) {
            getActivity().finish();
        }
    }
}
