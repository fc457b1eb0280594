/*
 * Runs doFetch off the UI thread, then hands the result to postObject or the caught
 * ErrorResponseException to postException on the UI thread. The exception is kept in mException
 * between the two phases and takes precedence over any result.
 */
package jp.co.dalrizo.openrec.network;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ApiFetchTask<T> extends AsyncTask<Void, Void, T> {

	private ErrorResponseException mException;
	protected final Context mContext;

	public ApiFetchTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected final T doInBackground(Void... params) {
		T obj = null;
		try {
			obj = doFetch();
		} catch (ErrorResponseException e) {
			mException = e;
		}
		return obj;
	}

	@Override
	protected final void onPostExecute(T obj) {
		if (mException != null) {
			postException(mException);
		} else if (obj != null) {
			postObject(obj);
		}
	};

	protected abstract T doFetch() throws ErrorResponseException;

	protected abstract void postObject(T obj);

	protected abstract void postException(ErrorResponseException e);

}
