/*
 * Lets an existing account sign in, and opens the account-creation screen when asked. onDoLogin
 * reads the email and password and calls User.doLogin. On success, it stores and saves the user in
 * GlobalContext, posts a UserChangedEvent and empties the back stack. It then reloads the user and
 * refreshes each of its devices, posting a DeviceUpdatedEvent for each device that loads. On
 * failure, an alert shows the server's "errors" value, or a connection message when there was no
 * response body. The create button swaps in ProfileCreation on the back stack, so Back returns
 * here.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melnolix.hidnseek.data.CompletionHandler;
import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.DeviceUpdatedEvent;
import com.melnolix.hidnseek.data.GenericCompletionHandler;
import com.melnolix.hidnseek.data.User;
import com.melnolix.hidnseek.data.UserChangedEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProfileLogin.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProfileLogin#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileLogin extends Fragment {


    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProfileLogin.
     */
    public static ProfileLogin newInstance(String email, String password) {
        // The returned fragment has an empty argument bundle.
        ProfileLogin fragment = new ProfileLogin();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileLogin() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onDoLogin(View v)
    {
        EditText emailEdit = (EditText) (getView().findViewById(R.id.emailText));
        EditText passwordEdit = (EditText) (getView().findViewById(R.id.passwordText));
        Toast.makeText(getActivity(), "Login....",
                Toast.LENGTH_SHORT).show();
        // The email is passed both to the User constructor and to doLogin.
        final User user = new User(emailEdit.getText().toString());
        user.doLogin(emailEdit.getText().toString(), passwordEdit.getText().toString(),  new GenericCompletionHandler() {
            @Override
            public void handle(Object sender, JSONObject responseBody) {
                Log.i("LOGIN", "Logged");
                Toast.makeText(getActivity().getApplicationContext(), "Loggedin",Toast.LENGTH_SHORT).show();
                // The user is stored and persisted before the event is posted, so subscribers
                // reading GlobalContext already see the signed-in user.
                GlobalContext globalContext = (GlobalContext) getActivity().getApplication();
                globalContext.setUser(user);
                globalContext.savePref();
                EventBus.getDefault().post(new UserChangedEvent(user));
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry
                // synchronously.
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Reload the user, then refresh each of its devices
                user.get(new GenericCompletionHandler() {
                    @Override
                    public void handle(Object sender, JSONObject responseBody) {
                        // Assumes get reports the reloaded User as the sender; the cast fails
                        // otherwise.
                        User userLoaded = (User)sender;
                        for (Device device : userLoaded.getDevices())
                        {
                            // Each device is fetched on its own; each success posts its own
                            // DeviceUpdatedEvent, so subscribers may receive several events, one
                            // per device.
                            device.get(new CompletionHandler() {
                                @Override
                                public void handle(Device device) {
                                    EventBus.getDefault().post(new DeviceUpdatedEvent(device));
                                }

                                @Override
                                public void error(Device device, JSONObject responseBody) {
                                    // Shows one long toast for each device that fails to load.
                                    Toast.makeText(getActivity().getBaseContext(), "Error", Toast.LENGTH_LONG).show();
                                }
                            });

                        }

                    }

                    // A failed reload is dropped silently; the login and the stored user stay in
                    // place.
                    @Override
                    public void error(Object sender, JSONObject responseBody) {

                    }
                });
            }

            @Override
            public void error(Object sender, JSONObject responseBody) {
                String errors = "";
                try {
                    // isNull is true when "errors" is missing or JSON null, so only a real value
                    // is appended. If get throws, the exception is printed and no dialog appears.
                    if (responseBody == null)
                        errors = "Connection problem?";
                    else if (!responseBody.isNull("errors"))
                        errors = responseBody.get("errors").toString();

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Attention")
                            .setMessage("Probleme de login ou de mot de passe...\n" + errors)
                            .setCancelable(true)
                            .setNegativeButton("ok", null)
                            .create();
                    alertDialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_profile_login, container, false);
        Button btnLogin = (Button) layout.findViewById(R.id.buttonLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoLogin(v);
            }
        });
        // The create button opens the account-creation screen through doCreate.
        layout.findViewById(R.id.buttonCreate).setOnClickListener(v -> doCreate());

        return layout;
    }


    public void onLogin(View v)
    {
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public void doCreate(){
        ProfileCreation newFragment = new ProfileCreation();
        // Replaces whatever fills content_frame, and addToBackStack lets Back return to this login
        // screen.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, newFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws a ClassCastException naming the activity when it does not implement the
            // listener, so the fragment cannot attach to such an activity.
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
