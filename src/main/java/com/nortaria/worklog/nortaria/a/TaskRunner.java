/*
 * Runs a BackgroundJob on an AsyncTask and, when asked, calls onContentChanged on the loader on
 * the UI thread afterwards. A started loader then reloads; a stopped one keeps the flag until it
 * starts. The deliver flag reaches each task through a static field that the task reads while it
 * is constructed. A null loader means the job is not run at all.
 */
package com.nortaria.worklog.nortaria.a;

import android.os.AsyncTask;
import android.support.v4.content.Loader;

public abstract class TaskRunner<T> {
    /**
     * The deliverResult of the latest executeTask call; each task keeps the value it was
     * started with.
     */
    private static boolean deliverOnComplete = true;

    public TaskRunner () {
    }

    public void executeTask(BackgroundJob callback, Loader<?> loader, boolean deliverResult) {
        TaskRunner.deliverOnComplete = deliverResult;
        if (loader != null) {
            new BackgroundTask(loader).execute(new BackgroundJob[]{callback});
        }
    }

    private abstract static class AsyncCallbackTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
        private Loader<?> loader = null;
        /**
         * This initializer runs inside the task's constructor, after executeTask has set the
         * static field, so each task captures its own call's value.
         */
        private final boolean deliver = deliverOnComplete;

        @Override
        protected void onPostExecute(final T3 result) {
            // notify the loader once the background job has finished
            if (loader != null && deliver) {
                loader.onContentChanged();
            }
        }

        public AsyncCallbackTask(final Loader<?> loader) {
            this.loader = loader;
        }
    }


    private class BackgroundTask extends AsyncCallbackTask {
        BackgroundTask(Loader<?> loader) {
            super(loader);
        }

        protected Void runCallback(BackgroundJob... callback) {
            // Only the first job in the array is run.
            callback[0].perform();
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runCallback((BackgroundJob[]) objects);
        }
    }
}
