package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.melnolix.hidnseek.data.GenericCompletionHandler;
import com.melnolix.hidnseek.data.User;
import com.melnolix.hidnseek.data.UserChangedEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProfileCreation.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProfileCreation#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileCreation extends Fragment {

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProfileCreation.
     */
    public static ProfileCreation newInstance() {
        ProfileCreation fragment = new ProfileCreation();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileCreation() {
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
        View layout = inflater.inflate(R.layout.fragment_profile_creation, container, false);

        Button button = (Button) layout.findViewById(R.id.buttonCreateOk);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateAccount();
            }
        });
        return layout;
    }

    /**
     * Reads the email, password and name fields and registers a new account. It runs from the OK
     * button, so getView() is already inflated.
     */
    public void onCreateAccount()
    {
        EditText 	emailText = (EditText) getView().findViewById(R.id.editTextEmail);
        EditText 	passwordText = (EditText) getView().findViewById(R.id.editTextPassword);
        EditText 	nameText = (EditText) getView().findViewById(R.id.editTextName);
        // Doing an registering
        final User user = new User(emailText.getText().toString());
        user.name = nameText.getText().toString();
        // The password goes only to register; it is not set on the User object here.
        user.register(passwordText.getText().toString() , new GenericCompletionHandler() {
            @Override
            public void handle(Object sender, JSONObject responseBody) {
                // The user left this screen before the answer came: nothing is shown.
                if (getActivity() == null) {
                    return;
                }
                // On success, show a confirmation, store and persist the user, notify subscribers,
                // then leave this screen.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.loginOk)
                        .setCancelable(true)
                        .setNegativeButton(R.string.ok, null)
                        .create();
                alertDialog.show();
                GlobalContext globalContext = (GlobalContext) getActivity().getApplication();
                // setUser comes before savePref and before the event, so both already see the new
                // user.
                globalContext.setUser(user);
                globalContext.savePref();
                EventBus.getDefault().post(new UserChangedEvent(user));
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, not just
                // this fragment.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override
            public void error(Object sender, JSONObject errorBody) {
                if (getActivity() == null) {
                    return;
                }
                // get() declares JSONException, hence the try even though has() is checked first.
                try {
                    // Stays empty when the body is null or has no "errors" key, so the dialog then
                    // shows only the passwordProblem text.
                    String errors = "";
                    if ((errorBody != null) && (errorBody.has("errors")))
                        errors = errorBody.get("errors").toString();
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.warning)
                            .setMessage(getActivity().getString(R.string.passwordProblem) + errors)
                            .setCancelable(true)
                            .setNegativeButton(R.string.ok, null)
                            .create();
                    alertDialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Forwards the URI to the host activity; does nothing between onDetach and the next onAttach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the listener fails here at attach time, not
            // later at first use.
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
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
