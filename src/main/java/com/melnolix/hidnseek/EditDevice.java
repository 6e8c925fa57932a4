/*
 * Lets the user edit one device, looked up by the id in the fragment's arguments: its name,
 * picture, battery alert threshold and motion alert mode, plus links to geofencing and deletion.
 * onCreateView fills the controls from the device and its current rules. Nothing is saved as the
 * controls change; instead onStop compares the controls with the device and sends only what
 * differs. Deleting removes the device, clears the field so onStop skips saving, and leaves by
 * popping the back stack. A picked image is scaled and stored on the device at once.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.BatteryRule;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.MotionRule;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class EditDevice extends Fragment {
    private static final String ARG_DEVICEID = "deviceId";
    /**
     * Null when no arguments were given; onCreate looks the device up by it, and openGeofencing
     * forwards it.
     */
    private String deviceId;
    private OnFragmentInteractionListener mListener;
    /**
     * Request code sent with the image chooser and checked in onActivityResult to recognise its
     * result.
     */
    static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Set from the global store in onCreate and set to null after deletion, which is what stops
     * onStop from saving.
     */
    public Device device;
    CheckBox batteryBox;
    SeekBar batterySeek;
    EditText editNameDevice;
    TextView numberOfRules;
    RadioGroup motionGroup;
    ImageView imageDevice;
    public EditDevice() {
        // Required empty public constructor
    }

    public static EditDevice newInstance(String deviceId) {
        EditDevice fragment = new EditDevice();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICEID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceId = getArguments().getString(ARG_DEVICEID);
        }
        GlobalContext global = (GlobalContext) getActivity().getApplication();
        // onCreateView reads this device's fields directly, so the id must match a device the
        // global store knows.
        device = global.getDeviceById(deviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_device, container, false);

        Button geofencing = (Button)view.findViewById(R.id.buttonGeofencing);
        geofencing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGeofencing();
            }
        });
        TextView id = (TextView)view.findViewById(R.id.textEditId);
        id.setText(device.id);

        editNameDevice = (EditText) view.findViewById(R.id.editName);
        editNameDevice.setText(device.name);

        numberOfRules = (TextView) view.findViewById(R.id.textAreaNumber);
        numberOfRules.setText(""+device.getRules().size() +" aera(s)");

        batteryBox = (CheckBox)view.findViewById(R.id.batteryCheck);
        batterySeek = (SeekBar)view.findViewById(R.id.batteryBar);
        // With no battery rule, the checkbox and seek bar keep their layout defaults; a rule is
        // sent later only if the box ends up checked.
        if (device.batteryRule != null) {
            batteryBox.setChecked(true);
            batterySeek.setProgress(device.batteryRule.minimum);
        }
        motionGroup = (RadioGroup)view.findViewById(R.id.motionGroup);
        // Motion mode maps to one of three radio buttons: none when no motion rule exists, on-move
        // when alertOnMove is true, and on-stop otherwise.
        int checkedId = R.id.motionNone;
        if (device.motionRule  != null) {
            if (device.motionRule.alertOnMove)
                checkedId = R.id.motionOnMove;
            else
                checkedId = R.id.motionOnStop;
        }
        motionGroup.check(checkedId);

        Button deleteButton = (Button) view.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.DoYouWantToDelete)
                        .setCancelable(true)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GlobalContext ct = (GlobalContext) getActivity().getApplication();
                                // No completion handler is given, and the preferences are saved at
                                // once without waiting on one.
                                ct.getUser().remove_device(device, null);
                                ct.savePref();
                                // Nothing is sent for the removed device when this screen stops.
                                device = null;
                                // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack
                                // entry, so the user lands on the screen shown before any of them
                                // were added.
                                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });
        imageDevice = (ImageView) view.findViewById(R.id.imageDeviceEdit);
        Picasso.with(getActivity().getBaseContext()).load(device.imageUrl())
                .placeholder(getActivity().getBaseContext().getResources().getDrawable(R.drawable.empty_face))
                .error(getActivity().getBaseContext().getResources().getDrawable(R.drawable.empty_face))
                .into(imageDevice);
        imageDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonCamera();
            }
        });
        return view;
    }
    private void onButtonCamera() {
        Intent intent = new Intent();
        // Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);

    }
    protected void openGeofencing() {
        // Passes the id and also the Device object itself, so Geofencing works on the same
        // instance this screen edits.
        Geofencing fragment = Geofencing.newInstance(deviceId);
        fragment.device = device;
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment,"Geofencing").addToBackStack(null).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Handles only this chooser's request when it completes with a content URI; a cancelled
        // pick leaves the picture unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getBaseContext().getContentResolver(), uri);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Images wider than 1024 pixels are scaled to 1024 wide with the aspect ratio
                // kept, multiplying before dividing to keep integer precision; for example, 3000
                // by 2000 becomes 1024 by 682. Narrower images keep their size.
                if (width > 1024) {
                    height = height * 1024 / width;
                    width = 1024;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                imageDevice.setImageBitmap(scaled);
                // The picture goes to the device here, at pick time, not through updateRules.
                device.putPicture(scaled);

            } catch (IOException e) {
                // A read failure only prints the stack trace; the view and the device keep the old
                // picture.
                e.printStackTrace();
            }
        }

    }
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Brings the device in line with the controls and sends a change only where one is needed.
     * With the battery box checked, the rule from getBatteryRule is updated when its id is empty
     * or its minimum differs from the seek bar; for example, a minimum of 20 with the bar at 30
     * sets 30 and calls update. An unchecked box deletes any existing rule and clears the field.
     */
    public void updateRules()
    {
        if (batteryBox.isChecked()) {
            BatteryRule rule = device.getBatteryRule();
            if (rule.id.isEmpty() || (rule.minimum != batterySeek.getProgress()))
            {
                rule.minimum = batterySeek.getProgress();
                rule.update();
            }
        }
        else
        {
            if (device.batteryRule != null) {
                device.batteryRule.delete();
                device.batteryRule = null;
            }
        }
        // Motion follows the same pattern. The none button deletes an existing rule; either other
        // button updates the rule when its id is empty or when alertOnMove differs from whether
        // on-move is checked.
        int checkedRadioButtonId = motionGroup.getCheckedRadioButtonId();
        if (checkedRadioButtonId == R.id.motionNone) {
            if (device.motionRule != null) {
                device.motionRule.delete();
                device.motionRule = null;
            }
        }
        else {
            MotionRule rule = device.getMotionRule();
            if (rule.id.isEmpty() || (rule.alertOnMove != (checkedRadioButtonId == R.id.motionOnMove))) {
                rule.alertOnMove = checkedRadioButtonId == R.id.motionOnMove;
                rule.update();
            }
        }
        // The name is sent only when the edited text differs from the stored one, so an unchanged
        // screen sends no name update.
        if (!device.name.equals(editNameDevice.getText().toString()))
        {
            device.name = editNameDevice.getText().toString();
            device.update();
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Here the listener is optional: an activity without the interface leaves mListener
            // null, and onButtonPressed then does nothing.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Activity doesn't implement the interface
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, including leaving the screen or backgrounding the app, unless the
        // device was deleted. It needs the views from onCreateView.
        if (device != null) {
            updateRules();
        }
    }
}
