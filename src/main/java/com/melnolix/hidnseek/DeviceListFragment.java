/*
 * Shows the current user's devices in a list, with a header for the user's name and picture. Taps
 * open other screens by replacing content_frame and adding the change to the back stack. The list
 * adapter wraps the list returned by global.devices(), and item positions index that same list. An
 * EventBus registration made in onCreateView and dropped in onDestroyView lets user, device and
 * Bluetooth events rebuild or redraw the list and header while the views exist. Pull-to-refresh
 * asks the user object to fetch itself and redraws the list when it answers.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.DeviceUpdatedEvent;
import com.melnolix.hidnseek.data.GenericCompletionHandler;
import com.melnolix.hidnseek.data.UserChangedEvent;
import com.melnolix.hidnseek.data.UserUpdatedEvent;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * A fragment representing a list of devices.
 */
public class DeviceListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Application object cast from getActivity().getApplication() in onCreate; the list, the
     * header, the refresh and the event handlers all read the user and the devices from it.
     */
    private GlobalContext global;
    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private DevicesAdapter mAdapter;

    private TextView mName;
    private ImageView mImageProfile;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Attaches an empty argument bundle, since this class never reads anything back from its
     * arguments.
     */
    public static DeviceListFragment newInstance() {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DeviceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        global = ((GlobalContext)getActivity().getApplication());
        // This adapter is replaced by a new one in onCreateView before the list shows it; both
        // wrap the list from global.devices().
        mAdapter = new DevicesAdapter(getActivity(), global.devices());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // A fresh adapter is bound on each view creation, so it wraps whatever list
        // global.devices() returns now. That keeps the position lookup in onItemClick, which reads
        // the same list, matching the rows on screen.
        mListView.setAdapter(mAdapter = new DevicesAdapter(getActivity(), global.devices()));
        mListView.setOnItemClickListener(this);

        // The layout may lack a footer button, so the add-device action is wired only when one is
        // found; it swaps in AddDeviceFragment under the tag ADD_DEVICE.
        Button button = (Button)view.findViewById(R.id.footer);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment newFragment = new AddDeviceFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, newFragment,"ADD_DEVICE").addToBackStack(null).commit();
                }
            });
        }

        mImageProfile = (ImageView) view.findViewById(R.id.imageProfileDeviceList);
        // One listener serves both the profile picture and the settings button, so both open the
        // screen chosen in onProfileButtonPressed.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProfileButtonPressed(v);
            }
        };
        mImageProfile.setOnClickListener(listener);
        View settings = view.findViewById(R.id.buttonSettings);
        settings.setOnClickListener(listener);
        mName = (TextView) view.findViewById(R.id.textName);
        // Runs after mName and mImageProfile are looked up, because updateUIMenu writes to both.
        updateUIMenu();
        // Registered here and unregistered in onDestroyView, so the onEvent methods, which touch
        // mListView and mAdapter, run only while those views exist. greenrobot EventBus throws if
        // an object registers twice, and this pairing keeps one registration per view lifetime.
        EventBus.getDefault().register(this);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload_all();
            }
        });

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("List devices"));
        return view;
    }

    /**
     * Calls get on the object from global.getUserOrBlank() and handles the reply. Both outcomes
     * stop the refresh spinner. Success redraws the list in place with notifyDataSetChanged;
     * failure shows a short toast and leaves the rows as they were.
     */
    public void reload_all() {
        global.getUserOrBlank().get(new GenericCompletionHandler() {
            @Override
            public void handle(Object object, JSONObject json) {
                swipeContainer.setRefreshing(false);
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void error(Object object, JSONObject json) {
                swipeContainer.setRefreshing(false);
                Toast.makeText(getActivity(),"Error while refreshing",Toast.LENGTH_SHORT).show();
            }
        });
    }
    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnFragmentInteractionListener; any other
            // activity makes attachment fail with a ClassCastException naming that activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment no longer calls into its former activity; onItemClick
        // checks for null before using it.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        if (mListener != null) {
            // The activity is told the device id first; the fragment then opens the detail screen
            // itself, whether or not a listener exists.
            mListener.onFragmentInteraction(global.devices().get(position).id);
        }
        Device dev = global.devices().get(position);
        DeviceDetail newFragment = DeviceDetail.newInstance(dev.id);
        // The detail fragment gets the Device object through its field, as well as the id passed
        // to newInstance.
        newFragment.device = dev;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newFragment,"Device Detail").addToBackStack(null).commit();

    }

    /**
     * Sets the text shown by the list's empty view, if that view is a TextView.
     */
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    void updateUIMenu()
    {
        // With no user, the header shows the not-logged text and the empty_face drawable.
        // Otherwise it shows the user's name and a Picasso load of the user's image, with
        // empty_face shown while loading and on error.
        if (global.getUser() == null)
        {
            mName.setText(getString(R.string.NOT_LOGGED));
            mImageProfile.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.empty_face));
        }
        else
        {
            mName.setText(global.getUser().name);
            Picasso mPicasso = Picasso.with(getActivity());
            mPicasso.load(global.getUser().imageUrl())
                    .placeholder(getActivity().getResources().getDrawable(R.drawable.empty_face))
                    .error(getActivity().getResources().getDrawable(R.drawable.empty_face))
                    .into(mImageProfile);
        }
    }

    public void onProfileButtonPressed(View v) {

        Fragment newFragment;
        // The screen opened is ProfileLogin when no user is set and ProfileDetail otherwise;
        // unlike the other transactions here, no tag is given.
        if (global.getUser() == null)
            newFragment = new ProfileLogin();
        else
            newFragment = new ProfileDetail();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();

    }
    /**
     * greenrobot EventBus delivers events to public methods named onEvent, chosen by parameter
     * type. A user change alters the header and the list, and an update may bring the user a new
     * device list: the adapter is bound anew to the list that global.devices() returns now.
     */
    public void onEvent(UserChangedEvent userChangedEvent) {

        updateUIMenu();
        mListView.setAdapter(mAdapter = new DevicesAdapter(getActivity(), global.devices()));
    }

    public void onEvent(UserUpdatedEvent userUpdateEvent) {
        mListView.setAdapter(mAdapter = new DevicesAdapter(getActivity(), global.devices()));
    }

    /**
     * Only redraws the rows from the list the adapter already holds; the adapter is not rebound.
     */
    public void onEvent(DeviceUpdatedEvent deviceUpdateEvent) {
        mAdapter.notifyDataSetChanged();
    }

    public void onEvent(BluetoothUpdatedEvent bluetoothUpdateEvent) {

        System.out.println("Bluetooth updated event");
        // Redraws the rows so DevicesAdapter can refresh each device's Bluetooth icon from
        // isBluetoothConnected.
        mAdapter.notifyDataSetChanged();
    }
    public void addDevice(View view) {
    }
}
