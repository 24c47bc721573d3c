/*
 * Lists task states in an order the checks below rely on: each constant from FailureNetworkDown
 * onward is a failure, and each one after Done counts as finished.
 */
package de.evlator.net.http;

public enum HttpClientTaskState {

	None, Pending, Loading, Processing, Done, Cancelled, FailureNetworkDown, FailureURL, FailureConnection, FailureNonOkStatusCodeReceived, FailureNotFoundStatusCodeReceived, FailureProcessing, FailureUnknown;

	public boolean isDone() {
		return equals(Done);
	}

	public boolean isCancelled() {
		return equals(Cancelled);
	}

	public boolean isFailure() {
		return (ordinal() >= FailureNetworkDown.ordinal());
	}

	public boolean isFinished() {
		return (ordinal() > Done.ordinal());
	}

}
