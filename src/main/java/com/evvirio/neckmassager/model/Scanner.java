/*
 * Wraps the shared BleDeviceManager for finding and connecting to massagers. startScan asks the
 * manager to discover devices, keeping only those whose advertised name begins with one of the
 * BuildConfig.BLUE_PREFIX_FROM prefixes, and the results are read through getScanned. connect
 * starts a retrying connection and resolves with the first connected device, saving its address
 * for later reconnects.
 */
package com.evvirio.neckmassager.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evvirio.neckmassager.BuildConfig;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.util.AppUtil;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class Scanner {
    public static final String TAG = "Scanner";

    private BleDeviceManager mDeviceManager;
    public Observable<ArrayList<ScanResult>> getScanned() {
        return mDeviceManager.onDiscoveries;
    }

    private Disposable scanDisposable;

    private Context mContext;
    public Scanner(Context context) {
        mContext = context;
        this.mDeviceManager = BleDeviceManager.getInstance(mContext);
    }

    public void startScan() {
        //对指定的蓝牙设备广播名过滤
        mDeviceManager.startDiscovery( result -> {
            final String name = result.getBleDevice().getName();
            // Devices that advertise no name are dropped here, before hasPrefix would call
            // toUpperCase on null.
            return name != null  &&  hasPrefix(name);
        });
    }
    public boolean hasPrefix(String name){
        Log.e(TAG,"startScan filter "+name);
        for (String prefix : BuildConfig.BLUE_PREFIX_FROM){
            // The comparison ignores case on both sides, so a prefix "mx" would match a device
            // named "MX-100".
            if (name.toUpperCase().startsWith(prefix.toUpperCase())){
                return true;
            }
        }
        return false;
    }

    public void stopScan() {
        mDeviceManager.stopDiscovery();
        if (scanDisposable != null) {
            scanDisposable.dispose();
        }
    }

    /**
     * 通过 BleDeviceManager 连接按摩仪，连接成功后记录设备地址
     *
     * @param device the target device
     * @return Single<BluetoothDevice> success or error
     */
    public Single<BluetoothDevice> connect(BluetoothDevice device) {
        // Subscribing is what starts connectWithRetry, so each subscription begins a new attempt.
        // Empty Optional values from the manager are skipped, and the first real device is taken.
        // If onConnected completes before any device arrives, single falls back to the device that
        // was passed in.
        return mDeviceManager.onConnected
                .doOnSubscribe(p -> {
                    DLog.e(TAG, "DeviceManager.onConnected is subscribed, start connect……");
                    mDeviceManager.connectWithRetry(device);
                })
                .filter(Optional::isNonempty)
                .map(Optional::get)
                .doOnNext(d -> AppUtil.setLastDeviceMac(mContext, d.getAddress()))
                .take(1).single(device);
    }
}
