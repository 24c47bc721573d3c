package de.evlator.ui.util;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.ui.GlobalStallUpdateService;

/**
 * A RecyclerView adapter whose lists stall expensive updates while they are flung: on
 * {@link RecyclerView#SCROLL_STATE_SETTLING} the {@link GlobalStallUpdateService} is switched to
 * fast-only, and back once the list is idle or dragged by the finger again.
 */
public abstract class GlobalStallUpdateRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private final RecyclerView.OnScrollListener aScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView pRecyclerView, int pNewState) {
			GlobalStallUpdateService.setStallUpdate(pNewState == RecyclerView.SCROLL_STATE_SETTLING);
		}
	};

	@Override
	public void onAttachedToRecyclerView(RecyclerView pRecyclerView) {
		super.onAttachedToRecyclerView(pRecyclerView);
		pRecyclerView.addOnScrollListener(aScrollListener);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView pRecyclerView) {
		pRecyclerView.removeOnScrollListener(aScrollListener);
		// A list leaving while flung must not keep the others stalled.
		if (pRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
			GlobalStallUpdateService.setStallUpdate(false);
		}
		super.onDetachedFromRecyclerView(pRecyclerView);
	}
}
