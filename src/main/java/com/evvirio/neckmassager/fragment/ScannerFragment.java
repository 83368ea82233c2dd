/*
 * Lists nearby Bluetooth devices, connects to the one chosen and then opens OperationActivity. A
 * scan starts from onStart, from the pull-to-refresh gesture or from the refresh button. startScan
 * checks location and Bluetooth, requests permissions, asks the view model to scan and subscribes
 * twice to its scanned-device stream: one subscription refreshes the list adapter, the other stops
 * the spinner on the first non-empty list or shows the empty view after ten seconds. Connecting is
 * driven by RxPublisher messages: CONNECT_DEVICE carries a BluetoothDevice to connect to, and the
 * DEVICE_CONNECTED message that startConnect publishes on success leads to the operation screen.
 */
package com.evvirio.neckmassager.fragment;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evvirio.neckmassager.R;
import com.evvirio.neckmassager.activity.OperationActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.communication.BleDeviceTalk;
import com.evvirio.neckmassager.communication.RxPublisher;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Features;
import com.evvirio.neckmassager.util.Optional;
import com.evvirio.neckmassager.util.UI;
import com.evvirio.neckmassager.view.ScannerAdapter;
import com.evvirio.neckmassager.viewModel.ScannerViewModel;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScannerFragment extends BaseFragment {
    public final static String TAG = "ScannerFragment";

    @BindView(R.id.scanner_recycler_view)
    RecyclerView mScannerRecyclerView;

    @BindView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeLayout;

    @BindView(R.id.empty_view)
    View mEmptyView;

    @BindView(R.id.refresh_btn)
    View mRefreshButton;

    /**
     * Subscription to the permission request; stopScan and unbindViews dispose it.
     */
    private Disposable mScanDisposable;
    /**
     * Subscription that pushes each scanned list into the adapter; it is disposed and replaced on
     * every granted scan, so refreshes never stack up subscribers.
     */
    private Disposable mScannedDisposable;
    /**
     * One-shot watcher that ends the spinner or times out; startScan disposes it first thing, so a
     * timeout left over from an earlier scan cannot show the empty view during a new one.
     */
    private Disposable mScanMonitorDisposable;
    /**
     * Pending connection attempt; only onDestroy disposes it, so an attempt started before onStop
     * keeps running.
     */
    private Disposable mConnectDisposable;

    private ScannerViewModel mViewModel;

    public ScannerFragment() {
    }

    private RxPermissions rxPermissions;

    public static ScannerFragment newInstance() {
        ScannerFragment fragment = new ScannerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scan_title);
        mViewModel = new ScannerViewModel(getActivity().getApplicationContext());

        // Created in onCreate so it exists before onStart calls startScan, which uses it.
        rxPermissions = new RxPermissions(this); // where this is an Activity or Fragment instance
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_scanner, container, false);
        ButterKnife.bind(this, view);

        // The adapter starts empty; startScan swaps each scanned list in through setDevices.
        ScannerAdapter adapter = new ScannerAdapter(new ArrayList<>(), getActivity());

        mScannerRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mScannerRecyclerView.setAdapter(adapter);
        mScannerRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // startScan turns the spinner on before its checks run. When it returns false each caller
        // must switch the spinner off again itself.
        mSwipeLayout.setOnRefreshListener(() -> {
            if (!startScan()) {
                mSwipeLayout.setRefreshing(false);
                return;
            }
            DLog.e(TAG, "start listen scanner");
        });

        // Same scan start as the pull gesture, minus the log line.
        mRefreshButton.setOnClickListener(v -> {
            if (!startScan()) mSwipeLayout.setRefreshing(false);
        });

        return view;
    }

    /**
     * Returns false as soon as checkLocation or checkBluetooth fails, with the spinner still on.
     * True only means the permission request was issued: scanning itself begins later, in the
     * permission callback.
     */
    private boolean startScan() {
        mSwipeLayout.setRefreshing(true);
        mEmptyView.setVisibility(View.GONE);
        // Dropped before the checks so a stale 10-second timeout cannot fire whether or not this
        // scan goes ahead.
        if (mScanMonitorDisposable != null) mScanMonitorDisposable.dispose();
        if(!checkLocation()) return false;
        if (!checkBluetooth()) return false;

        // The permission subscription. The device-list subscription, made once permission is
        // granted, is kept apart, since a granted request emits before this assignment.
        mScanDisposable = rxPermissions
                .request(Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .doOnNext(granted -> {
                    // Only logs the case of permission granted but location services off; the
                    // decision is made in subscribe below.
                    if (granted) {
                        if (!Features.isLocationEnabled(getContext())) {
                            DLog.e(TAG, "Location Not Enabled ");
                        }
                    }
                })
                .subscribe(granted -> {
                    // Location and Bluetooth are checked again because they can change while the
                    // permission dialog is open; any failure ends the spinner without scanning.
                    if (!granted || !checkLocation() || !checkBluetooth()) {
                        mSwipeLayout.setRefreshing(false);
                        return;
                    }
                    mViewModel.startScan();
                    DLog.e(TAG, "startScan ...");
                    if (mScannedDisposable != null) mScannedDisposable.dispose();
                    mScannedDisposable = mViewModel.getScanned()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(devices -> {
                                ScannerAdapter adapter = (ScannerAdapter) mScannerRecyclerView.getAdapter();
                                adapter.setDevices(devices);
                                adapter.notifyDataSetChanged();
                            });

                    // Ends the spinner on the first non-empty list. Example: emissions [] then [A]
                    // at 3 s; the filter drops [], take(1) takes [A] and the spinner stops. With
                    // no non-empty list within 10 s, timeout errors, so the empty view shows and
                    // scanning stops.
                    mScanMonitorDisposable = mViewModel.getScanned()
                            .filter(t -> t.size() > 0)
                            .timeout(10, TimeUnit.SECONDS)
                            .take(1)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(devices -> {
                                        DLog.e(TAG, "get scanned " + devices);
                                        mSwipeLayout.setRefreshing(false);
                                    },
                                    throwable -> {
                                        DLog.e(TAG, String.format("refresh scanner failed %s", throwable.getMessage()));
                                        mEmptyView.setVisibility(View.VISIBLE);
                                        stopScan();
                                        mSwipeLayout.setRefreshing(false);
                                    });
                }, throwable -> DLog.e(TAG, "scan error : " + throwable.getLocalizedMessage()));
        return true;
    }


    /**
     * Disposes all three scan subscriptions and stops the view model's scan; it leaves the spinner
     * and mConnectDisposable alone.
     */
    private void stopScan() {
        DLog.e(TAG, "stopScan ...");
        if (mScanDisposable != null) mScanDisposable.dispose();
        if (mScannedDisposable != null) mScannedDisposable.dispose();
        if (mScanMonitorDisposable != null) mScanMonitorDisposable.dispose();
        mViewModel.stopScan();
    }

    /**
     * The two RxPublisher subscriptions made by bindViews; null while unbound.
     */
    private List<Disposable> mDisposables;

    private void bindViews() {
        // Unbinding first means a repeated bindViews keeps only one pair of message subscriptions.
        unbindViews();

        BleDeviceTalk talk = BleDeviceTalk.getInstance(getActivity());
        BleDeviceManager deviceManager = BleDeviceManager.getInstance(getActivity());

        mDisposables = Arrays.asList(
                RxPublisher.getInstance().onMessage
                        .filter(message -> message.getMessage().equals("DEVICE_CONNECTED"))
                        .subscribe(message -> {
                            DLog.e(TAG, "device is connected!");
                            hideHud();
                            // The beginTalk result is only logged; gotoOperation runs at once,
                            // without waiting for it.
                            talk.beginTalk()
                                    .subscribe(result -> {
                                        DLog.e(TAG, "begin talk ok");
                                    }, throwable -> {
                                        DLog.e(TAG, "begin talk error: " + throwable.getLocalizedMessage());
                                        throwable.printStackTrace();
                                    });
                            gotoOperation();
                        }),
                RxPublisher.getInstance().onMessage
                        .filter(message -> message.getMessage().equals("CONNECT_DEVICE"))
                        .subscribe(message -> {
                            DLog.e(TAG, "need connect device: " + message.getContent());
                            BluetoothDevice device = (BluetoothDevice) message.getContent();
                            // Devices are compared by name. The same name goes straight to the
                            // operation screen. A different one asks, through a dialog, to drop
                            // the current link; confirming cancels it and connects the new device,
                            // and declining does nothing.
                            Optional<BluetoothDevice> connectedDevice = deviceManager.onConnected.getValue();
                            if (!connectedDevice.isEmpty()) {
                                if (device.getName().equals(connectedDevice.get().getName())) {
                                    gotoOperation();
                                } else {
                                    UI.alert(getActivity(),
                                            R.string.some_connected,
                                            R.string.disconnect_ask,
                                            (dlg) -> {
                                                deviceManager.cancelConnect(connectedDevice.get());
                                                startConnect(device);
                                            }, (dlg) -> {
                                            });
                                }
                            } else {
                                startConnect(device);
                            }
                        })

        );

    }

    /**
     * Stops scanning and shows the progress HUD, then races the connect result (delayed 500 ms)
     * against the first onConnectFailed emission; take(1) keeps whichever arrives first.
     */
    private void startConnect(BluetoothDevice device) {
        stopScan();
        showHud(R.string.try_connecting);
        BleDeviceManager deviceManager = BleDeviceManager.getInstance(getActivity());
        mConnectDisposable = mViewModel.connect(device)
                .delay(500, TimeUnit.MILLISECONDS)
                .mergeWith(
                        deviceManager.onConnectFailed.doOnNext(d -> {
                            DLog.e(TAG, "############## onConnectFailed");
                        }).first(device)
                )
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connectedDevice -> {
                            // A failure emission also reaches this callback, so onIsConnected, not
                            // the winning source, decides between publishing DEVICE_CONNECTED and
                            // reporting failure.
                            if (deviceManager.onIsConnected.getValue()) {
                                DLog.e(TAG, "connect ok, publish...");
                                RxPublisher.getInstance().publish("DEVICE_CONNECTED", connectedDevice);
                            } else {
                                onConnectFailed("onConnectFailed");
                            }
                        },
                        throwable -> onConnectFailed(throwable.getMessage())
                );
    }

    /**
     * Dismisses the HUD and shows a toast; msg is only logged.
     */
    private void onConnectFailed(String msg) {
        DLog.e(TAG, "连接失败: " + msg);
        hideHud();
        UI.toast(getActivity(), R.string.fail_to_connect);
    }


    /**
     * At most one HUD exists at a time, because showHud dismisses any previous one.
     */
    private KProgressHUD progressHUD;

    private void gotoOperation() {
        startActivity(new Intent(getActivity(), OperationActivity.class));
    }

    private void showHud(int messageRes) {
        hideHud();
        progressHUD = UI.showProgressHud(getActivity(), messageRes);
    }

    private void hideHud() {
        if (progressHUD != null) progressHUD.dismiss();
        progressHUD = null;
    }

    private void unbindViews() {
        if (mScanDisposable != null) mScanDisposable.dispose();
        if (mScannedDisposable != null) mScannedDisposable.dispose();
        if (mDisposables != null) {
            for (Disposable d : mDisposables) {
                d.dispose();
            }
            mDisposables = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Message subscriptions are bound before scanning starts, so a CONNECT_DEVICE message
        // arriving once the list fills is not missed.
        bindViews();
        // startScan leaves the spinner on when it returns false, so it is turned off here.
        if (!startScan()) mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindViews();
        // mConnectDisposable is left running here; only onDestroy drops it.
        stopScan();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScan();
        // Cancels a connection attempt still in flight when the fragment goes away.
        if (mConnectDisposable != null) mConnectDisposable.dispose();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean checkLocation() {
        // Request code 0x01 goes to UI.checkOrGotoLocation; its boolean gates every scan start.
        return UI.checkOrGotoLocation(getActivity(), 0x01);
    }

    private boolean checkBluetooth() {
        // Bluetooth uses request code 0, separate from location's 0x01.
        return UI.checkOrGotoBluetooth(getActivity(), 0);
    }
}
