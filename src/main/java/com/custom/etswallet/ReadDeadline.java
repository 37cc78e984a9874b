/*
 * Tracks a fixed read budget of 1 to 60000 ms against a nanosecond clock, which the constructor
 * can inject, and throws Expired from any query once the budget is spent.
 */
package com.custom.etswallet;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class ReadDeadline {
  private final LongSupplier clock;
  private final long endNanos;

  ReadDeadline(long timeoutMillis) {
    this(timeoutMillis, System::nanoTime);
  }

  ReadDeadline(long timeoutMillis, LongSupplier clock) {
    if (timeoutMillis <= 0 || timeoutMillis > 60000L) throw new IllegalArgumentException("Invalid read budget");
    this.clock = clock;
    this.endNanos = clock.getAsLong() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
  }

  void check() throws Expired {
    remainingMillis();
  }

  int remainingMillis() throws Expired {
    long remaining = endNanos - clock.getAsLong();
    if (remaining <= 0) throw new Expired();
    // Rounds up and never returns 0: 1,500,000 ns left gives (1,500,000 + 999,999) / 1,000,000 = 2
    // ms.
    return (int) Math.max(1, (remaining + 999_999L) / 1_000_000L);
  }

  int clampTimeoutMillis(int requestedMillis) throws Expired {
    if (requestedMillis <= 0) throw new IllegalArgumentException("Invalid socket timeout");
    return Math.min(requestedMillis, remainingMillis());
  }

  boolean hasTimeMillis(long durationMillis) throws Expired {
    long remaining = endNanos - clock.getAsLong();
    if (remaining <= 0) throw new Expired();
    // Strictly greater, so exactly durationMillis left returns false.
    return remaining > TimeUnit.MILLISECONDS.toNanos(durationMillis);
  }

  /**
   * Subclasses SocketTimeoutException so callers that handle socket timeouts also handle a spent
   * budget.
   */
  static final class Expired extends SocketTimeoutException {
    Expired() {
      super("读取等待超时，请稍后刷新。");
    }
  }
}
