/*
 * Checks the frames BleDeviceTalk writes to a connected FakeMassager, in order and byte for byte.
 * It also checks how BleDeviceTalk behaves when disconnected or when the device refuses commands.
 * Each test connects through BleDeviceManager and waits on isConnected before sending, and
 * massager.writes() records every frame the device receives. Refused commands must not surface in
 * rxErrors.
 */
package com.evvirio.neckmassager.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.evvirio.neckmassager.AppTestBase;
import com.evvirio.neckmassager.model.HeatMode;
import com.evvirio.neckmassager.model.MassageMode;
import com.evvirio.neckmassager.model.OperationData;
import java.util.List;
import org.junit.Test;

public class BleDeviceTalkTest extends AppTestBase {
  @Test
  public void eachCallSendsItsFrame() {
    BleDeviceTalk talk = BleDeviceTalk.getInstance(app);
    BleDeviceManager.getInstance(app).connect(massager.device());
    waitFor("connected", talk::isConnected);
    // start writes five frames; the values 7 and 12 in the third and fourth frames come from the
    // strength and time given to OperationData.
    talk.start(new OperationData(7, MassageMode.KNOCK, HeatMode.HIGH, 12));
    waitFor("running", () -> massager.writes().size() == 5);
    talk.setLock(true).subscribe();
    talk.setRefresh(false).subscribe();
    talk.setMute(false).subscribe();
    talk.syncLanguage(1).subscribe();
    talk.beginTalk().subscribe();
    talk.calibrate().subscribe();
    talk.shutDown().subscribe();
    waitFor("all sent", () -> massager.writes().size() == 12);
    // The last seven frames follow the order of the calls above; syncLanguage's frame is the only
    // two-byte one.
    int[][] frames = {{0xf2, 1, 0}, {0xf4, 3, 0}, {0xf3, 7, 0}, {0xf7, 12, 0}, {0xf1, 1, 0}, {0xf5, 1, 0},
        {0xf6, 0, 0}, {0xf8, 1}, {0xfa, 1, 0}, {0xfb, 1, 0}, {0xfc, 0, 0}, {0xf9, 0, 0}};
    List<byte[]> writes = massager.writes();
    for (int i = 0; i < frames.length; i++) {
      byte[] expected = new byte[frames[i].length];
      for (int j = 0; j < expected.length; j++) expected[j] = (byte) frames[i][j];
      assertArrayEquals("frame " + i, expected, writes.get(i));
    }
    // After shutDown the device drops the link.
    waitFor("link dropped by the shut down", () -> !talk.isConnected());
  }

  @Test
  public void stopSendsStopThenNotRunningAndNothingWhileDisconnected() {
    BleDeviceTalk talk = BleDeviceTalk.getInstance(app);
    // Without a connection, setParams completes with false instead of writing.
    assertFalse(talk.setParams(new byte[] {(byte) 0xf3, 1, 0}).blockingGet());
    BleDeviceManager.getInstance(app).connect(massager.device());
    waitFor("connected", talk::isConnected);
    massager.clearWrites();
    // stop writes two frames: the first carries 6 as its value, the second is 0xf1 with 0.
    talk.stop();
    waitFor("stopped", () -> massager.writes().size() == 2);
    assertEquals(6, massager.writes().get(0)[1]);
    assertArrayEquals(new byte[] {(byte) 0xf1, 0, 0}, massager.writes().get(1));
  }

  @Test
  public void refusedCommandsInsideStopAndModeAreHandled() {
    BleDeviceTalk talk = BleDeviceTalk.getInstance(app);
    BleDeviceManager.getInstance(app).connect(massager.device());
    waitFor("connected", talk::isConnected);
    // Refresh is switched on first so that stop also has a refresh-off frame to send.
    talk.setRefresh(true).subscribe();
    waitFor("refresh on", talk.onRefreshChanged::getValue);
    // The massager refuses these codes; setMode still sends its strength reset, and stop still
    // goes on to its later frames after a refusal.
    massager.refused.addAll(List.of(0xf1, 0xf3, 0xf6));
    talk.setMode(MassageMode.KNOCK).subscribe();
    waitFor("strength reset refused", () -> wrote(0xf3, 1));
    talk.stop();
    waitFor("not running and refresh off refused", () -> wrote(0xf1, 0) && wrote(0xf6, 0));
    // Now stop's first frame is refused too, and rxErrors must still stay empty.
    massager.refused.add(0xf2);
    massager.clearWrites();
    talk.stop();
    waitFor("stop refused", () -> wrote(0xf2, 6));
    runFor(200);
    assertEquals(List.of(), rxErrors);
  }

  @Test
  public void aNamelessDeviceIsNoStudent() {
    // A device with no name must connect without error and leave student mode off.
    shadowOf(massager.device()).setName(null);
    BleDeviceTalk talk = BleDeviceTalk.getInstance(app);
    BleDeviceManager.getInstance(app).connect(massager.device());
    waitFor("connected", talk::isConnected);
    runFor(200);
    assertFalse(talk.onIsStudentMode.getValue());
    assertEquals(List.of(), rxErrors);
  }
}
