package com.evvirio.neckmassager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;
import com.evvirio.neckmassager.activity.ScannerActivity;
import com.evvirio.neckmassager.util.AppUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import standin.FakeMassager;

public class ScanConnectTest extends AppTestBase {
  @Test
  public void scanListsMassagersRenamedWithRssiAndKeepsOthersOut() {
    FakeMassager other = new FakeMassager("Speaker-7", "C0:FF:EE:00:00:02", -70);
    other.powerOn();
    ScannerActivity scanner = launch(ScannerActivity.class);
    RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
    waitFor("the massager listed", () -> list.getChildCount() > 0);
    runFor(500);
    assertEquals(1, list.getAdapter().getItemCount());
    assertEquals("Carelife-0001", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
    assertEquals("-52", ((TextView) list.getChildAt(0).findViewById(R.id.device_signal)).getText().toString());
    other.close();
  }

  @Test
  public void tappingTheRowConnectsSavesTheMacAndOpensOperation() {
    connect();
    assertTrue(massager.isConnected());
    assertEquals(massager.mac, AppUtil.getLastDeviceMac(app));
    assertTrue("begin talk", wrote(0xfb, 1));
  }

  @Test
  public void refusedConnectionToastsAfterTheRetries() {
    massager.setAcceptConnections(false);
    ScannerActivity scanner = launch(ScannerActivity.class);
    RecyclerView list = scanner.findViewById(R.id.scanner_recycler_view);
    waitFor("the massager listed", () -> list.getChildCount() > 0);
    list.getChildAt(0).performClick();
    waitFor("failure toast", () -> app.getString(R.string.fail_to_connect).equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(scanner).getNextStartedActivity());
  }
}
