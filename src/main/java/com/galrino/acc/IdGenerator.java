/*
 * Gives each call the next value of one process-wide atomic counter, starting at 1, so concurrent
 * callers get distinct numbers.
 */
package com.galrino.acc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, for PendingIntents.
 */
public final class IdGenerator
{
  private static final AtomicInteger lastId = new AtomicInteger();

  private IdGenerator()
  {
  }

  public static int next()
  {
    return lastId.incrementAndGet();
  }
}
