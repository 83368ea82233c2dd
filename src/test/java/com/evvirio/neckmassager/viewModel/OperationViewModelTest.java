/*
 * Plain JUnit checks of OperationViewModel's static helpers. leftTime shows total minutes less
 * elapsed seconds as mm:ss, and the option lists have the sizes and order the device sync relies
 * on.
 */
package com.evvirio.neckmassager.viewModel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OperationViewModelTest {
  @Test
  public void leftTimeCountsDownFromTheTotalAndStopsAtZero() {
    assertEquals("05:00", OperationViewModel.leftTime(5, 0));
    assertEquals("04:57", OperationViewModel.leftTime(5, 3));
    assertEquals("30:00", OperationViewModel.leftTime(30, 0));
    // 1 minute is 60 s, so 61 s elapsed would leave -1 s; the result stays at 00:00.
    assertEquals("00:00", OperationViewModel.leftTime(1, 61));
  }

  @Test
  public void wheelPositionsMapAsTheDeviceSyncReadsThem() {
    // time: position = minutes - 1; strength: position = level; six modes in ordinal order
    assertEquals(30, OperationViewModel.TIME_OPTIONS.size());
    assertEquals(15, (int) OperationViewModel.TIME_OPTIONS.get(14));
    assertEquals(18, OperationViewModel.STRENGTH_OPTIONS.size());
    assertEquals(6, OperationViewModel.getModeCount());
    for (int i = 0; i < 6; i++) assertEquals(i, OperationViewModel.MODE_OPTIONS.get(i).ordinal());
  }
}
