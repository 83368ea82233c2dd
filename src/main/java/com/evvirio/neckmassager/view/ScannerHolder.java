/*
 * A list row for one BLE scan result. bind sets the shown name, with a configured prefix replaced,
 * shows either the signal strength or a connected label, and stores the result. Tapping the row
 * publishes the stored result's Bluetooth device under CONNECT_DEVICE, so the row must be bound
 * before it is clicked.
 */
package com.evvirio.neckmassager.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.BuildConfig;
import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.util.DLog;
import com.polidea.rxandroidble2.scan.ScanResult;

public class ScannerHolder extends RecyclerView.ViewHolder {
    public static final String TAG = "ScannerHolder";
    @BindView(R.id.device_name)
    TextView mDeviceName;
    @BindView(R.id.device_signal)
    TextView mDeviceSignal;
    private ScanResult mScanResult;

    public ScannerHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        super(layoutInflater.inflate(R.layout.list_item_scanner, parent, false));
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(view -> {
            DLog.e(TAG, "ScannerHolder: "+getAdapterPosition());
            RxPublisher.getInstance().publish("CONNECT_DEVICE",mScanResult.getBleDevice().getBluetoothDevice());
        });
    }

    public void bind(ScanResult device, Boolean isConnect) {
        String deviceName = device.getBleDevice().getName();
        // The two arrays are paired by index, so BLUE_PREFIX_TO must be at least as long as
        // BLUE_PREFIX_FROM.
        String[] prefixesFrom = BuildConfig.BLUE_PREFIX_FROM;//蓝牙前缀list
        String[] prefixesTo = BuildConfig.BLUE_PREFIX_TO;
        for (int i = 0; i < prefixesFrom.length; i++) {
            String prefixFrom = prefixesFrom[i];
            String prefixTo = prefixesTo[i];
            if (deviceName.toUpperCase().startsWith(prefixFrom.toUpperCase()))//有一个符合则完成循环
            {
                // Only the first match is replaced, and the comparison ignores case: with from
                // "abc" and to "Neck", "ABC-01" becomes "Neck-01".
                deviceName = prefixTo + deviceName.substring(prefixFrom.length());
                break;
            }
        }
        mDeviceName.setText(deviceName);
        if (isConnect) mDeviceSignal.setText(R.string.already_connected);
        else
            mDeviceSignal.setText(String.format("%s", device.getRssi()));
        this.mScanResult=device;
    }
}
