/*
 * Lists alerts either for the one device whose id arrives in the fragment arguments or, with no
 * id, for every device held by the application's GlobalContext. The user can clear, validate,
 * refresh or bulk-clear these alerts. onCreate fills the shared total list from cached device data
 * through recompute_all, then reload_all asks each relevant Device to update its alerts and
 * rebuilds the list as replies arrive. recomputeAdapter drops invisible alerts, sorts the rest and
 * builds a new AlertsAdapter, which it attaches once onCreateView has created the list view. The
 * swipe menu, pull-to-refresh and footer button all end by calling back into these same methods.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.melnolix.hidnseek.data.Alert;
import com.melnolix.hidnseek.data.CompletionHandler;
import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.GenericCompletionHandler;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */

public class AlertFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Bundle key under which newInstance stores the device id and onCreate reads it back.
     */
    private static final String ARG_DEVICEID = "device_id";

    /**
     * A null id selects the all-devices mode in recompute_all and reload_all.
     */
    private String deviceId;
    private Device device;
    /**
     * Alerts currently shown; recomputeAdapter replaces this reference with a new filtered list
     * rather than editing it in place.
     */
    ArrayList<Alert> total;

    private OnFragmentInteractionListener mListener;

    private ArrayAdapter<Alert> mAdapter;
    private SwipeMenuListView mListView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Blocking spinner used only for a first load that has nothing cached; stopIndicators sets it
     * back to null.
     */
    private ProgressDialog progress;

    private GlobalContext global;

    public static AlertFragment newInstance(String deviceId) {
        AlertFragment fragment = new AlertFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICEID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AlertFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceId = getArguments().getString(ARG_DEVICEID);
        } else {
            deviceId = null;
        }

        // The application object must be a GlobalContext, or this cast throws.
        global = (GlobalContext) getActivity().getApplication();

        total = new ArrayList<Alert>();
        // Showing cached alerts first and then fetching fresh ones gives the list content before
        // the network replies; mListView is still null here, so only the adapter is built.
        recompute_all();
        reload_all();
    }

    /**
     * Rebuilds total from the alerts each Device already holds in memory, and resolves the device
     * field that reload_all branches on; an unknown id leaves device null and total empty.
     */
    public void recompute_all() {
        total.clear();
        if (deviceId == null) {
            device = null;
            for (Device d : global.devices()) {
                total.addAll(d.getAlerts());
            }
        } else {
            // When no device matches deviceId, device stays null, so reload_all takes the
            // all-devices branch.
            device = global.getDeviceById(deviceId);
            if (device != null) {
                total.addAll(device.getAlerts());
            }
        }
        recomputeAdapter();
    }

    public void reload_all() {
        // swipeContainer is null before onCreateView, so the dialog appears only on the call from
        // onCreate when nothing was cached; pull-to-refresh relies on the swipe indicator instead.
        if ((swipeContainer == null) && (total.size() == 0)) {
            progress = ProgressDialog.show(getActivity(), "", "", true);
        }
        if (device == null) {
            // One request is sent per device; each success reruns recompute_all over all devices,
            // so the list grows as replies come in, and the first reply to finish dismisses the
            // spinner.
            for (Device d : global.devices()) {
                d.updateAlerts(new CompletionHandler() {
                    @Override
                    public void handle(Device d) {
                        recompute_all();
                        stopIndicators();
                    }
                    @Override
                    public void error(Device d, JSONObject o) {
                        stopIndicators();
                    }
                });
            }
        } else {
            device.updateAlerts(new CompletionHandler() {
                @Override
                public void handle(Device d) {
                    // The single-device branch refills total straight from the replying device
                    // instead of searching GlobalContext again.
                    total.clear();
                    total.addAll(d.getAlerts());
                    recomputeAdapter();
                    stopIndicators();
               }
                @Override
                public void error(Device d, JSONObject o) {
                    stopIndicators();
                }
            });
        }
    }

    /**
     * Can be called any number of times, since progress is nulled after its first cancel; called
     * on both success and error so no indicator is left spinning.
     */
    void stopIndicators() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
        if (progress != null) {
            progress.cancel();
            progress = null;
        }
    }

    /**
     * Keeps only alerts whose visible flag is set, sorts them by Alert's natural ordering, and
     * builds a new adapter each time, so hidden alerts also leave total.
     */
    void recomputeAdapter() {
        ArrayList<Alert> newTotal = new ArrayList<Alert>();
        for (Alert a : total) {
            if (a.visible) newTotal.add(a);
        }
        total = newTotal;
        Collections.sort(total);
        mAdapter = new AlertsAdapter(AlertFragment.this.getActivity(), total);
        // Before onCreateView runs the adapter is only built; onCreateView calls this method again
        // to attach it.
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert, container, false);

        // Set the adapter
        mListView = (SwipeMenuListView) view.findViewById(android.R.id.list);
        // Rebuilds the adapter now that mListView exists, which also shows any alerts loaded
        // before the view was created.
        recomputeAdapter();

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "clear" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getActivity().getBaseContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.RED));
                // set item width
                openItem.setWidth(dp2px(90));
                // set item title
                openItem.setTitle("Clear");
                // set item title fontsize
                openItem.setTitleSize(18);
                // set item title font color
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // View type 2 comes from AlertsAdapter.getItemViewType for user-active alerts, so
                // only those rows get a second button, at menu index 1.
                if (menu.getViewType() == 2) {
                    // create "validate" item for user-active alerts
                    SwipeMenuItem vItem = new SwipeMenuItem(
                            getActivity().getBaseContext());
                    // set item background
                    vItem.setBackground(new ColorDrawable(Color.GREEN));
                    // set item width
                    vItem.setWidth(dp2px(90));
                    vItem.setTitle("Validate");
                    vItem.setTitleSize(18);
                    vItem.setTitleColor(Color.WHITE);

                    // add to menu
                    menu.addMenuItem(vItem);
                }
            }
        };
        // set creator
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes the adapter's current list, and index is the tapped button: 0
                // is Clear and 1 is Validate.
                Alert item = mAdapter.getItem(position);
                switch (index) {
                    case 0:
                        item.hide();
                        // Removing the alert from its device's list keeps a later recompute_all
                        // from adding it back out of cached device data.
                        item.device.getAlerts().remove(item);
                        recomputeAdapter();
                        break;
                    // Reachable only on user-active rows, because only they get a second menu
                    // item.
                    case 1:
                        item.clear();
                        recomputeAdapter();
                        break;
                }
                return false;
            }
        });


        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses reload_all; swipeContainer is set by now, so no progress
                // dialog appears and stopIndicators clears the swipe indicator.
                reload_all();
            }
        });

        final ListView alertListView = (ListView) view.findViewById(android.R.id.list);
        // The list shows the android.R.id.empty view whenever the adapter has no rows.
        alertListView.setEmptyView(view.findViewById(android.R.id.empty));

        // Logs a content-view event to Answers each time the view is created.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Alarm View"));

        Button footer = (Button) view.findViewById(R.id.footer);
        footer.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The confirmation text is formatted with the number of non-user-active alerts
                // that clearAll would clear.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(getActivity().getResources().getString(R.string.validate_multiple, inactiveAlerts().size()))
                        .setCancelable(true)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearAll();
                            }})
                        .create()
                        .show();
            }
        });
        return view;
    }

    /**
     * Returns a new list of the alerts in total that are not user-active, so callers can change it
     * without touching total.
     */
    public ArrayList<Alert> inactiveAlerts() {
        ArrayList<Alert> newTotal = new ArrayList<Alert>();
        for (Alert a : total) {
            if (!a.isUserActive()) {
                newTotal.add(a);
            }
        }
        return newTotal;
    }

    public void clearAll() {

        // This dialog blocks the screen until Alert.clear_all reports success or error.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), "Please wait ...", "Clearing alerts", true);

        Alert.clear_all(inactiveAlerts(), new GenericCompletionHandler() {
            @Override
            public void handle(Object o, JSONObject r) {
                // On success every non-user-active alert in total is marked invisible locally, so
                // recomputeAdapter then drops it from the list.
                for (Alert a : total) {
                    if (!a.isUserActive())
                        a.visible=false;
                }
                recomputeAdapter();
                ringProgressDialog.cancel();
            }

            @Override
            public void error(Object o, JSONObject r) {
                // On error no alert is hidden, so the list stays as it was.
                Toast.makeText(getActivity(), "Error while clearing alerts", Toast.LENGTH_LONG).show();
                ringProgressDialog.cancel();
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, truncated to int; for
     * example, 90 dp at density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnFragmentInteractionListener; the cast failure
            // is rethrown with a message naming the activity.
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
        // Item clicks are not handled
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // Valid only after onCreateView has set mListView.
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

}
