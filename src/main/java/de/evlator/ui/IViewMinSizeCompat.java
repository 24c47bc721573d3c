package de.evlator.ui;

/**
 * A view that reports the minimum size its content needs, for layouts that ask it before
 * measuring.
 */
public interface IViewMinSizeCompat {

	int getMinimumWidthCompat();

	int getMinimumHeightCompat();
}
