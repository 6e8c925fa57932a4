/*
 * Renders each Alert as a list row showing its message with the device name, the activation time,
 * and the device image loaded through Picasso. Three status icons are reset to defaults, then the
 * one matching the alert type is highlighted, and the row turns red for user-active alerts.
 * getItemViewType is also what AlertFragment's swipe menu reads to decide whether a row gets the
 * Validate button.
 */
package com.melnolix.hidnseek;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnolix.hidnseek.data.Alert;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;

class AlertsAdapter extends ArrayAdapter<Alert> {
    public AlertsAdapter(Context context, ArrayList<Alert> alerts) {
        // The resource id is 0 because getView inflates alert_list_item itself.
        super(context, 0, alerts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Alert alert = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled row is reused as it is, so every field below must be set on every call.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.alert_list_item, parent, false);
        }

        TextView msgText = (TextView) convertView.findViewById(R.id.textAlertMsg);
        TextView descText = (TextView) convertView.findViewById(R.id.textAlertDesactivated);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageDeviceAlert);

        msgText.setText( alert.msg + " on " + alert.device.name);
        // A null activation time leaves the label with nothing after the colon; otherwise the date
        // uses the default locale's date-time format.
        descText.setText("Activated :" + (alert.activated_at == null ? "" : DateFormat.getDateTimeInstance().format(alert.activated_at)));
        // The empty_face drawable shows while the image loads and also replaces it if loading
        // fails.
        Picasso.with(getContext())
                .load(alert.device.imageUrl())
                .placeholder(getContext().getResources().getDrawable(R.drawable.empty_face))
                .error(getContext().getResources().getDrawable(R.drawable.empty_face))
                .into(imageView);

        // All three icons are reset because the row may be recycled and still show another alert's
        // active icon.
        ImageView i = (ImageView) convertView.findViewById(R.id.imageAlertBattery);
        i.setImageResource(R.drawable.picto_charge_full);
        i = (ImageView) convertView.findViewById(R.id.imageAlertGeofence);
        i.setImageResource(R.drawable.picto_geofencing);
        i = (ImageView) convertView.findViewById(R.id.imageAlertMove);
        i.setImageResource(R.drawable.picto_move);
        // Colors are ARGB: an opaque red for user-active alerts, otherwise an opaque light grey.
        convertView.setBackgroundColor(alert.isUserActive()? 0xFFE06060 : 0xFFF0F0F0);

        // Unknown rule types fall back to the empty battery icon
        int newWhich=R.id.imageAlertBattery;
        int icon=R.drawable.picto_charge_empty;
        // alert.type must be non-null; for example "CircleRule" switches the geofence view to its
        // active icon and leaves the other two at their defaults.
        if (alert.type.equals("PolyRule")||alert.type.equals("CircleRule")) {
            newWhich = R.id.imageAlertGeofence;
            icon = R.drawable.picto_geofencing_active;
        }
        else if (alert.type.equals("BatteryRule")) {
            newWhich = R.id.imageAlertBattery;
            icon = R.drawable.picto_charge_empty;
        }
        else if (alert.type.equals("MotionRule")) {
            newWhich = R.id.imageAlertMove;
            icon = R.drawable.picto_move_active;
        }
        i = (ImageView) convertView.findViewById(newWhich);
        i.setImageResource(icon);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        // Returns 2 for user-active alerts and 1 otherwise; AlertFragment's swipe menu adds its
        // Validate item only when this is 2.
        return getItem(i).isUserActive() ? 2:1;
    }
}
