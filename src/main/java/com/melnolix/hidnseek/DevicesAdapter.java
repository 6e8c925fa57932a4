package com.melnolix.hidnseek;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnolix.hidnseek.data.Device;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Adapter that extends from ArrayAdapter to build a list of devices.
 */
class DevicesAdapter extends ArrayAdapter<Device> {

    GlobalContext global;

    /**
     * @param context current context
     * @param devices list of devices to populate list
     */
    public DevicesAdapter(Context context, ArrayList<Device> devices) {
        // Resource id 0 works because getView inflates device_list_item itself.
        super(context, 0, devices);
        // The application context must be a GlobalContext.
        global = ((GlobalContext)context.getApplicationContext());
    }

    /**
     * Get a view that displays a device given a specific position, reuses convertView when possible.
     * @param position position in adapter
     * @param convertView view to reuse if possible
     * @param parent parent of view
     * @return view of the device
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        Device device = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // The parent supplies layout params. The row is not attached here, because the
            // ListView adds it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_list_item, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.textDeviceName);
        name.setText(device.name);
        TextView last_seen = (TextView)convertView.findViewById(R.id.textDeviceLastSeen);

        DateFormat df = DateFormat.getDateTimeInstance();
        // A device with no last_time shows the label followed by an empty string.
        String timeStr = (device.last_time != null) ? df.format(device.last_time):"";
        last_seen.setText(getContext().getResources().getString(R.string.lastSeen) + timeStr);
        ImageView image = (ImageView) convertView.findViewById(R.id.imageDeviceList);
        Picasso.with(getContext()).load(device.imageUrl())
                .placeholder(getContext().getResources().getDrawable(R.drawable.empty_face))
                .error(getContext().getResources().getDrawable(R.drawable.empty_face))
                .into(image);
        // When Bluetooth is off, the status icon is left as it is, whether freshly inflated or
        // reused from another row.
        if (global.isBluetooth)
        {
            ImageView bluetooth = (ImageView) convertView.findViewById(R.id.bluetoothStatus);
            Drawable bitmap = getContext().getResources().getDrawable(device.isBluetoothConnected ? R.drawable.bluetooth : R.drawable.bluetooth_inactif);
            bluetooth.setImageDrawable(bitmap);
        }
        ImageView alert = (ImageView) convertView.findViewById(R.id.imageDeviceAlert);
        // Zero alerts show the plain pictogram. Any other count shows the active one.
        int resourceId = device.alertsCount() == 0 ? R.drawable.picto_alertes : R.drawable.picto_alertes_active;
        alert.setImageDrawable(getContext().getResources().getDrawable(resourceId));

        TextView nbAlert = (TextView)convertView.findViewById(R.id.textAlertes);

        // Zero alerts get black text. Any other count gets opaque red.
        String color = device.alertsCount() == 0 ? "#000000" : "#FFFF0000";
        nbAlert.setTextColor(Color.parseColor(color));
        nbAlert.setText(String.format(getContext().getResources().getString(R.string.alertCount), device.alertsCount()));
        // Return the completed view to render on screen
        return convertView;
    }
}
