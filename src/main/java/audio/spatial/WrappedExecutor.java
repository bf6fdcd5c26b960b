/*
 * Executor that hands each runnable straight to the wrapped service; the stored KeyFunction is
 * kept, but execute never reads it.
 */
package audio.spatial;

import app.compat.KeyFunction;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class WrappedExecutor implements Executor {

  public final Executor delegate;
  public final KeyFunction sequencer;

  public WrappedExecutor(ExecutorService executor, KeyFunction sequenceNumber) {
    delegate = executor;
    this.sequencer = sequenceNumber;
  }

  @Override
  public void execute(Runnable runnable) {
    delegate.execute(runnable);
  }
}
