package com.bravano.vvportal.viewer.push.task;

/**
 * The viewer's background task: the platform's AsyncTask under the viewer's own name, so its tasks
 * run on the executor they are given (executeOnExecutor) and report on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
