/*
 * Binds each scan result to a ScannerHolder row. It flags the row whose MAC address matches the
 * device BleDeviceManager reports as connected. The list is replaced by setDevices, and the
 * connected state is read afresh each time a row is bound.
 */
package com.evvirio.neckmassager.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.scan.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan list. A row shows "already connected" when its MAC is the connected device's address.
 */
public class ScannerAdapter extends RecyclerView.Adapter<ScannerHolder> {
    /**
     * Read directly by position and size. The adapter keeps a reference to the list and does not
     * copy it.
     */
    private List<ScanResult> mDevices;
    private Context mContext;

    public ScannerAdapter(List<ScanResult> devices, Context context) {
        mDevices = devices;
        mContext = context;
    }

    /**
     * Only swaps the reference. The RecyclerView redraws the rows after the caller notifies the
     * adapter.
     */
    public void setDevices(ArrayList<ScanResult> devices) {
        mDevices = devices;
    }

    @Override
    public ScannerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ScannerHolder(LayoutInflater.from(mContext), parent);
    }

    @Override
    public void onBindViewHolder(ScannerHolder holder, int position) {
        ScanResult result = mDevices.get(position);
        // Reads the connection state as of bind time. A row changes only when it is bound again.
        Optional<BluetoothDevice> connected = BleDeviceManager.getInstance(mContext).onConnected.getValue();
        // An empty Optional means nothing is connected. The MAC strings are compared exactly, so
        // letter case must agree.
        holder.bind(result, connected.isNonempty()
                && connected.get().getAddress().equals(result.getBleDevice().getMacAddress()));
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }
}
