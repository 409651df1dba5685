package cn.zendalin.exibitour;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PlayerInfoFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PlayerInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlayerInfoFragment extends Fragment {
    // the fragment initialization parameter
    private static final String ARG_EXIBIT = "exibitId";

    private OnFragmentInteractionListener mListener;

    private String exibitId;
    private Exibit exibit;

    /**
     * Dates are formatted as four-digit year, month and day, separated by dots.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    TextView name;
    TextView timeLabel;
    TextView feeLabel;
    TextView locationLabel;
    TextView description;
    boolean viewsReady;

    public PlayerInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param exibitId Id of the exibit.
     * @return A new instance of fragment PlayerInfoFragment.
     */
    public static PlayerInfoFragment newInstance(String exibitId) {
        PlayerInfoFragment fragment = new PlayerInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EXIBIT, exibitId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            exibitId = getArguments().getString(ARG_EXIBIT);
            // The cached value is used first if present. The result can arrive before or after the
            // views exist, so updateExibit checks for both.
            Exibit.query().withId(exibitId).useCacheFirst().first().then(new PromiseCallback<Exibit, Object>() {
                @Override
                public Promise<Object> processResult(Exibit result) throws Exception {
                    exibit = result;
                    updateExibit();
                    return null;
                }
            });
        }
    }

    /**
     * Open and close times are seconds after midnight. For example, 34200 becomes 9:30 and 64800
     * becomes 18:00. Without both dates, the fixed "every day" label is used. Requires exibit to
     * be non-null.
     */
    String getExibitTimeLabel() {
        Date startDate = exibit.getStartDate();
        Date endDate = exibit.getEndDate();
        String dateLabel = "每天";
        if (startDate != null && endDate != null) {
            dateLabel = dateFormat.format(startDate) + " - " + dateFormat.format(endDate);
        }
        int startHour = exibit.getOpenTime() / (60*60);
        int startMinute = (exibit.getOpenTime() % (60*60)) / 60;
        int endHour = exibit.getCloseTime() / (60*60);
        int endMinute = (exibit.getCloseTime() % (60*60)) / 60;
        return String.format("%s | %d:%02d - %d:%02d",
                dateLabel, startHour, startMinute, endHour, endMinute);
    }

    void updateExibit() {
        // The views are filled only when the data and the views are both present, whichever
        // arrives second.
        if (exibit != null && viewsReady) {
            name.setText(exibit.getName());
            timeLabel.setText(getExibitTimeLabel());
            locationLabel.setText(exibit.getLocation());
            // A fee of 0 shows the free label. Any other value shows the number with a currency
            // suffix.
            feeLabel.setText(exibit.getFee() == 0 ? "免费" : (exibit.getFee() + " 元"));
            description.setText(exibit.getIntro());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player_info, container, false);
        name = (TextView) view.findViewById(R.id.name);
        timeLabel = (TextView) view.findViewById(R.id.timeLabel);
        locationLabel = (TextView) view.findViewById(R.id.locationLabel);
        feeLabel = (TextView) view.findViewById(R.id.feeLabel);
        description = (TextView) view.findViewById(R.id.description);
        // This is set before updateExibit so that data already loaded is shown now.
        viewsReady = true;
        updateExibit();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement the listener. If it does not, attaching fails at
        // once with a clear message.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
    }
}
