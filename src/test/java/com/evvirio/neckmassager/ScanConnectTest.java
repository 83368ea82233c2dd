/*
 * Drives the scan-and-connect flow end to end against FakeMassager devices. Each test launches
 * ScannerActivity, waits for rows in its RecyclerView and taps them, then checks what
 * BleDeviceManager and AppUtil record. Each test starts from the shared massager of AppTestBase
 * and adds a second FakeMassager where a competing device is needed. That second device is closed
 * at the end of the test so later tests do not discover it. Delays such as the empty-view timeout
 * and connection retries are waited out with runFor and waitFor.
 */
package com.evvirio.neckmassager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.TextView;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.communication.BleDeviceManager;
import com.evvirio.neckmassager.util.AppUtil;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import standin.FakeMassager;

public class ScanConnectTest extends AppTestBase {
  @Test
  public void scanListsMassagersRenamedWithRssiAndKeepsOthersOut() {
    // This device's advertised name is not a massager's, so the scan must keep it out of the list
    // even though it is powered on.
    FakeMassager other = new FakeMassager("Speaker-7", "C0:FF:EE:00:00:02", -70);
    other.powerOn();
    ScannerActivity scanner = launch(ScannerActivity.class);
    RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
    waitFor("the massager listed", () -> list.getChildCount() > 0);
    // The extra 500 ms after the first row gives the second device time to be reported, so the
    // count of 1 shows it was filtered rather than not yet seen.
    runFor(500);
    assertEquals(1, list.getAdapter().getItemCount());
    // Row 0 is the shared massager: its name is shown as Carelife-0001 and its signal as the bare
    // RSSI number.
    assertEquals("Carelife-0001", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
    assertEquals("-52", ((TextView) list.getChildAt(0).findViewById(R.id.device_signal)).getText().toString());
    other.close();
  }

  @Test
  public void tappingTheRowConnectsSavesTheMacAndOpensOperation() {
    connect();
    assertTrue(massager.isConnected());
    // The connected device's MAC is persisted, and a frame 0xfb with value 1, labelled begin talk,
    // is written after connecting.
    assertEquals(massager.mac, AppUtil.getLastDeviceMac(app));
    assertTrue("begin talk", wrote(0xfb, 1));
  }

  @Test
  public void emptyViewShowsAfterTenSecondsAndRefreshScansAgain() {
    // With the massager off the scan finds nothing, so the empty view appears after its timeout;
    // refresh must hide it at once, before any new result arrives.
    massager.powerOff();
    ScannerActivity scanner = launch(ScannerActivity.class);
    waitFor("empty view", () -> view(scanner, R.id.empty_view).getVisibility() == View.VISIBLE);
    massager.powerOn();
    click(scanner, R.id.refresh_btn);
    assertEquals(View.GONE, view(scanner, R.id.empty_view).getVisibility());
    RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
    waitFor("the massager listed", () -> list.getChildCount() > 0);
  }

  @Test
  public void aStoppedScanScreenNoLongerFollowsDiscoveries() {
    ScannerActivity scanner = launch(ScannerActivity.class);
    RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
    waitFor("the massager listed", () -> list.getChildCount() > 0);
    // One refresh shows the screen still follows discoveries while started; after stop, a fresh
    // startDiscovery that finds a second device must leave the adapter at one row.
    click(scanner, R.id.refresh_btn);
    waitFor("listed again", () -> list.getChildCount() > 0);
    stop(scanner);
    FakeMassager other = new FakeMassager("M6-0002", "C0:FF:EE:00:00:02", -60);
    other.powerOn();
    BleDeviceManager.getInstance(app).startDiscovery();
    runFor(500);
    assertEquals(1, list.getAdapter().getItemCount());
    other.close();
  }

  @Test
  public void retryingAgainReplacesTheEarlierRetries() {
    // No onConnectFailed emission is allowed across the 9.5 s after the two calls; once
    // connections are accepted again, the retries still running must reach onIsConnected.
    massager.setAcceptConnections(false);
    BleDeviceManager bdm = BleDeviceManager.getInstance(app);
    List<BluetoothDevice> failed = new CopyOnWriteArrayList<>();
    bdm.onConnectFailed.subscribe(failed::add);
    bdm.connectWithRetry(massager.device());
    runFor(1500);
    bdm.connectWithRetry(massager.device());
    runFor(8000);
    assertEquals(List.of(), failed);
    massager.setAcceptConnections(true);
    waitFor("connected", bdm.onIsConnected::getValue);
  }

  @Test
  public void anotherDeviceWhileConnectedAsksBeforeSwitching() {
    // connect() returns the operation screen, which is stopped so a new scanner can be launched
    // while the link to the first massager stays up.
    stop(connect());
    FakeMassager second = new FakeMassager("M6-0002", "C0:FF:EE:00:00:02", -60);
    second.powerOn();
    ScannerActivity scanner = launch(ScannerActivity.class);
    RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
    waitFor("both listed", () -> list.getChildCount() == 2);
    // The connected device's row shows the already-connected text in its signal field in place of
    // an RSSI.
    assertEquals(app.getString(R.string.already_connected),
        ((TextView) list.getChildAt(0).findViewById(R.id.device_signal)).getText().toString());
    // Tapping the other device asks before dropping the current link; confirming switches the
    // connection and saves the new MAC.
    list.getChildAt(1).performClick();
    idle();
    TextView message = latestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
    assertEquals(app.getString(R.string.disconnect_ask), message.getText().toString());
    confirm();
    waitFor("switched", () -> second.isConnected() && !massager.isConnected());
    assertEquals(second.mac, AppUtil.getLastDeviceMac(app));
    second.close();
  }

  @Test
  public void refusedConnectionToastsAfterTheRetries() {
    // Every connection attempt is refused, so after the retries the scanner toasts the failure and
    // starts no other activity.
    massager.setAcceptConnections(false);
    ScannerActivity scanner = launch(ScannerActivity.class);
    RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
    waitFor("the massager listed", () -> list.getChildCount() > 0);
    list.getChildAt(0).performClick();
    waitFor("failure toast", () -> app.getString(R.string.fail_to_connect).equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(scanner).getNextStartedActivity());
  }
}
