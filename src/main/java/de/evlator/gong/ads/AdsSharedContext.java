/*
 * Shares ad child views among AdsSharedView hosts of the same placement, so ad content moves
 * between hosts instead of being recreated. Hosts register when attached and unregister when
 * detached. When a host leaves or is stashed, its children go to an empty host of the same
 * placement, or else into a per-placement backlog parked in a zero-size container added to the
 * activity. When a host draws with no children, fill() takes content from the backlog first, then
 * from a sibling that is off screen, and only then asks AdsFactory for a new view. Measurement,
 * refresh, clearing and provider lookup all walk the same two stores: the hosts per placement and
 * the backlog.
 */
package de.evlator.gong.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import de.evlator.gong.ads.AdsFactory.PlacementData;

public final class AdsSharedContext {

	/**
	 * Distinct placements in order of first registration. Index i here matches list i in aViews,
	 * and both entries are removed together once that placement has no hosts left.
	 */
	private ArrayList<PlacementData> aPlacements;
	private ArrayList<ArrayList<AdsSharedView>> aViews;

	/**
	 * Per-placement queue of detached child lists waiting for a host. fill() takes from the front,
	 * so the oldest parked content is reused first.
	 */
	private HashMap<PlacementData, ArrayList<ArrayList<View>>> aFlotsam;
	/**
	 * Created together with aFlotsam. It stays null when no Activity is found in the view's
	 * context chain; parked children are then still queued in aFlotsam but attached nowhere.
	 */
	private AdsSharedFlotsamContainer aFlotsamContainer;

	/**
	 * Scratch rect reused for the visibility checks in fill(), so no allocation happens per draw.
	 */
	private Rect aRect = new Rect();

	private AdsSharedContext() {
	}

	public static AdsSharedContext create() {
		return new AdsSharedContext();
	}

	/**
	 * Adds the host to the list for its placement, creating the placement entry and its list on
	 * first use. No duplicate check is made, so a host registered twice appears twice.
	 */
	void register(AdsSharedView pView) {
		if (aPlacements == null) {
			aPlacements = new ArrayList<PlacementData>();
		}

		int aIndex = aPlacements.indexOf(pView.placement);
		ArrayList<AdsSharedView> l;
		if (aIndex < 0) {
			aPlacements.add(pView.placement);
			if (aViews == null) {
				aViews = new ArrayList<ArrayList<AdsSharedView>>();
			}
			aViews.add(l = new ArrayList<AdsSharedView>());
		} else {
			l = aViews.get(aIndex);
		}

		l.add(pView);
	}

	/**
	 * Removes the host and rescues its children, first into another empty host of the same
	 * placement, otherwise into the backlog. The placement entry is dropped once no host remains,
	 * but backlog content keyed by that placement stays.
	 */
	void unregister(AdsSharedView pView) {
		if (aPlacements == null) return;

		int aIndex = aPlacements.indexOf(pView.placement);
		if (aIndex >= 0) {
			ArrayList<AdsSharedView> l = aViews.get(aIndex);
			// Only a host actually found in the list is handled, so a repeated unregister does
			// nothing.
			if (l.remove(pView)) {
				// hook() takes the whole child list, so the first empty sibling receives all the
				// children at once.
				if (pView.getChildCount() > 0) {
					for (AdsSharedView v : l) {
						if (v.getChildCount() == 0) {
							v.hook(pView.unhook());
							break;
						}
					}
				}

				// delayed destruction of view content
				if (pView.getChildCount() > 0) {
					// The backlog map and its container are created only on first need, and only
					// once; later calls reuse whatever container was made then, or none.
					if (aFlotsam == null) {
						aFlotsam = new HashMap<PlacementData, ArrayList<ArrayList<View>>>();

						// create container
						Context aContext = pView.getContext();
						// Unwraps ContextWrapper layers until an Activity is reached. A context
						// that is neither ends the search with null.
						while (aContext != null && !(aContext instanceof Activity)) {
							if (aContext instanceof ContextWrapper) {
								aContext = ((ContextWrapper)aContext).getBaseContext();
							} else {
								aContext = null;
							}
						}
						if (aContext != null) {
							// Added to the activity content with 0x0 layout params, so it takes no
							// space. Its drawing and touch handling are disabled by the container
							// itself.
							aFlotsamContainer = new AdsSharedFlotsamContainer(aContext);
							((Activity)aContext).addContentView(aFlotsamContainer, new ViewGroup.LayoutParams(0, 0));
						}
					}

					ArrayList<ArrayList<View>> aList = aFlotsam.get(pView.placement);
					if (aList == null) {
						aFlotsam.put(pView.placement, aList = new ArrayList<ArrayList<View>>());
					}

					// unhook detaches without removing, so the views keep their state and can
					// later be reattached with hook().
					ArrayList<View> aChildren = pView.unhook();
					if (aFlotsamContainer != null) {
						aFlotsamContainer.hook(aChildren);
					}

					aList.add(aChildren);
				}

				// Both parallel lists are pruned at the same index to keep them aligned.
				if (l.isEmpty()) {
					aViews.remove(aIndex);
					aPlacements.remove(aIndex);
				}
			}
		}
	}

	/**
	 * Moves a registered host's children out while the host stays registered: to the first empty
	 * host of the same placement, else to the backlog. Returns early for a host with no children
	 * or one not registered.
	 */
	void stash(AdsSharedView pView) {
		if (aPlacements == null || pView.getChildCount() == 0) return;
		int aIndex = aPlacements.indexOf(pView.placement);
		if (aIndex < 0) return;
		ArrayList<AdsSharedView> l = aViews.get(aIndex);
		if (l.indexOf(pView) < 0) return;

		// The caller still has children here, so it is never picked as the empty target.
		for (AdsSharedView v : l) {
			if (v.getChildCount() == 0) {
				v.hook(pView.unhook());
				return;
			}
		}

		// too few place inside this shared view context
		// delayed destruction of view content
		if (aFlotsam == null) {
			aFlotsam = new HashMap<PlacementData, ArrayList<ArrayList<View>>>();

			// create container
			Context aContext = pView.getContext();
			while (aContext != null && !(aContext instanceof Activity)) {
				if (aContext instanceof ContextWrapper) {
					aContext = ((ContextWrapper)aContext).getBaseContext();
				} else {
					aContext = null;
				}
			}
			if (aContext != null) {
				aFlotsamContainer = new AdsSharedFlotsamContainer(aContext);
				((Activity)aContext).addContentView(aFlotsamContainer, new ViewGroup.LayoutParams(0, 0));
			}
		}

		ArrayList<ArrayList<View>> aList = aFlotsam.get(pView.placement);
		if (aList == null) {
			aFlotsam.put(pView.placement, aList = new ArrayList<ArrayList<View>>());
		}

		ArrayList<View> aChildren = pView.unhook();
		if (aFlotsamContainer != null) {
			aFlotsamContainer.hook(aChildren);
		}

		aList.add(aChildren);
	}

	/**
	 * Gives an empty registered host content, trying in order: the oldest backlog entry for its
	 * placement, then a sibling that has children but no visible area, and then a new view from
	 * AdsFactory. AdsSharedView.dispatchDraw calls this whenever the host has no children.
	 */
	void fill(AdsSharedView pView) {
		if (aPlacements == null) return;
		final int aIndex = aPlacements.indexOf(pView.placement);
		if (aIndex < 0) return;
		final ArrayList<AdsSharedView> l = aViews.get(aIndex);
		if (!l.contains(pView) || pView.getChildCount() > 0) return;

		if (aFlotsam != null) {
			ArrayList<ArrayList<View>> aList = aFlotsam.get(pView.placement);
			if (aList != null && !aList.isEmpty()) {
				// First in, first out: with entries A then B parked, the first fill gets A and the
				// next gets B.
				final ArrayList<View> aChildren = aList.remove(0);
				if (aFlotsamContainer != null) {
					aFlotsamContainer.unhook(aChildren);
				}
				pView.hook(aChildren);
				return;
			}
		}

		for (AdsSharedView v : l) {
			if (v == pView) continue;
			// getGlobalVisibleRect returns false when no part of the sibling is on screen, so
			// content is only taken from hosts the user cannot see.
			if (v.getChildCount() > 0 && !v.getGlobalVisibleRect(aRect, null)) {
				ArrayList<View> aChildren = v.unhook();
				if (aChildren != null) {
					pView.hook(aChildren);
					return;
				}
			}
		}

		// Last resort: a new view is requested with this host's placement, position, flags and
		// extra data, with pView passed in as the target.
		AdsFactory.createView(pView.getContext(), pView.placement, pView.position, pView.flags, this, pView.extraData, pView, null);
	}

	/**
	 * Reports whether the placement has a registered host. When AdsFactory enables the shared
	 * context for external views, a placement with no host also counts if any of its backlog
	 * entries holds an AdsContainer.
	 */
	@SuppressWarnings("RedundantIfStatement")
	boolean contains(PlacementData pPlacement) {
		if (!AdsFactory.isUseSharedContextForExternalView()) {
			if (aPlacements != null && aPlacements.contains(pPlacement)) return true;
		} else {
			boolean r;

			if (aPlacements != null && aPlacements.contains(pPlacement)) {
				r = true;
			} else {
				r = false;
			}

			if (!r) {
				if (aFlotsam != null && aFlotsam.containsKey(pPlacement)) {
					ArrayList<ArrayList<View>> aList = aFlotsam.get(pPlacement);
					for (ArrayList<View> aChildren : aList) {
						int m = aChildren.size();
						for (int i = 0; i < m; i++) {
							View v = aChildren.get(i);
							if (v instanceof AdsContainer) return true;
						}
					}
				}
			}

			return r;
		}

		return false;
	}

	/**
	 * Gives a width for an empty host. It uses the first host of the placement that has children,
	 * taking the measured width or else the last known width, then the first view of the first
	 * non-empty backlog entry, and otherwise 0. An unregistered placement goes straight to the
	 * backlog. Before any registration the result is 0.
	 */
	int getChildWidth(PlacementData pPlacement) {
		if (aPlacements == null) return 0;
		int aIndex = aPlacements.indexOf(pPlacement);
		if (aIndex < 0) {
			if (aFlotsam != null) {
				ArrayList<ArrayList<View>> aList = aFlotsam.get(pPlacement);
				if (aList != null) {
					for (ArrayList<View> aChildren : aList) {
						if (aChildren.size() > 0) {
							return aChildren.get(0).getMeasuredWidth();
						}
					}
				}
			}
			return 0;
		}

		// A host with children but both widths at 0 is skipped, and the search goes on to the next
		// host.
		for (AdsSharedView v : aViews.get(aIndex)) {
			if (v.getChildCount() > 0) {
				if (v.getMeasuredWidth() > 0) {
					return v.getMeasuredWidth();
				} else if (v.aLastKnownWidth > 0) {
					return v.aLastKnownWidth;
				}
			}
		}

		if (aFlotsam != null) {
			ArrayList<ArrayList<View>> aList = aFlotsam.get(pPlacement);
			if (aList != null) {
				for (ArrayList<View> aChildren : aList) {
					if (aChildren.size() > 0) {
						return aChildren.get(0).getMeasuredWidth();
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Uses the same search order as getChildWidth, reading heights and aLastKnownHeight instead.
	 */
	int getChildHeight(PlacementData pPlacement) {
		if (aPlacements == null) return 0;
		int aIndex = aPlacements.indexOf(pPlacement);
		if (aIndex < 0) {
			if (aFlotsam != null) {
				ArrayList<ArrayList<View>> aList = aFlotsam.get(pPlacement);
				if (aList != null) {
					for (ArrayList<View> aChildren : aList) {
						if (aChildren.size() > 0) {
							return aChildren.get(0).getMeasuredHeight();
						}
					}
				}
			}
			return 0;
		}

		for (AdsSharedView v : aViews.get(aIndex)) {
			if (v.getChildCount() > 0) {
				if (v.getMeasuredHeight() > 0) {
					return v.getMeasuredHeight();
				} else if (v.aLastKnownHeight > 0) {
					return v.aLastKnownHeight;
				}
			}
		}

		if (aFlotsam != null) {
			ArrayList<ArrayList<View>> aList = aFlotsam.get(pPlacement);
			if (aList != null) {
				for (ArrayList<View> aChildren : aList) {
					if (aChildren.size() > 0) {
						return aChildren.get(0).getMeasuredHeight();
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Asks each hosted AdsContainer to refresh. Children that are not AdsContainer, or whose
	 * refresh returns false, are removed and destroyed. Backlog content is never refreshed; all of
	 * it is destroyed and the backlog emptied.
	 */
	void refreshTargets() {
		if (aViews != null) {
			int n = aViews.size();
			for (int i = 0; i < n; i++) {
				ArrayList<AdsSharedView> l = aViews.get(i);
				for (AdsSharedView t : l) {
					// Counts down so that removeViewAt(j) does not shift the indices still to be
					// visited.
					for (int j = t.getChildCount() - 1; j >= 0; j--) {
						View v = t.getChildAt(j);
						if (v instanceof AdsContainer && ((AdsContainer)v).refresh()) continue;
						t.removeViewAt(j);
						AdsFactory.onDestroyAd(v);
					}
				}
			}
		}

		if (aFlotsam != null) {
			// The helper only exposes the protected removeDetachedView, which finishes removing
			// views that unhook had merely detached. It is built lazily from the first view's
			// context.
			ViewGroupHelper aViewGroupHelper = null;
			for (ArrayList<ArrayList<View>> aList : aFlotsam.values()) {
				for (ArrayList<View> aChildren : aList) {
					if (aFlotsamContainer != null) {
						aFlotsamContainer.unhook(aChildren);
					}
					for (View v : aChildren) {
						if (aViewGroupHelper == null) {
							aViewGroupHelper = new ViewGroupHelper(v.getContext());
						}
						aViewGroupHelper.removeDetachedView(v, false);

						AdsFactory.onDestroyAd(v);
					}
					aChildren.clear();
				}
				aList.clear();
			}
			aFlotsam.clear();
		}
	}

	/**
	 * Same as refreshTargets, but every hosted child is destroyed without being offered a refresh.
	 */
	void clearTargets() {
		if (aViews != null) {
			int n = aViews.size();
			for (int i = 0; i < n; i++) {
				ArrayList<AdsSharedView> l = aViews.get(i);
				for (AdsSharedView t : l) {
					for (int j = t.getChildCount() - 1; j >= 0; j--) {
						View v = t.getChildAt(j);
						t.removeViewAt(j);
						AdsFactory.onDestroyAd(v);
					}
				}
			}
		}

		if (aFlotsam != null) {
			ViewGroupHelper aViewGroupHelper = null;
			for (ArrayList<ArrayList<View>> aList : aFlotsam.values()) {
				for (ArrayList<View> aChildren : aList) {
					if (aFlotsamContainer != null) {
						aFlotsamContainer.unhook(aChildren);
					}
					for (View v : aChildren) {
						if (aViewGroupHelper == null) {
							aViewGroupHelper = new ViewGroupHelper(v.getContext());
						}
						aViewGroupHelper.removeDetachedView(v, false);

						AdsFactory.onDestroyAd(v);
					}
					aChildren.clear();
				}
				aList.clear();
			}
			aFlotsam.clear();
		}
	}

	/**
	 * Destroys hosted children and backlog entries only where AdsFactory.isPlacement matches
	 * pPlacement. Matching backlog keys are dropped through the iterator, so the map can be
	 * changed during the loop without ConcurrentModificationException.
	 */
	void clearTargets(int pPlacement) {
		if (aViews != null) {
			int n = aViews.size();
			for (int i = 0; i < n; i++) {
				ArrayList<AdsSharedView> l = aViews.get(i);
				for (AdsSharedView t : l) {
					if (AdsFactory.isPlacement(t, pPlacement)) {
						for (int j = t.getChildCount() - 1; j >= 0; j--) {
							View v = t.getChildAt(j);
							t.removeViewAt(j);
							AdsFactory.onDestroyAd(v);
						}
					}
				}
			}
		}

		if (aFlotsam != null) {
			ViewGroupHelper aViewGroupHelper = null;
			for (Iterator<PlacementData> j = aFlotsam.keySet().iterator(); j.hasNext(); ) {
				PlacementData aPlacement = j.next();
				if (AdsFactory.isPlacement(aPlacement, pPlacement)) {
					ArrayList<ArrayList<View>> aList = aFlotsam.get(aPlacement);
					for (ArrayList<View> aChildren : aList) {
						if (aFlotsamContainer != null) {
							aFlotsamContainer.unhook(aChildren);
						}
						for (View v : aChildren) {
							if (aViewGroupHelper == null) {
								aViewGroupHelper = new ViewGroupHelper(v.getContext());
							}
							aViewGroupHelper.removeDetachedView(v, false);

							AdsFactory.onDestroyAd(v);
						}
						aChildren.clear();
					}
					aList.clear();
					j.remove();
				}
			}
		}
	}

	/**
	 * Collects every AdsContainer whose provider equals pProvider, backlog entries first and
	 * hosted children after. When none match, it returns the immutable Collections.emptyList(),
	 * which callers cannot add to.
	 */
	List<AdsContainer> getViews(int pProvider) {
		ArrayList<AdsContainer> l = null;

		if (aFlotsam != null) {
			for (ArrayList<ArrayList<View>> aList : aFlotsam.values()) {
				for (ArrayList<View> aChildren : aList) {
					for (View v : aChildren) {
						if (v instanceof AdsContainer) {
							AdsContainer c = (AdsContainer)v;
							if (c.provider == pProvider) {
								if (l == null) {
									l = new ArrayList<AdsContainer>();
								}

								l.add(c);
							}
						}
					}
				}
			}
		}

		if (aViews != null) {
			for (ArrayList<AdsSharedView> aList : aViews) {
				for (AdsSharedView t : aList) {
					int n = t.getChildCount();
					for (int j = 0; j < n; j++) {
						View v = t.getChildAt(j);
						if (v instanceof AdsContainer) {
							AdsContainer c = (AdsContainer)v;
							if (c.provider == pProvider) {
								if (l == null) {
									l = new ArrayList<AdsContainer>();
								}

								l.add(c);
							}
						}
					}
				}
			}
		}

		return l == null ? Collections.<AdsContainer>emptyList() : l;
	}

	/**
	 * Minimal ViewGroup whose only job is to call the protected removeDetachedView. onLayout is
	 * empty because no children are ever added to it here.
	 */
	private static class ViewGroupHelper extends ViewGroup {

		ViewGroupHelper(Context context) {
			super(context);
		}

		@Override
		protected void removeDetachedView(View child, boolean animate) {
			super.removeDetachedView(child, animate);
		}

		@Override
		protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		}

	}

}
