package com.zenvira.library;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides an interface to run a background task and give callbacks once completed or to indicate
 * the task has started.
 */
public class BackgroundTask {

    public static final String TAG = "BackgroundTask";

    private static ExecutorService _executor;

    /**
     * Executes the task and notifies listener when completed.
     *
     * @param task task to execute.
     * @param callbackHandle handler to notify on completed.
     * @param listener callback on the callback thread once complete.
     */
    private static void execute(final Runnable task, final Handler callbackHandle, final TaskListener listener) {
        // Lazily created without locking; run() only calls this from the main looper, so creation
        // happens on one thread.
        if (_executor == null) {
            _executor = Executors.newSingleThreadExecutor();
        }
        // The Thread is only used as a Runnable; the single-thread executor runs it, so tasks run
        // one at a time in post order and no new thread starts.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Run the task on this thread
                task.run();

                // Notify listener of completion
                notifyCompleted(callbackHandle, listener);
            }
        });
        _executor.execute(thread);
    }

    /**
     * Notifies the listener that the task was completed.
     *
     * @param handler handler for main thread callback.
     * @param listener callback listener for completion update.
     */
    private static void notifyCompleted(Handler handler, final TaskListener listener) {
        if (listener == null) return;

        // The handler is bound to the main looper in run(), so onTaskCompleted always runs on the
        // main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Now on the handler's thread, notify the listener
                listener.onTaskCompleted();
            }
        });
    }

    /**
     * Executes a Runnable on a background thread.
     *
     * @param task task to execute.
     */
    public static void run(Runnable task) {
        run(task, null);
    }

    /**
     * Executes a Runnable on a background thread.
     *
     * @param task task to execute.
     * @param listener listener to notify at init and completion.
     */
    public static void run(final Runnable task, final TaskListener listener) {

        if (task == null) {
            Log.e(TAG, "Ignoring invalid task.");
            return;
        }

        // Posting even from the main thread delays onTaskStarting and the start of work until the
        // current main-loop message finishes.
        final Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new Runnable() {
            @Override
            public void run() {

                // We are on the main thread, notify listener can start
                if (listener != null) {
                    listener.onTaskStarting();
                }

                // Execute the task
                execute(task, handle, listener);
            }
        });
    }

    /**
     * Represents callback interface for task.
     */
    public interface TaskListener {

        /**
         * Callback on the main thread before the task starts.
         */
        void onTaskStarting();

        /**
         * Callback on the main thread when task has completed.
         */
        void onTaskCompleted();
    }
}
