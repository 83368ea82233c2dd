/*
 * Checks how DeviceInfo reads a status frame byte by byte, including short frames, and that
 * Optional.empty().get() yields null.
 */
package com.evvirio.neckmassager.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirio.neckmassager.util.Optional;
import org.junit.Test;

public class ModelRulesTest {
  @Test
  public void fullStatusFrameIsParsed() {
    // By index: 1 battery 55, 2 charging, 3 mode 4 (MASSAGE), 4 strength 9, 5 heat 2 (MIDDLE), 6
    // lock, 7 refresh, 8 time 25, 9 touch 0 (not touching), 11 running 1.
    DeviceInfo info = new DeviceInfo(new byte[] {0, 55, 1, 4, 9, 2, 1, 1, 25, 0, 0, 1});
    assertEquals(55, info.getBattery());
    assertTrue(info.isCharging());
    assertEquals(MassageMode.MASSAGE, info.getMode());
    assertEquals(9, info.getStrength());
    assertEquals(HeatMode.MIDDLE, info.getHeat());
    assertTrue(info.isLockMode() && info.isRefreshMode());
    assertEquals(25, info.getTime());
    assertFalse(info.isOnTouch());
    assertTrue(info.hasRunningStatus() && info.isRunning());
  }

  @Test
  public void shortFramesDefaultTheTrailingFields() {
    // A six-byte frame ends at the heat byte, so lock, refresh, time and running fall back to off
    // or 0 and touch to true; mode 6 reads as STOP and heat 9 as NONE.
    DeviceInfo info = new DeviceInfo(new byte[] {0, 80, 0, 6, 3, 9});
    assertEquals(MassageMode.STOP, info.getMode());
    assertEquals(HeatMode.NONE, info.getHeat());
    assertFalse(info.isLockMode() || info.isRefreshMode());
    assertEquals(0, info.getTime());
    assertTrue(info.isOnTouch());
    assertFalse(info.hasRunningStatus() || info.isRunning());
  }

  @Test(expected = ArrayIndexOutOfBoundsException.class)
  public void frameWithoutTheHeatByteIsRefused() {
    // A five-byte frame lacks index 5, which the constructor reads, so it throws.
    new DeviceInfo(new byte[] {0, 80, 0, 1, 3});
  }

  @Test
  public void emptyOptionalGetsNull() {
    assertNull(Optional.empty().get());
    assertTrue(Optional.empty().isEmpty() && Optional.of(1).isNonempty());
  }
}
