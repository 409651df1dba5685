package cn.zendalin.exibitour;

import android.support.v4.app.Fragment;

/**
 * The player's share page. Activities that contain this fragment must implement the
 * {@link PlayerShareFragment.OnFragmentInteractionListener} interface.
 */
public class PlayerShareFragment extends Fragment {

    /**
     * Empty, so an activity implements it without adding any method.
     */
    public interface OnFragmentInteractionListener {
    }
}
