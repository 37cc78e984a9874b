/*
 * Tests ReadWorkQueue with a capacity of two, a fake clock and an executor that only parks work in
 * a deque. Each test decides when queued reads run, whether the handoff fails and how much time
 * has passed. Both results and failures are appended to seen, so their order can be asserted.
 */
package com.custom.etswallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class ReadWorkQueueTest {
  private final AtomicLong nanos = new AtomicLong();
  private final List<Object> seen = new ArrayList<>();
  // Holds work until the test runs it, or refuses it while refusing is set.
  private final Deque<Runnable> pending = new ArrayDeque<>();
  private boolean refusing;
  private final ReadWorkQueue queue = new ReadWorkQueue(work -> {
    if (refusing) throw new RejectedExecutionException("shut down");
    pending.add(work);
  }, 2);

  private void submit(ReadWorkQueue.CheckedTask task) {
    // Each read gets its own 100 ms deadline from the shared clock, and failures are appended to
    // seen.
    queue.execute(new ReadDeadline(100, nanos::get), task, seen::add);
  }

  @Test
  public void runsTheTaskWithItsDeadlineAndClearsItAfter() {
    ReadDeadline deadline = new ReadDeadline(100, nanos::get);
    // The deadline is visible through currentDeadline only while the task itself runs; it is not
    // set when execute returns, and it is cleared afterwards.
    queue.execute(deadline, () -> seen.add(ReadWorkQueue.currentDeadline()), seen::add);
    assertTrue(seen.isEmpty());
    pending.remove().run();
    assertEquals(List.of(deadline), seen);
    assertNull(ReadWorkQueue.currentDeadline());
  }

  @Test
  public void capacityRefusesAtOnceAndEachPermitComesBackOnce() {
    submit(() -> {});
    submit(() -> {});
    assertThrows(RejectedExecutionException.class, () -> submit(() -> {}));
    pending.remove().run();
    submit(() -> {});
    assertThrows(RejectedExecutionException.class, () -> submit(() -> {}));

    pending.remove().run();
    // With one read queued, a handoff that the executor refuses passes the executor's own
    // exception through and gives its permit back. Afterwards exactly one more read fits before
    // the capacity of two is reached again.
    refusing = true;
    assertEquals("shut down", assertThrows(RejectedExecutionException.class, () -> submit(() -> {})).getMessage());
    refusing = false;
    submit(() -> {});
    assertThrows(RejectedExecutionException.class, () -> submit(() -> {}));
  }

  @Test
  public void failuresReachOnFailure() {
    IOException error = new IOException("connection reset");
    submit(() -> { throw error; });
    submit(() -> seen.add("ran late"));
    pending.remove().run();
    // The second read waited past its deadline, so it fails without running.
    nanos.set(100_000_000L);
    pending.remove().run();
    assertEquals(2, seen.size());
    assertEquals(error, seen.get(0));
    assertTrue(seen.get(1) instanceof ReadDeadline.Expired);
  }

  @Test
  public void onlyShortBatchesOfSafeMethodsAreReadOnly() {
    Set<String> safe = Set.of("eth_call", "eth_getBalance", "eth_sendRawTransaction");
    assertTrue(ReadWorkQueue.isReadOnlyRpc(Collections.nCopies(10, "eth_call"), safe));
    assertFalse(ReadWorkQueue.isReadOnlyRpc(List.of(), safe));
    assertFalse(ReadWorkQueue.isReadOnlyRpc(Collections.nCopies(11, "eth_call"), safe));
    assertFalse(ReadWorkQueue.isReadOnlyRpc(List.of("eth_call", "eth_sign"), safe));
    // eth_sendRawTransaction is rejected even though the given set lists it, so the check keeps
    // exclusions of its own beyond the set. Batches must also hold between 1 and 10 names.
    assertFalse(ReadWorkQueue.isReadOnlyRpc(List.of("eth_getBalance", "eth_sendRawTransaction"), safe));
  }
}
