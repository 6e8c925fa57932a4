/*
 * Shows the current user's email, name and picture, and lets the user change the picture or sign
 * out. onCreateView reads the user from the application-wide GlobalContext and keeps it, with the
 * image view, in fields. onActivityResult later uses those fields, so it depends on onCreateView
 * having run first. A tap on the picture opens an image chooser; the picked image is scaled down,
 * shown and handed to the user object. Signing out clears and saves the stored user, empties the
 * back stack and posts a UserChangedEvent carrying null.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.melnolix.hidnseek.data.User;
import com.melnolix.hidnseek.data.UserChangedEvent;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProfileDetail.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class ProfileDetail extends Fragment {


    /**
     * Both fields are set in onCreateView; user is the same object that later receives the picked
     * picture.
     */
    GlobalContext global;
    User user;
    ImageView imageProfile;
    /**
     * Request code for the image chooser; onActivityResult compares against it to recognise that
     * result.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private OnFragmentInteractionListener mListener;

    public ProfileDetail() {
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
        View layout = inflater.inflate(R.layout.fragment_profile_detail, container, false);

        TextView emailText = (TextView) layout.findViewById(R.id.detailProfileEmail);
        TextView nameText = (TextView) layout.findViewById(R.id.detailProfileName);

        // Kept in a field because onActivityResult later puts the picked bitmap into this view.
        imageProfile = (ImageView) layout.findViewById(R.id.detailProfileButton);
        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonCamera();
            }
        });



        global = (GlobalContext) getActivity().getApplication();
        user = global.getUserOrBlank();
        emailText.setText(user.email);
        nameText.setText(user.name);
        // Loads the user's picture into the view asynchronously, showing the empty_face drawable
        // while it loads and again if loading fails.
        Picasso.with(getActivity().getBaseContext())
                .load(user.imageUrl())
                .placeholder(getActivity().getBaseContext().getResources().getDrawable( R.drawable.empty_face ))
                .error(getActivity().getBaseContext().getResources().getDrawable( R.drawable.empty_face ))
                .into(imageProfile);

        Button button = (Button)layout.findViewById(R.id.buttonDeconnection);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogout();
            }
        });

        // Records an analytics content-view event for this screen, identified by the user's name.
        Answers.getInstance()
                .logContentView(new ContentViewEvent()
                        .putContentName("User profile")
                        .putContentId(user.name));

        return layout;
    }





    private void onButtonCamera()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick from any app that offers image content; the result
        // arrives in onActivityResult with PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // A cancelled pick, another request code, or a result without a content URI is ignored and
        // nothing changes.
        if(requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null )
        {
            Uri filePath = data.getData();
            try {
                // Decodes the whole image through the content resolver; an IOException is only
                // printed, and the view and user stay unchanged.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getBaseContext().getContentResolver(), filePath);
                Log.i("DETAIL","Size:" + bitmap.getWidth() + " Height:" + bitmap.getHeight());
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Limit the width to 600 pixels, keeping the aspect ratio
                if (width > 600)
                {
                    // Multiplying before dividing keeps integer precision: 1200x900 becomes
                    // 600x450, and 1000x333 gives 199800/1000, which truncates to 199.
                    height = height * 600/ width;
                    width = 600;
                }

                // Runs even when no resizing was needed, in which case the target size equals the
                // source size.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                imageProfile.setImageBitmap(bitmap);
                user.putPicture(bitmap);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a message naming the activity if it does not implement the listener;
            // onButtonPressed relies on this field.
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
     * Clears and saves the stored user, then empties the whole back stack at once, so it is
     * already popped when subscribers receive the null-user event.
     */
    void onLogout()
    {
        GlobalContext globalContext = (GlobalContext) getActivity().getApplication();
        globalContext.setUser(null);
        globalContext.savePref();
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        EventBus.getDefault().post(new UserChangedEvent(null));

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
