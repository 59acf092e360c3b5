/*
 * Builds one tappable row per scan result whose SSID starts with "wifi_camera_" or "168CarDVR-",
 * read from the last system scan without starting a new one, so no rows appear when no scan has
 * found any. A tap compares the row with the phone's current network and looks up a password
 * stored under that SSID in the app's preferences. It then calls the listener and dismisses
 * itself.
 */
package com.pelberix.CarDVR168.ui.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberix.CarDVR168.R;
import com.pelberix.CarDVR168.tool.WifiHelper;
import com.pelberix.CarDVR168.util.PreferencesHelper;

/**
 * Lists the dash-cam networks of the last scan. A tap on one tells the listener whether the phone
 * is already on it, its SSID and its stored password (null if none), then closes the list.
 */
public class DeviceListDialog extends DialogFragment {

    public interface OnItemClickListener {
        void onItemClick(boolean isConnected, String ssid, String password);
    }

    /**
     * May be null; a tap then only closes the list.
     */
    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_list, container, false);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.dialog_device_list);
        for (ScanResult result : WifiHelper.getInstance(getActivity()).getSpecifiedSSIDList("wifi_camera_,168CarDVR-")) {
            // Final so that the anonymous click listener can capture it.
            final String ssid = result.SSID;
            TextView row = (TextView) inflater.inflate(R.layout.dialog_device_item, list, false);
            row.setText(ssid);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelected(ssid);
                }
            });
            list.addView(row);
        }
        return view;
    }

    private void onSelected(String ssid) {
        Context context = getActivity().getApplicationContext();
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // The platform may report the SSID in quotes, so they are removed before comparing; a
        // missing connection info counts as not connected.
        boolean isConnected = info != null && info.getSSID() != null && ssid.equals(info.getSSID().replace("\"", ""));
        // The device-modify dialog stores passwords under the device SSID as key; null when none
        // is stored.
        String password = PreferencesHelper.getSharedPreferences(context).getString(ssid, null);
        if (mListener != null) {
            mListener.onItemClick(isConnected, ssid, password);
        }
        // Dismissed after the listener runs, whatever the listener does.
        dismiss();
    }
}
