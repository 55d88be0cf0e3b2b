package com.obsavio.android.cache;

import com.obsavio.android.util.Logger2;

import java.util.ArrayList;

/**
 * This is singleton class used to manage http connection resources.
 * By default we're allowing 5 concurrent threads to be processed at any
 * point in time from within the process.
 *
 */
public class ConnectionManager
{
   private final ArrayList<Runnable> activeRequests = new ArrayList<Runnable>();
   private final ArrayList<Runnable> queue = new ArrayList<Runnable>();

   private static ConnectionManager instance = null;

   public static ConnectionManager getInstance()
   {
      if (instance == null)
      {
         instance = new ConnectionManager();
      }
      return instance;
   }

   /**
    * Queued first, then started only if fewer than 5 are active. Otherwise it waits until
    * onConnectionComplete() frees a slot.
    */
   public synchronized void enqueue(HttpConnection connection)
   {
      // if logging, log the request
      queue.add(connection);
      if (connection.isLogging())
      {
         connection.logRequest();
      }

      if (activeRequests.size() < 5)
      {
         startNext();
      }
   }

   /**
    * Call with a finished connection. Every path drops it from the active list. A retried one goes
    * to the back of the queue.
    */
   public synchronized void onConnectionComplete(HttpConnection connection)
   {
      // if the connection failed, then re-try it after removing it.
      if (connection.isErrorStatus())
      {
         activeRequests.remove(connection);
         try
         {
            // call the retry method
            connection.retry();
            // re-execute the method
            enqueue(connection);
         }
         catch (HttpRetryException e)
         {
            Logger2.error("ConnectionManager", "Connection failed and can't retry connection to " + connection.getUrl() + ".  " + e.getMessage());
            // this isn't an active request any longer
            activeRequests.remove(connection);
         }
      }
      else
      {
         // otherwise, the request may be complete, and can be reliqued
         activeRequests.remove(connection);
      }

      if (activeRequests.size() < 5)
      {
         startNext();
      }
   }

   private synchronized void startNext()
   {
      if (!queue.isEmpty())
      {
         Logger2.info("ConnectionManager", "ConnetionQueue : "+queue.size());
         // First in, first out. At most one connection starts per call, on its own low-priority
         // thread.
         Runnable connection = queue.get(0);
         queue.remove(0);
         activeRequests.add(connection);
         Thread runner = new Thread(connection, "HttpConnection");
         runner.setPriority(Thread.MIN_PRIORITY);
         runner.start();
      }
   }
}
