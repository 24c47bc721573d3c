package de.evlator.gong.app;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's dialog fragments. The dialog reports its closing to whoever shows it: the parent fragment
 * or else the activity, when that implements OnDismissListener.
 */
public abstract class AbstractDialogFragment extends DialogFragment {

	public interface OnDismissListener {

		void onDismiss(AbstractDialogFragment dialogFragment);
	}

	protected OnDismissListener getListener() {
		final Fragment parent = getParentFragment();
		if (parent instanceof OnDismissListener) {
			return (OnDismissListener) parent;
		}
		return getActivity() instanceof OnDismissListener ? (OnDismissListener) getActivity() : null;
	}
}
