/*
 * Stand-in for the BLE neck massager, the device this app drives: no massager exists here. A plain
 * peripheral on Robolectric's Bluetooth shadows that the app's own unmodified code (BleDeviceManager,
 * BleDeviceTalk over RxAndroidBle) scans, connects to, writes and listens to. It advertises a name
 * with an RSSI, applies each OPERATION command to its status and notifies the 12-byte status frame on
 * INFO every AppConfig.DEVICE_INFO_UPDATE_INTERVAL ms while connected. It can be put down, switched
 * off and told to refuse connections or commands; the shut-down command drops the link and stops
 * advertising.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.SystemClock;
import com.evvirio.neckmassager.communication.MassagerCharacteristic;
import com.evvirio.neckmassager.config.AppConfig;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class FakeMassager {
  static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
  static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  static final int LINK_LOST = 0x08, NO_ANSWER = 0x85;

  public final String name, mac;
  private final int rssi;
  private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
  private final BluetoothGattCharacteristic operation = new BluetoothGattCharacteristic(MassagerCharacteristic.OPERATION.getValue(),
      BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
      BluetoothGattCharacteristic.PERMISSION_WRITE);
  private final BluetoothGattCharacteristic info = new BluetoothGattCharacteristic(MassagerCharacteristic.INFO.getValue(),
      BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
      BluetoothGattCharacteristic.PERMISSION_READ);
  /** [1]battery [2]charging [3]mode [4]strength [5]heat [6]lock [7]refresh [8]time [9]picked up [11]running */
  private final byte[] status = {0, 80, 0, 0, 1, 0, 0, 0, 15, 1, 0, 0};
  private final List<byte[]> writes = new CopyOnWriteArrayList<>();
  /** Command codes (first byte) answered with a GATT error and not applied. */
  public final Set<Integer> refused = ConcurrentHashMap.newKeySet();
  public volatile int mute = -1, language = -1;
  private volatile boolean poweredOn, acceptConnections = true;
  private volatile BluetoothGatt gatt;
  private volatile BluetoothGattCallback appCallback;
  private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "fake-massager-radio");
    t.setDaemon(true);
    return t;
  });

  public FakeMassager(String name, String mac, int rssi) {
    this.name = name;
    this.mac = mac;
    this.rssi = rssi;
    info.addDescriptor(new BluetoothGattDescriptor(CCC,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(operation);
    service.addCharacteristic(info);
    radio.scheduleAtFixedRate(this::notifyIfConnected, AppConfig.DEVICE_INFO_UPDATE_INTERVAL,
        AppConfig.DEVICE_INFO_UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
    radio.scheduleAtFixedRate(this::advertiseOnce, 0, 100, TimeUnit.MILLISECONDS);
  }

  /** What a phone offers before the app starts: Bluetooth and location on, permissions granted. */
  public static void prepareEnvironment(Application app) {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    if (pi.requestedPermissions == null) pi.requestedPermissions = new String[0];
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    setLocationEnabled(app, true);
  }

  public static void setLocationEnabled(Application app, boolean on) {
    LocationManager lm = app.getSystemService(LocationManager.class);
    shadowOf(lm).setLocationEnabled(on);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
  }

  public BluetoothDevice device() {
    return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
  }

  /** Switches on: advertises every 100 ms to each running scan and takes connections. */
  public synchronized void powerOn() {
    poweredOn = true;
    acceptConnections = true;
    ShadowBluetoothDevice sd = shadowOf(device());
    sd.setName(name);
    sd.setType(BluetoothDevice.DEVICE_TYPE_LE);
    sd.setGattConnectionInterceptor(this::onConnectGatt);
  }

  private synchronized void advertiseOnce() {
    if (!poweredOn) return;
    byte[] n = name.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream adv = new ByteArrayOutputStream();
    adv.write(2);
    adv.write(0x01);
    adv.write(0x06);
    adv.write(n.length + 1);
    adv.write(0x09);
    adv.write(n, 0, n.length);
    ScanResult r = new ScanResult(device(), ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
        SystemClock.elapsedRealtimeNanos());
    for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
      cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }
  }

  /** Switched off: no more advertising, the link drops. */
  public synchronized void powerOff() {
    poweredOn = false;
    dropConnection();
  }

  public void close() {
    poweredOn = false;
    radio.shutdownNow();
  }

  public void setAcceptConnections(boolean accept) {
    acceptConnections = accept;
  }

  /** The link is lost (the app sees a disconnect error). */
  public void dropConnection() {
    BluetoothGatt g = gatt;
    gatt = null;
    if (g != null) appCallback.onConnectionStateChange(g, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED);
  }

  private void onConnectGatt(BluetoothGatt g) {
    ShadowBluetoothGatt sg = shadowOf(g);
    BluetoothGattCallback cb = sg.getGattCallback();
    if (!acceptConnections || !poweredOn) { // Android answers a while later
      radio.schedule(() -> cb.onConnectionStateChange(g, NO_ANSWER, BluetoothProfile.STATE_DISCONNECTED), 20,
          TimeUnit.MILLISECONDS);
      return;
    }
    sg.addDiscoverableService(service);
    sg.allowCharacteristicNotification(info);
    sg.setGattCallback(new Tap(cb, this));
    appCallback = cb;
    gatt = g;
    sg.notifyConnection(mac);
  }

  public boolean isConnected() {
    BluetoothGatt g = gatt;
    return g != null && !shadowOf(g).isClosed();
  }

  private void notifyIfConnected() {
    if (isConnected()) notifyStatus();
  }

  /** Sends the status frame on INFO now. */
  public synchronized void notifyStatus() {
    BluetoothGatt g = gatt;
    if (g == null) return;
    byte[] frame = status.clone();
    info.setValue(frame);
    appCallback.onCharacteristicChanged(g, info, frame);
  }

  public synchronized int status(int index) {
    return status[index];
  }

  public synchronized void setStatus(int index, int value) {
    status[index] = (byte) value;
  }

  /** Taken off the neck (false) or picked up again. */
  public void setPickedUp(boolean pickedUp) {
    setStatus(9, pickedUp ? 1 : 0);
  }

  /** Every command the app wrote, in order. */
  public List<byte[]> writes() {
    return new ArrayList<>(writes);
  }

  public void clearWrites() {
    writes.clear();
  }

  void onWrite(byte[] cmd) {
    writes.add(cmd);
    if (cmd.length < 2) return;
    int value = cmd[1];
    switch (cmd[0] & 0xff) {
      case 0xf1: setStatus(11, value); break;
      case 0xf2:
        setStatus(3, value);
        if (value == 6) setStatus(11, 0);
        break;
      case 0xf3: setStatus(4, value); break;
      case 0xf4: setStatus(5, value); break;
      case 0xf5: setStatus(6, value); break;
      case 0xf6: setStatus(7, value); break;
      case 0xf7: setStatus(8, value); break;
      case 0xf8: mute = value; break;
      case 0xfa: language = value; break;
      case 0xf9: // acknowledges, then switches off
        radio.schedule(this::powerOff, 200, TimeUnit.MILLISECONDS);
        break;
      default: break;
    }
  }

  /** Forwards the shadows' callbacks to the app; sees each write to OPERATION first. */
  private static final class Tap extends BluetoothGattCallback {
    private final BluetoothGattCallback d;
    private final FakeMassager m;

    Tap(BluetoothGattCallback d, FakeMassager m) {
      this.d = d;
      this.m = m;
    }

    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
      if (c.getUuid().equals(MassagerCharacteristic.OPERATION.getValue())) {
        byte[] cmd = c.getValue() == null ? new byte[0] : c.getValue().clone();
        if (cmd.length > 0 && m.refused.contains(cmd[0] & 0xff)) {
          m.writes.add(cmd);
          s = BluetoothGatt.GATT_FAILURE;
        } else {
          m.onWrite(cmd);
        }
      }
      d.onCharacteristicWrite(g, c, s);
    }
    @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor x, int s) { d.onDescriptorWrite(g, x, s); }
    @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { d.onConnectionStateChange(g, s, n); }
    @Override public void onServicesDiscovered(BluetoothGatt g, int s) { d.onServicesDiscovered(g, s); }
    @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { d.onCharacteristicRead(g, c, s); }
    @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { d.onCharacteristicChanged(g, c); }
    @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor x, int s) { d.onDescriptorRead(g, x, s); }
    @Override public void onMtuChanged(BluetoothGatt g, int mtu, int s) { d.onMtuChanged(g, mtu, s); }
  }
}
