/*
 * Checks ReadDeadline against a fake nanosecond clock that starts at zero, with a one-second
 * budget.
 */
package com.custom.etswallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class ReadDeadlineTest {
  private final AtomicLong nanos = new AtomicLong();
  private final ReadDeadline deadline = new ReadDeadline(1000, nanos::get);

  @Test
  public void budgetsTheTimeLeft() throws Exception {
    assertEquals(500, deadline.clampTimeoutMillis(500));
    assertEquals(1000, deadline.clampTimeoutMillis(5000));
    // hasTimeMillis needs strictly more time left than it is asked for: at 0 ms elapsed, 999 fits
    // in the 1000 left, but 1000 does not.
    assertTrue(deadline.hasTimeMillis(999));
    assertFalse(deadline.hasTimeMillis(1000));
    nanos.set(998_800_000L);
    // 1.2 ms left rounds up.
    assertEquals(2, deadline.remainingMillis());
  }

  @Test
  public void refusesBadBudgetsAndTimeouts() {
    // Budgets must lie between 1 and 60000 ms; both ends are probed, and 60000 itself is accepted.
    assertThrows(IllegalArgumentException.class, () -> new ReadDeadline(0, nanos::get));
    assertThrows(IllegalArgumentException.class, () -> new ReadDeadline(60001, nanos::get));
    new ReadDeadline(60000, nanos::get);
    assertThrows(IllegalArgumentException.class, () -> deadline.clampTimeoutMillis(0));
  }

  @Test
  public void everyCallThrowsOnceTheTimeIsUp() {
    // At exactly 1000 ms elapsed the budget counts as spent, so every call throws Expired, even a
    // request for zero milliseconds.
    nanos.set(1_000_000_000L);
    assertThrows(ReadDeadline.Expired.class, deadline::check);
    assertThrows(ReadDeadline.Expired.class, deadline::remainingMillis);
    assertThrows(ReadDeadline.Expired.class, () -> deadline.clampTimeoutMillis(100));
    assertThrows(ReadDeadline.Expired.class, () -> deadline.hasTimeMillis(0));
  }
}
