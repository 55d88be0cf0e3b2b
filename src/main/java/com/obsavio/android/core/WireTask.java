/*
 * Base for background jobs that run doWork on AsyncTask's THREAD_POOL_EXECUTOR and let another
 * thread block until the work ends. execThreaded creates a one-shot latch and starts the task.
 * doInBackground refuses the main thread or a missing latch, logs any Throwable from doWork and
 * returns null, and counts the latch down in every case. onPostExecute then hands the result to
 * onTaskResult on the UI thread, again logging anything thrown.
 */
package com.obsavio.android.core;

import android.os.AsyncTask;
import android.os.Looper;

import com.obsavio.android.util.Logger2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class WireTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
  private CountDownLatch latch = null;

  private boolean isOnUiThread()
  {
    return Thread.currentThread() == Looper.getMainLooper().getThread();
  }
  
  /**
   * Public method to run on the thread pool.  This should be used in favor of execute().
   * 
   * @param params
   * @return - this
   */
  public WireTask<Params, Progress, Result> execThreaded(Params... params)
  {
    // The latch records a start through execThreaded; AsyncTask still allows only one execution
    // per instance, so a second call fails in executeOnExecutor.
    if(latch == null)
      latch = new CountDownLatch(1);
    
    Logger2.info("WireTask", "----------------------------execThreaded called from " + getClass().getName());
    return (WireTask<Params, Progress, Result>) executeOnExecutor(THREAD_POOL_EXECUTOR, params);
  }
  

  @Override
  protected final Result doInBackground(Params... params)
  {
    if (isOnUiThread())
    {
      Logger2.error("WireTask", "Ran doInBackground on UI Thread. ***********");
      throw new RuntimeException("Ran doInBackground on UI Thread.");
    }

    // Plain execute() never creates the latch, so the task stops here before doWork.
    if (latch == null)
    {
      Logger2.error("WireTask", "You should call execThreaded(...) instead of execute(...) on a WireTask.[][][][][][][][][][]");
      throw new RuntimeException("You should call execThreaded(...) instead of execute(...) on a WireTask.");
    }
    Result result = null;
    try
    {
      Logger2.info("WireTask", "----------------------------Starting the doInBackground for " + getClass().getName());
      result = doWork(params);
    }
    catch (Throwable t)
    {
      Logger2.wtf("WireTask", t, "Error caught during background thread - this is probably a programmer error: %s.",
          t.getMessage());
    }
    finally
    {
      // Waiters are released even when doWork fails, and before onTaskResult runs.
      latch.countDown();
    }

    return result;
  }

  @Override
  protected final void onPostExecute(Result result)
  {
    try
    {
      onTaskResult(result);
    }
    catch (Throwable t)
    {
      Logger2.wtf("WireTask", t, "Error caught during UI portion of background thread - this is probably a programmer error: %s",
          t.getMessage());
    }
  }

  /**
   * Waits up to 60 seconds for the background work to finish.
   */
  public void awaitCompletion()
  {
    // A task still PENDING was never started, so waiting would only time out.
    if(getStatus() == Status.PENDING)
      throw new RuntimeException("You must run a task before waiting for it.  " + toString());
    if (latch != null)
    {
      try
      {
        // The boolean from await is not checked, so after 60 seconds the caller carries on even if
        // doWork is still running.
        latch.await(60, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
        Logger2.warn("WireTask", "Task " + toString() + " was interrupted.  I'm bailing out.");
        // Restores the interrupt flag so the caller can still see it.
        Thread.currentThread().interrupt();
      }
    }
    else
      Logger2.warn("WireTask", "Null latch while waiting on a task to run!");
  }

  /**
   * Does nothing by default; it runs on the UI thread and receives null if doWork threw.
   */
  protected void onTaskResult(Result result)
  {
  }

  /* Override entry points */
  protected abstract Result doWork(Params... params);
}
