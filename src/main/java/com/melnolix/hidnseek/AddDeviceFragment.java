/*
 * Lets the user enter a device id and key, rejects ids the app already holds, and registers the
 * new device through the user object, with a progress dialog and error alert. newInstance can
 * prefill the two fields through arguments, which onCreateView reads before wiring the add button.
 * A click hides the keyboard, checks global.devices() for duplicates, and calls add_device.
 * Success refreshes the host's markers, saves preferences and pops the back stack. onAttach must
 * have run before a click, because mActivity is used for dialogs and cast to MainActivity.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.GenericCompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceFragment extends Fragment {
    private OnFragmentInteractionListener mListener;

    EditText editId;
    EditText editKey;
    private Activity mActivity;

    public static AddDeviceFragment newInstance(String id, String key) {
        AddDeviceFragment fragment = new AddDeviceFragment();
        Bundle args = new Bundle();
        // With a null id the bundle stays empty, so the key is dropped too and the form opens
        // blank.
        if (id != null) {
            args.putString("id", id);
            args.putString("key", key);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public AddDeviceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_device, container, false);

        editId = (EditText)view.findViewById(R.id.editId);
        editKey = (EditText)view.findViewById(R.id.editKey);

        if (getArguments() != null) {
            String id = getArguments().getString("id");
            String key = getArguments().getString("key");
            // Fields are prefilled only when an id was passed, matching how newInstance stores the
            // pair.
            if (id != null) {
                editId.setText(id);
                editKey.setText(key);
            }
        }

        Button addDevice = (Button)view.findViewById(R.id.addDevice);

        addDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bound to the main looper, so the error callback's alert is shown on the UI
                // thread whatever thread calls it.
                final Handler mainHandler = new Handler(Looper.getMainLooper());

                View viewCurrent = getActivity().getCurrentFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Nothing has focus when no field was touched, and then there is no window token
                // to hide the keyboard with.
                if (viewCurrent != null) {
                    imm.hideSoftInputFromWindow(viewCurrent.getWindowToken(),0);
                }
                final GlobalContext global = (GlobalContext)getActivity().getApplication();
                for (Device d : global.devices()) {
                    Log.i("PROBLEM", d.id);
                    Log.i("PROBLEM", editId.getText().toString());
                    // Ignoring case matters because stored ids are uppercased below. Typing "ab12"
                    // when "AB12" exists shows the warning and returns before any request is made.
                    if (d.id.equalsIgnoreCase(editId.getText().toString())) {
                        new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.warning)
                            .setMessage(R.string.deviceAlreadyHere)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, null)
                            .create().show();
                        return;
                    }
                }
                // Both id and key are uppercased before the Device is built, so the text as typed
                // is never stored.
                Device device = new Device(global.getUserOrBlank(), editId.getText().toString().toUpperCase(), editKey.getText().toString().toUpperCase());
                // The spinner is indeterminate and has no title. Each callback cancels it before
                // doing anything else.
                final ProgressDialog dialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.adding_wait), true);
                global.getUserOrBlank().add_device(device, new GenericCompletionHandler() {
                    @Override
                    public void handle(Object tag, JSONObject reply) {
                        // Dismiss first, then redraw markers with the new device, persist it, and
                        // finally leave this screen.
                        dialog.cancel();
                        ((MainActivity)mActivity).recomputeMarkers();
                        global.savePref();
                        getFragmentManager().popBackStackImmediate();
                    }

                    @Override
                    public void error(Object tag, final JSONObject error) {
                        dialog.cancel();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the reply has no "error" field, the JSONException is logged
                                // and the message stays empty, so only the prefix is shown.
                                String errorMessage = "";
                                try {
                                    errorMessage = error.getString("error");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                showError(errorMessage);
                            }
                        });
                    }
                });
            }
        });

        return view;
    }


    private void showError(String error) {
        // The server text is appended straight after the localized prefix, with no separator
        // added.
        String errorText = mActivity.getString(R.string.error_adding_device) + error;
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.WARNING))
                .setMessage(errorText)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    /**
     * This does nothing once onDetach has cleared the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        try {
            // The failed cast is rethrown with a message naming the host activity, so a host that
            // lacks the interface fails at attach time rather than later.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached activity from being called back.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
