/*
 * Wraps single platform and Material component calls in static helpers, each forwarding its
 * arguments unchanged to one method on the given object and returning that call's result as is.
 * Overloads share the name m or m$1 and differ only in parameter types, and no state is kept
 * between calls.
 */
package de.evlator.widget

import android.content.res.loader.ResourcesLoader
import android.graphics.drawable.Drawable
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import java.util.Comparator
import java.util.PriorityQueue

/**
 * Outlined calls to platform APIs newer than the minimum SDK level.
 */
object `TextView$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(view: TextView): Int {
        return view.getBreakStrategy()
    }

    /**
     * Builds a new, empty ResourcesLoader on every call; nothing is cached or reused.
     */
    @JvmStatic
    fun m(): ResourcesLoader {
        return ResourcesLoader()
    }

    @JvmStatic
    fun m(layout: AppBarLayout): Drawable? {
        return layout.getForeground()
    }

    @JvmStatic
    fun m(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
        return layout.getRootWindowInsets()
    }

    @JvmStatic
    fun m(layout: TextInputLayout): AutofillId? {
        return layout.getAutofillId()
    }

    /**
     * The queue starts empty, and its head is always the element that the given comparator ranks
     * smallest.
     */
    @JvmStatic
    fun <T> m(comparator: Comparator<in T>): PriorityQueue<T> {
        return PriorityQueue(comparator)
    }

    @JvmStatic
    fun m_2() {
    }

    @JvmStatic
    fun m(layout: AppBarLayout, z: Boolean) {
        layout.setKeyboardNavigationCluster(z)
    }

    /**
     * Sets the ambient shadow colour; the m$1 overload with the same parameters sets the spot
     * shadow colour instead.
     */
    @JvmStatic
    fun m(bar: BottomAppBar, i: Int) {
        bar.setOutlineAmbientShadowColor(i)
    }

    @JvmStatic
    fun m(view: NavigationBarItemView, z: Boolean) {
        view.setDefaultFocusHighlightEnabled(z)
    }

    @JvmStatic
    fun m(bar: SearchBar, runnable: Runnable) {
        bar.setHandwritingDelegatorCallback(runnable)
    }

    /**
     * The int is passed on unchanged as the flags for building the autofill structure; m$1 with
     * the same parameters fills the virtual structure instead.
     */
    @JvmStatic
    fun m(layout: TextInputLayout, structure: ViewStructure, i: Int) {
        layout.onProvideAutofillStructure(structure, i)
    }

    @JvmStatic
    fun m(view: TextView, i: Int) {
        view.setBreakStrategy(i)
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$1`(bar: BottomAppBar, i: Int) {
        bar.setOutlineSpotShadowColor(i)
    }

    @JvmStatic
    fun `m$1`(layout: TextInputLayout, structure: ViewStructure, i: Int) {
        layout.onProvideAutofillVirtualStructure(structure, i)
    }
}
