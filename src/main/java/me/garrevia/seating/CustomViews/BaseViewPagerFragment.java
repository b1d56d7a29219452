package me.garrevia.seating.CustomViews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A page of a profile pager whose list decides whether a drag may move the profile header. While
 * its view exists the page is registered with the activity, when that is a
 * ScrollableFragmentListener, under the page index passed as the "BaseFragment.BUNDLE_FRAGMENT_INDEX"
 * argument, so the profile screen can ask the page it shows. Registering with the view rather than
 * on attach re-registers the pages when their screen comes back from the back stack.
 */
public abstract class BaseViewPagerFragment extends Fragment implements ScrollableListener {

    public static final String BUNDLE_FRAGMENT_INDEX = "BaseFragment.BUNDLE_FRAGMENT_INDEX";

    private int getFragmentIndex() {
        return getArguments() == null ? 0 : getArguments().getInt(BUNDLE_FRAGMENT_INDEX, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof ScrollableFragmentListener) {
            ((ScrollableFragmentListener) getActivity()).onFragmentAttached(this, getFragmentIndex());
        }
    }

    @Override
    public void onDestroyView() {
        if (getActivity() instanceof ScrollableFragmentListener) {
            ((ScrollableFragmentListener) getActivity()).onFragmentDetached(this, getFragmentIndex());
        }
        super.onDestroyView();
    }
}
