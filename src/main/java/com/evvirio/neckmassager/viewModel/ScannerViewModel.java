/*
 * Gives the scanner screen access to its own model.Scanner instance. Scanning is controlled
 * through start and stop, scan results flow through getScanned, and connecting to a chosen device
 * goes through connect. Each call passes through unchanged to the Scanner created with this view
 * model.
 */
package com.evvirio.neckmassager.viewModel;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evvirio.neckmassager.model.Scanner;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;

/**
 * The scanner screen's view of model.Scanner.
 */
public class ScannerViewModel {
    private final Scanner mScanner;

    public ScannerViewModel(Context context) {
        mScanner = new Scanner(context);
    }

    public void startScan() {
        mScanner.startScan();
    }

    public void stopScan() {
        mScanner.stopScan();
    }

    public Observable<ArrayList<ScanResult>> getScanned() {
        return mScanner.getScanned();
    }

    public Single<BluetoothDevice> connect(BluetoothDevice device) {
        return mScanner.connect(device);
    }
}
