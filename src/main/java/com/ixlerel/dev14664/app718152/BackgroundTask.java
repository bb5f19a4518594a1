package com.ixlerel.dev14664.app718152;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread and reports on it. The players keep the
 * running one to cancel it; a cancelled task reports nothing.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
