package de.evlator.httpx;

import de.evlator.app.ContextProvider;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientStreamTask;
import de.evlator.net.http.HttpClientTaskState;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A request run through {@link HttpClient} whose state is a plain int. Subclasses name the URL, read the
 * response in {@link #onProcess(InputStream)} and get {@link #onFinish()} or
 * {@link #onFailure(int, int, Throwable)} afterwards. An IOException from onProcess makes the task fail.
 */
public abstract class HttpClientTask {

	/**
	 * Not started yet.
	 */
	public static final int STATE_NONE = 0;

	public static final int STATE_PENDING = 1;

	public static final int STATE_LOADING = 2;

	public static final int STATE_PROCESSING = 3;

	/**
	 * From here on the task has ended.
	 */
	public static final int STATE_DONE = 4;

	public static final int STATE_CANCELLED = 5;

	public static final int STATE_FAILURE_NETWORK_DOWN = 6;

	/**
	 * Every other failure.
	 */
	public static final int STATE_FAILURE = 7;

	private final Task mTask = new Task();

	/**
	 * One of the STATE_ values.
	 */
	public final int getState() {
		return Math.min(mTask.getState().ordinal(), STATE_FAILURE);
	}

	public abstract URL getUrl() throws MalformedURLException;

	/**
	 * Reads the response; called on the request thread.
	 */
	public abstract void onProcess(InputStream pInputStream) throws IOException;

	/**
	 * Called after a successful onProcess.
	 */
	public void onFinish() {
	}

	/**
	 * Called when the request or the reading failed.
	 *
	 * @param pErrorCode
	 *            The failure's {@link HttpClientTaskState} ordinal.
	 * @param pResponseCode
	 *            0: the HTTP status is not handed on.
	 * @param pException
	 *            The cause, if known.
	 */
	protected void onFailure(int pErrorCode, int pResponseCode, Throwable pException) {
	}

	/**
	 * Starts the request through {@link HttpClient}.
	 *
	 * @param pFlags
	 *            HttpClient FLAG_ values, e.g. FLAG_FORK | FLAG_ADD_DEVICE_INFO.
	 */
	public void execute(int pFlags) {
		final String url;
		try {
			url = getUrl().toString();
		} catch (MalformedURLException e) {
			mTask.fail(e);
			return;
		}
		HttpClient.execute(ContextProvider.getContext(), url, mTask, null, pFlags);
	}

	/**
	 * Carries the request for the outer task.
	 */
	private final class Task extends HttpClientStreamTask {

		@Override
		public void onProcess(InputStream pInputStream) throws IOException {
			HttpClientTask.this.onProcess(pInputStream);
		}

		@Override
		public void onFinish() {
			// HttpClient calls this also when onProcess set a failure.
			if (getState().isFailure()) {
				onFailure(null, null);
			} else {
				HttpClientTask.this.onFinish();
			}
		}

		@Override
		public void onFailure(String pTitle, String pMessage) {
			HttpClientTask.this.onFailure(getState().ordinal(), 0, getException());
		}

		void fail(MalformedURLException pException) {
			setErrorState(HttpClientTaskState.FailureURL, pException, null);
			onFailure(null, null);
		}
	}
}
