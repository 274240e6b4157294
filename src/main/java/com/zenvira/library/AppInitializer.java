package com.zenvira.library;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides an interface to add tasks that need to be executed at app startup. Tasks are globally
 * added to a list and then executed on a background thread. When all tasks are completed, a
 * listener callback is made, if available. It is safe to update UI in the listener callback.
 */
public class AppInitializer {

    public static final String TAG = "AppInitializer";
    private static AppInitializer _initializer;

    private final ArrayList<InitTask> _tasks = new ArrayList<>();

    /**
     * Constructor.
     */
    private AppInitializer() { }

    /**
     * Provides the shared instance.
     *
     * @return shared instance.
     */
    public synchronized static AppInitializer sharedInstance() {
        if (_initializer == null) {
            _initializer = new AppInitializer();
        }
        return _initializer;
    }

    /**
     * Adds a task to the initialization queue.
     *
     * @param task task to be executed.
     */
    public void addTask(InitTask task) {
        // contains() uses InitTask's identity equality, so the same instance added twice runs
        // once; two separate InitTask objects with equal names both run.
        if (task != null && !_tasks.contains(task)) {
            _tasks.add(task);
        }
    }

    /**
     * Called to process all tasks on background thread.
     *
     * @param listener listener for when all tasks complete.
     */
    public void initApp(final InitCompleteListener listener) {
        // With no tasks the listener is called synchronously on the caller's thread, not posted,
        // so it may run before initApp returns.
        if (_tasks.size() == 0) {
            // No tasks to execute, so we are done already
            if (listener != null) {
                listener.onAppInitialized();
            }
            return;
        }

        Log.d(TAG, "Executing " + _tasks.size() + " init task(s).");
        // The task list is walked on the background thread while addTask may still append from
        // other threads; the list is not synchronized.
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {

                Profiler profiler = new Profiler();
                profiler.start(AppInitializer.TAG);

                // Each task is removed after it runs, so a later initApp call only runs tasks
                // added since. If a task throws, it and the rest stay queued and the listener is
                // never called.
                Iterator<InitTask> iter = _tasks.iterator();
                while (iter.hasNext()) {
                    InitTask task = iter.next();
                    // A task with a null Runnable is still removed, just not run or logged.
                    if (task.task() != null) {
                        Log.d(TAG, "Executing init task: " + task.name());
                        task.task().run();
                    }
                    iter.remove();
                }

                profiler.stop();
            }
        }, new BackgroundTask.TaskListener() {
            @Override
            public void onTaskStarting() {

            }

            @Override
            public void onTaskCompleted() {
                // This runs via BackgroundTask's main-looper handler, so the listener may touch
                // UI.
                if (listener != null) {
                    listener.onAppInitialized();
                }
            }
        });
    }

    /**
     * Callback interface when all tasks are complete.
     */
    public interface InitCompleteListener {

        /**
         * Called when all tasks are complete.
         */
        void onAppInitialized();
    }

    /**
     * Object that defines an init task to be executed.
     */
    public static class InitTask {

        private String _name;
        private Runnable _task;

        /**
         * Name is used only for logging; either argument may be null.
         */
        public InitTask(String name, Runnable task) {
            _name = name;
            _task = task;
        }

        /**
         * Provides the name of the task.
         *
         * @return task name.
         */
        public String name() {
            return _name;
        }

        /**
         * Provides the task executable.
         *
         * @return task.
         */
        public Runnable task() {
            return _task;
        }
    }
}
