/*
 * Runs network tasks one at a time on a single-thread executor and keeps one process-wide
 * instance. Tasks marked unique are tracked by their DataType. Adding one while another of the
 * same type is pending returns the pending future instead of queuing a duplicate, and afterExecute
 * removes that entry when the task ends. addTask and the cleanup share the manager's lock.
 */
package com.evvirel.net;

import com.evvirel.vieshow.ApplicationSettings;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataRetrievalManager {

   public enum DataType {
      NULL,
      ID_LOG_INOUT,
      ID_LOG_INOUT_MEMBER,
      ID_LOG_INOUT_NONMEMBER,
      ID_RETRIEVE_INITIAL,
      ID_BOOKING_PREDATA,
      ID_BOOKING_DETAIL,
      ID_BOOKING_PROCESS,
      ID_BOOKING_SEATING,
      ID_BOOKING_FINAL,
      ID_BOOKING_CANCEL,
      ID_RETRIEVE_EVENTS,
      ID_RETRIEVE_RECORDS,
      ID_RETRIEVE_THEATER,
      ID_CANCEL_BOOKING,
      ID_ALL_RATINGS,
      ID_MOVIE_RATING,
      ID_RATE_MOVIE
   }

   private final HashMap<Future<Void>, DataRetrievalTask> futuresToTasks = new HashMap<Future<Void>, DataRetrievalTask>();
   /**
    * Holds at most one pending unique task per DataType.
    */
   private final EnumMap<DataType, Future<Void>> runningTasks = new EnumMap<DataType, Future<Void>>(
         DataType.class);

   /**
    * One worker and a queue bounded at 32, so once a task is running and 32 are queued, submit
    * throws RejectedExecutionException under the default policy.
    */
   private final ExecutorService exe = new ThreadPoolExecutor(1, 1, 30,
         TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(32)) {

      @Override
      protected void afterExecute(Runnable r, Throwable t) {
         super.afterExecute(r, t);
         // Locks the manager, as addTask does, so a task that ends at once is cleared after its put.
         synchronized (DataRetrievalManager.this) {
            DataRetrievalTask task = futuresToTasks.get(r);
            if (task != null && task.isUnique) {
               futuresToTasks.remove(r);
               runningTasks.remove(task.id);
            }
         }
      }
   };

   private final ApplicationSettings app;
   private static DataRetrievalManager _networkManager;

   /**
    * Returns null until getInstance(app) has created the instance.
    */
   public static DataRetrievalManager getInstance() {
      return _networkManager;
   }

   /**
    * Creates the instance on the first call; later calls ignore app and return the existing one.
    */
   public static DataRetrievalManager getInstance(ApplicationSettings app) {
      if (_networkManager == null) {
         _networkManager = new DataRetrievalManager(app);
      }
      return _networkManager;
   }

   private DataRetrievalManager(ApplicationSettings app) {
      this.app = app;
   }

   public ApplicationSettings getApplicationSettings() {
      return app;
   }

   public synchronized Future<Void> addTask(DataRetrievalTask task) {
      Future<Void> future;
      // A duplicate unique task is not submitted; its caller gets the stored future of the first
      // task.
      if (task.isUnique && runningTasks.containsKey(task.id)) {
         future = runningTasks.get(task.id);
      } else {
         Future<Void> submitted = (Future<Void>) exe.submit(task);
         DataRetrievalFuture retrievalFuture = new DataRetrievalFuture(task, submitted);
         if (task.isUnique) {
            // Only unique tasks are recorded; others can be queued any number of times, up to the
            // queue bound.
            runningTasks.put(task.id, retrievalFuture);
            futuresToTasks.put(retrievalFuture.getFuture(), task);
         }
         future = submitted;
      }
      return future;
   }

   /**
    * Stops new submissions, while tasks already queued still run.
    */
   public void shutdown() {
      exe.shutdown();
   }
}
