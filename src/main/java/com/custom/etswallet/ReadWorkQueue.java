/*
 * Runs read tasks on a given executor and uses a semaphore to cap how many are queued or running
 * at once. It exposes each task's deadline to the code the task calls through a thread-local. It
 * also decides whether a batch of RPC method names counts as read-only.
 */
package com.custom.etswallet;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

final class ReadWorkQueue {
  interface CheckedTask {
    void run() throws Exception;
  }

  private static final ThreadLocal<ReadDeadline> CURRENT = new ThreadLocal<>();

  private final Executor executor;
  private final Semaphore permits;

  ReadWorkQueue(Executor executor, int capacity) {
    if (capacity < 1) throw new IllegalArgumentException("Invalid read capacity");
    this.executor = executor;
    this.permits = new Semaphore(capacity);
  }

  static ReadDeadline currentDeadline() {
    return CURRENT.get();
  }

  static boolean isReadOnlyRpc(List<String> methods, Set<String> safeMethods) {
    if (methods.isEmpty() || methods.size() > 10) return false;
    for (String method : methods) {
      // eth_sendRawTransaction is refused even if the safe set contains it; an empty batch or one
      // with more than 10 methods is not read-only.
      if (!safeMethods.contains(method) || "eth_sendRawTransaction".equals(method)) return false;
    }
    return true;
  }

  void execute(ReadDeadline deadline, CheckedTask task, Consumer<Exception> onFailure) {
    // Non-blocking: when all permits are taken the call rejects at once instead of waiting.
    if (!permits.tryAcquire()) throw new RejectedExecutionException("读取请求较多，请稍后刷新。");
    AtomicBoolean released = new AtomicBoolean();
    // Returns the permit exactly once, whether the task ran or the executor threw.
    Runnable releaseOnce = () -> {
      if (released.compareAndSet(false, true)) permits.release();
    };
    try {
      executor.execute(() -> {
        try {
          CURRENT.set(deadline);
          // A deadline already spent fails here without running the task, and its Expired goes to
          // onFailure.
          deadline.check();
          task.run();
        } catch (Exception error) {
          onFailure.accept(error);
        } finally {
          // Cleared so a pooled thread does not hand this deadline to a later task.
          CURRENT.remove();
          releaseOnce.run();
        }
      });
    } catch (RuntimeException error) {
      releaseOnce.run();
      throw error;
    }
  }
}
