package de.evlator.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Showing and hiding the soft keyboard for text fields.
 */
public final class SoftInputUtil {

	private SoftInputUtil() {
	}

	/**
	 * Focuses the view and opens the keyboard for it.
	 */
	public static void showSoftKeyboard(View pView) {
		if (pView == null) {
			return;
		}
		pView.requestFocus();
		final InputMethodManager tManager = manager(pView);
		if (tManager != null) {
			tManager.showSoftInput(pView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Closes the keyboard opened for the view's window.
	 */
	public static void hideSoftKeyboard(View pView) {
		if (pView == null) {
			return;
		}
		final InputMethodManager tManager = manager(pView);
		if (tManager != null) {
			tManager.hideSoftInputFromWindow(pView.getWindowToken(), 0);
		}
	}

	/**
	 * Closes the keyboard if a text field in the tree has the focus, and clears that focus.
	 */
	public static void hideSoftKeyboardRecursive(View pView) {
		final View tFocused = findFocusedEditor(pView);
		if (tFocused != null) {
			hideSoftKeyboard(tFocused);
			tFocused.clearFocus();
		}
	}

	public static void hideSoftKeyboardRecursive(View[] pViews) {
		if (pViews != null) {
			for (View tView : pViews) {
				hideSoftKeyboardRecursive(tView);
			}
		}
	}

	/**
	 * Takes the focus away from whatever in the tree holds it.
	 */
	public static void clearFocus(View pView) {
		if (pView == null) {
			return;
		}
		final View tFocused = pView instanceof ViewGroup ? ((ViewGroup) pView).findFocus() : (pView.isFocused() ? pView : null);
		if (tFocused != null) {
			tFocused.clearFocus();
		}
	}

	private static View findFocusedEditor(View pView) {
		if (pView == null) {
			return null;
		}
		final View tFocused = pView.findFocus();
		return tFocused instanceof EditText ? tFocused : null;
	}

	private static InputMethodManager manager(View pView) {
		return (InputMethodManager) pView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
