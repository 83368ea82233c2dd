/*
 * Process-wide holder of one RxAndroidBle client that scans for BLE devices, connects to them and
 * reports state through Rx subjects. Scans collect unique results into a list pushed on
 * onDiscoveries; connect() publishes the connection and device on onConnection and onConnected,
 * which also sets onIsConnected. Each failed or dropped connection emits onDisconnectError, which
 * connectWithRetry turns into delayed reconnects until its limit, then onConnectFailed.
 * reconnect() chains a MAC-filtered scan with connectWithRetry.
 */
package com.evvirio.neckmassager.communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.evvirio.neckmassager.config.AppConfig;
import com.evvirio.neckmassager.util.DLog;
import com.evvirio.neckmassager.util.Optional;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A singleton of the global BLE device manager
 */
public class BleDeviceManager {

  public static final String TAG = "BleDeviceManager";

  private static BleDeviceManager sInstance = null;

  /**
   * Double-checked lazy creation; only the context passed on the first call is kept, and later
   * ones are ignored.
   */
  public static BleDeviceManager getInstance(Context context) {
    if (sInstance == null) {
      synchronized(BleDeviceManager.class) {
        if (sInstance == null) {
          sInstance = new BleDeviceManager(context);
        }
      }
    }
    return sInstance;
  }

  private RxBleClient mRxBleClient = null;
  private Context mContext = null;

  ///////////////////////////////////////////////////////////////////////////////////////////
  /// Bluetooth Discovery
  ///////////////////////////////////////////////////////////////////////////////////////////

  private Disposable mDiscoveryDisposable = null;
  private ArrayList<ScanResult> mDiscoveries = new ArrayList<>();
  /**
   * Replays the latest list to new subscribers; the same list instance is mutated and re-emitted
   * as devices arrive.
   */
  public final BehaviorSubject<ArrayList<ScanResult>> onDiscoveries = BehaviorSubject.createDefault(mDiscoveries);
  public final PublishSubject<Boolean> onFoundDevice = PublishSubject.create();


  ///////////////////////////////////////////////////////////////////////////////////////////
  /// Bluetooth Connection
  ///////////////////////////////////////////////////////////////////////////////////////////

  private BluetoothDevice mConnectedDevice = null;
  public final BehaviorSubject<Optional<BluetoothDevice>> onConnected = BehaviorSubject.createDefault(Optional.empty());
  private Disposable mConnectDisposable = null; // Connect Disposable

  /**
   * Scan result of the most recently connected device, seeded into each new discovery list and
   * cleared when the connection ends or fails.
   */
  private ScanResult mLastScan = null;
  private Disposable mRetryDisposable = null;

  public final BehaviorSubject<Boolean> onIsConnected = BehaviorSubject.createDefault(false);
  public final BehaviorSubject<Optional<RxBleConnection>> onConnection = BehaviorSubject.createDefault(Optional.empty());
  public final PublishSubject<BluetoothDevice> onDisconnectError = PublishSubject.create();
  public final PublishSubject<BluetoothDevice> onConnectFailed = PublishSubject.create();


  private BleDeviceManager(Context context) {
    mRxBleClient = RxBleClient.create(context);
    mContext = context;

    // Keeps onIsConnected in step with onConnection: an empty Optional, including the initial
    // default, gives false, and a held connection gives true.
    onConnection.subscribe((conn) -> onIsConnected.onNext(conn.isNonempty()));
  }

  /////////////////////////////////////////
  /// Discovery & Connection.
  /////////////////////////////////////////

  /**
   * Start to scan bluetooth device
   * @param filter Do something like `return scanResult -> true;` and return is boolean
   */
  public void startDiscovery(Predicate<ScanResult> filter) {
    // Disposes the previous scan before starting a new one, so one startDiscovery scan
    // subscription is live at a time.
    stopDiscovery(); // stop last discovery
    mDiscoveries = new ArrayList<>();

    // Seeding with the last connected device lists it at once, before any advertisement arrives.
    if (mLastScan != null) {
      mDiscoveries.add(mLastScan);
    }

    onDiscoveries.onNext(mDiscoveries);
    mDiscoveryDisposable = mRxBleClient.scanBleDevices(
        new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build())
        .filter(filter == null? result -> true : filter)
        .subscribe(result -> {
          BluetoothDevice newDevice = result.getBleDevice().getBluetoothDevice();
          // Deduplicates by MAC address: a device already in the list, including a seeded one, is
          // not added again.
          if (findScan(mDiscoveries, newDevice.getAddress()) != null) { return; }
          mDiscoveries.add(result);
          DLog.e(TAG, "discoveries: " + mDiscoveries.size() + ", new: " + newDevice.getName());
          onDiscoveries.onNext(mDiscoveries);
        }, t -> DLog.e(TAG, "scan ble error: " + t.getLocalizedMessage()));
  }

  public void startDiscovery() {
    startDiscovery(null);
  }

  public void stopDiscovery() {
    if (mDiscoveryDisposable != null) { mDiscoveryDisposable.dispose(); }
  }

  /**
   * Connect, retrying up to 30 times with a 1s delay after each disconnect error
   */
  public void connectWithRetry(BluetoothDevice device) {
    int[] count = {1};
    // Drops any earlier retry subscription so only one listens on onDisconnectError.
    cancelRetry();
    // take(N), with N = RECONNECT_RETRY, ends after N disconnect errors, each delivered
    // RECONNECT_DELAY seconds late. count reaches 2..N on errors 1..N-1, which reconnect; the Nth
    // error makes it N+1, so no reconnect, and completion then emits onConnectFailed.
    mRetryDisposable = onDisconnectError.take(AppConfig.RECONNECT_RETRY).delay(AppConfig.RECONNECT_DELAY, TimeUnit.SECONDS).subscribe(value -> {
      ++count[0];
      if (count[0] <= AppConfig.RECONNECT_RETRY) {
      connect(device);
      }
    }, (t) -> {
      DLog.e(TAG, "retry error: " + t.getMessage());
      onConnectFailed.onNext(device);
    }, () -> {
      // complete
      DLog.e(TAG, "*************** retry complete");
      onConnectFailed.onNext(device);
    });
    // The first attempt is made immediately; only failures go through the delayed retry path.
    connect(device); // start connect
  }

  /**
   * Discard retry connection
   */
  private void cancelRetry() {
    if(mRetryDisposable != null) {
      DLog.e(TAG,"cancelRetry...");
      mRetryDisposable.dispose();
    }
  }

  /**
   * Connect the specified bluetooth device
   * @param device bluetooth device
   */
  public void connect(BluetoothDevice device) {
    Optional<BluetoothDevice> connectedDevice = onConnected.getValue();
    // When a device is held, the same instance returns at once, while a different one only tears
    // down the current connection and returns without connecting, so the new device needs another
    // call.
    if (connectedDevice != null && connectedDevice.get() != null) {
      if (connectedDevice.get() == device) return;
      cancelConnect(connectedDevice.get());
      return;
    }

    // Connect and discover services
    mConnectDisposable = mRxBleClient.getBleDevice(device.getAddress())
        .establishConnection(false)
        .doOnDispose(() -> {
          // Runs when the connection subscription is disposed, for example by cancelConnect, and
          // clears the published state so onIsConnected becomes false.
          DLog.e(TAG, "connect dispose~~~");
          onConnected.onNext(Optional.empty());
          onConnection.onNext(Optional.empty());
          mLastScan = null;
        })
        .flatMap(connection -> {
          // Remembers the scan result of the device being connected so the next startDiscovery
          // seeds the list with it; nothing is recorded if it is not in the current list.
          for (ScanResult result: mDiscoveries) {
            if (device.getAddress().equals(result.getBleDevice().getMacAddress())) {
              mLastScan = result;
              break;
            }
          }
          return Observable.just(connection);
        }).subscribe(connection -> {
          // A successful connection ends the retry listener, so later disconnect errors no longer
          // trigger reconnects.
          cancelRetry();
          onConnection.onNext(Optional.of(connection));
          onConnected.onNext(Optional.of(device));
          DLog.e(TAG, "connect device and discovery services success!");
        }, throwable -> {
          // A failed or dropped connection clears state and emits onDisconnectError, which drives
          // connectWithRetry's next attempt.
          onConnection.onNext(Optional.empty());
          onConnected.onNext(Optional.empty());
          onDisconnectError.onNext(device);
          mLastScan = null;
          DLog.e(TAG, "connect or discover services error: " + throwable.getMessage());
        }, () -> {
          DLog.e(TAG, "connect and discovery complete!");
        });
  }

  public void cancelConnect(BluetoothDevice device) {
    DLog.ce(TAG, "cancelConnect");
    // Disposing triggers the doOnDispose handler in connect(), which clears onConnected,
    // onConnection and mLastScan.
    if(mConnectDisposable != null){
      mConnectDisposable.dispose();
      mConnectDisposable = null;
    }
  }

  /**
   * Auto reconnect the bluetooth device with mac address
   * @param macAddress macAddress of the device
   * @param timeout timeout time
   * @param timeUnit timeunit
   * @return Observable<Optional<BluetoothDevice>>, filtered from
   * {@link BleDeviceManager#onConnected}
   */
  public Observable<Optional<BluetoothDevice>> reconnect(
      String macAddress,
      int timeout,
      TimeUnit timeUnit)
  {
    // Only scan results for the target MAC are added. If no list holding that MAC arrives within
    // the timeout, the returned Observable fails with a timeout error.
    startDiscovery(result ->
        result.getBleDevice().getMacAddress().equals(macAddress));
    // A list passes once it holds the target MAC, which is immediate when it was the last
    // connected device.
    return onDiscoveries
        .filter(deviceList -> findScan(deviceList, macAddress) != null)
        .timeout(timeout, timeUnit)
        .take(1)
        .map(deviceList -> findScan(deviceList, macAddress))
        .flatMap(scanResult -> {
          // Once found, connection starts with retries; the returned stream emits each device
          // published on onConnected and does not complete, and the scan keeps running.
          onFoundDevice.onNext(true);
          connectWithRetry(scanResult.getBleDevice().getBluetoothDevice());
          return onConnected.filter(Optional::isNonempty);
        });
  }

  /**
   * The scan of the device with this MAC in the list, or null.
   */
  private static ScanResult findScan(ArrayList<ScanResult> deviceList, String macAddress) {
    // Linear search comparing MAC strings with equals; returns the first match.
    for (ScanResult result: deviceList) {
      if (result.getBleDevice().getMacAddress().equals(macAddress)) { return result; }
    }
    return null;
  }

}
