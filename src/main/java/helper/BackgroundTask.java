package helper;

import android.os.AsyncTask;

/**
 * Background work with callbacks on the main thread. It wraps an AsyncTask, whose final getStatus()
 * returns AsyncTask.Status, to offer its own TaskStatus.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
        @Override
        protected Result doInBackground(Params... params) {
            return BackgroundTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            BackgroundTask.this.onPostExecute(result);
        }
    };

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    /** Runs onPreExecute here, doInBackground off the main thread, then onPostExecute unless cancelled. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        onPreExecute();
        if (params.getClass() == Object[].class && params.length == 0) {
            // a raw execute() means no parameters: its subclasses cast them to Void[]
            params = (Params[]) new Void[0];
        }
        if (!task.isCancelled()) {
            task.execute(params);
        }
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    public final TaskStatus getStatus() {
        if (task.isCancelled() && task.getStatus() == AsyncTask.Status.PENDING) {
            return TaskStatus.FINISHED;
        }
        return TaskStatus.valueOf(task.getStatus().name());
    }
}
