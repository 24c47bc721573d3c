/*
 * Holds one HTTP task's URL, state and last error, plus callback hooks that do nothing unless
 * overridden. setErrorState accepts only failure states, abort cancels only tasks not yet
 * finished, and resetState returns to None and clears the error.
 */
package de.evlator.net.http;

import java.io.IOException;
import java.io.InputStream;

public abstract class HttpClientTask {

	String			mUrl;

	HttpClientTaskState	mState	= HttpClientTaskState.None;

	Throwable			mException;

	String			mExceptionContent;

	String			mTitle;

	String			mMessage;

	int				mResponseCode;

	protected final String getUrl() {
		return mUrl;
	}

	public final HttpClientTaskState getState() {
		return mState;
	}

	public final Throwable getException() {
		return mException;
	}

	/**
	 * Applies the given state only if it is a failure state.
	 */
	protected void setErrorState(HttpClientTaskState pState, Throwable pException, String pExceptionContent) {
		if (pState.isFailure()) {
			this.mState = pState;
			this.mException = pException;
			this.mExceptionContent = pExceptionContent;
		}
	}

	public boolean abort() {
		// isFinished holds for Cancelled and each failure state but not for Done, so a second
		// abort, or an abort after a failure, returns false.
		if (!mState.isFinished()) {
			mState = HttpClientTaskState.Cancelled;
			return true;
		}
		return false;
	}

	public void resetState() {
		mState = HttpClientTaskState.None;
		mException = null;
		mExceptionContent = null;
	}

	public boolean isAggressiveWanted() {
		return true;
	}

	public void onProcess(InputStream pInputStream) throws IOException {

	}

	public void onFailure(String pTitle, String pMessage) {

	}

	public void onFinish() {

	}

}
