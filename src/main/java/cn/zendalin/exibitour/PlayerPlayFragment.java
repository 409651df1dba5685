/*
 * Shows one exhibit's audio guides as a list and toggles playback of a guide when its row is
 * tapped. The exhibit id travels in the arguments bundle. onCreate loads the exhibit and then its
 * guides, cache first, while onCreateView builds the ListView. The two can finish in either order,
 * so both call updateGuides, which fills the list only once the activity, the guide list and the
 * ListView all exist. A tap hands the exhibit, the whole guide list and the tapped guide to the
 * instance from AudioService.getInstance().
 */
package cn.zendalin.exibitour;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.models.Guide;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseCallback;

import java.util.List;

public class PlayerPlayFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_EXIBIT_ID = "exibitId";

    private String exibitId;
    private Exibit exibit;
    private List<Guide> guides;
    /**
     * Holds one row view per guide, at the same indexes as guides; the array is created when the
     * guides arrive and the adapter fills it lazily.
     */
    private PlayerItemView[] guideViews;
    private OnFragmentInteractionListener mListener;

    private ListView playerList;

    /**
     * Stores the id in the arguments bundle rather than a field, so onCreate can read it back when
     * the framework re-creates the fragment.
     */
    public static PlayerPlayFragment newInstance(String exibitId) {
        PlayerPlayFragment fragment = new PlayerPlayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EXIBIT_ID, exibitId);
        fragment.setArguments(args);
        return fragment;
    }

    public PlayerPlayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            exibitId = getArguments().getString(ARG_EXIBIT_ID);
            // The exhibit lookup must finish first because the guide query filters on the fetched
            // exhibit; both queries use the local cache before the network.
            Exibit.query().withId(exibitId).useCacheFirst().first().then(new PromiseCallback<Exibit, List<Guide>>() {
                @Override
                public Promise<List<Guide>> processResult(Exibit result) throws Exception {
                    exibit = result;
                    return Guide.queryWithExibit(result).useCacheFirst().all();
                }
            }).then(new PromiseCallback<List<Guide>, Object>() {
                @Override
                public Promise<Object> processResult(List<Guide> result) throws Exception {
                    guides = result;
                    // Sized to the loaded list, so 5 guides give slots 0 to 4, each null until its
                    // row is first drawn.
                    guideViews = new PlayerItemView[result.size()];
                    updateGuides();
                    return null;
                }
            });
        }
    }

    private void updateGuides(){
        if(getActivity() != null && guides != null && playerList != null) {
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return guides.size();
                }

                @Override
                public Object getItem(int position) {
                    return guides.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // Uses the guide's hash, which EqualableAVObject derives from the objectId, so
                    // the id stays the same for the same record.
                    return guides.get(position).hashCode();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Ignores convertView and keeps each row's view in guideViews, so a row is
                    // inflated and initialised once, and scrolling back shows that same instance.
                    PlayerItemView vi = guideViews[position];
                    if(vi == null) {
                        vi = (PlayerItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.player_list_layout, parent, false);
                        Guide guide = guides.get(position);
                        vi.initWithGuide(guide, exibit, guides, parent.getContext());
                        guideViews[position] = vi;
                    }
                    return vi;
                }
            };
            // Lets child views inside each row take focus.
            playerList.setItemsCanFocus(true);
            playerList.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_play, container, false);

        playerList = (ListView) view.findViewById(R.id.playerList);
        playerList.setOnItemClickListener(this);
        updateGuides();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException naming the activity.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps before the exhibit and guides have loaded, or while getInstance returns null, do
        // nothing.
        if(exibit != null && guides != null) {
            Guide guide = guides.get(position);
            AudioService service = AudioService.getInstance();
            if(service != null) {
                service.toggle(exibit, guides, guide, true);
            }
        }
    }

    public interface OnFragmentInteractionListener {
    }

}
