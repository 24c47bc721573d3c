/*
 * Builds its three child views in code, with no layout file: the picture fills the frame, and the
 * title and the slide button lie on top of it. setRecipe rebinds everything for a recipe, so a
 * list can reuse the view. The list controls whether the button shows and receives its clicks
 * through IRequestSlideListener.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.evlator.model.EatClubRecipe;
import de.evlator.ui.IRequestSlideListener;

/**
 * One recipe of the horizontal recipe list: its picture with its title, and at the right edge a "Weiter" button
 * that asks the list to slide on to the next recipe (hidden on the last one).
 */
public class CustomAdHorizontalListItemView1 extends FrameLayout
{
	private final ImageView aImageView;
	private final TextView aTitleView;
	private final TextView aSlideToNextView;
	private EatClubRecipe aRecipe;
	private IRequestSlideListener aOnSlideNextListener;

	public CustomAdHorizontalListItemView1(final Context context)
	{
		this(context, null);
	}

	public CustomAdHorizontalListItemView1(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CustomAdHorizontalListItemView1(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		aImageView = new ImageView(context);
		aImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Children are drawn in the order they are added, so the title and button added after the
		// picture appear over it.
		addView(aImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		aTitleView = new TextView(context);
		aTitleView.setTextColor(0xffffffff);
		aTitleView.setBackgroundColor(0x99000000);
		aTitleView.setMaxLines(2);
		aTitleView.setEllipsize(TextUtils.TruncateAt.END);
		final int titlePad = (int) (6 * context.getResources().getDisplayMetrics().density);
		aTitleView.setPadding(titlePad, titlePad, titlePad, titlePad);
		addView(aTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		aSlideToNextView = new TextView(context);
		aSlideToNextView.setText("Weiter \u203a");
		aSlideToNextView.setTextColor(0xffffffff);
		aSlideToNextView.setBackgroundColor(0x99000000);
		final int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		aSlideToNextView.setPadding(pad, pad, pad, pad);
		aSlideToNextView.setOnClickListener(v ->
		{
			// The listener is read at click time, so it may be set or changed later; without one
			// the button does nothing.
			if (aOnSlideNextListener != null) aOnSlideNextListener.onRequestSlideNext(CustomAdHorizontalListItemView1.this);
		});
		addView(aSlideToNextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
	}

	public EatClubRecipe getRecipe()
	{
		return aRecipe;
	}

	/**
	 * Shows the recipe's picture and title; null clears them.
	 */
	public void setRecipe(final EatClubRecipe recipe)
	{
		aRecipe = recipe;
		// Cancelling first stops a reused view from showing a late image of its previous recipe.
		Picasso.get().cancelRequest(aImageView);
		aTitleView.setText(recipe != null ? recipe.title : null);
		// An empty title hides the bar completely, so no empty dark strip shows.
		aTitleView.setVisibility(recipe != null && !TextUtils.isEmpty(recipe.title) ? View.VISIBLE : View.GONE);
		final String url = recipe != null ? recipe.imageUrl : null;
		// Without a url the old picture is removed rather than left from the previous recipe.
		if (TextUtils.isEmpty(url)) aImageView.setImageDrawable(null);
		else Picasso.get().load(url).into(aImageView);
	}

	public boolean getShowSlideToNextView()
	{
		return aSlideToNextView.getVisibility() == View.VISIBLE;
	}

	public void setShowSlideToNextView(final boolean show)
	{
		// GONE also frees the button's space, not just its visibility.
		aSlideToNextView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public IRequestSlideListener getOnSlideNextListener()
	{
		return aOnSlideNextListener;
	}

	public void setOnSlideNextListener(final IRequestSlideListener listener)
	{
		aOnSlideNextListener = listener;
	}
}
