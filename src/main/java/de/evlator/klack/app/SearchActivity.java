/*
 * Search form whose state lives in the activity's own intent extras. doUpdateFields copies the
 * extras into the title, description and actor fields and the channel group spinner. onSearch
 * writes the fields back to the extras, checks them and starts the result screen. Reset and a
 * channel group mode change clear extras and redraw the form. On start, the title field takes
 * focus and the soft keyboard opens.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

public class SearchActivity extends AbstractActivity {

	@Override
	protected void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		setupLayout(R.layout.navigation_top_search, R.layout.mainframe_search);
		((AdapterView<AbstractItemAdapter>) findViewById(R.id.searchChannelGroup)).setAdapter(Session.getInstance().getCurrentAllChannelGroupAdapter());

		setNavigationItemSelected(SCREEN_TYPE_SEARCH, true, true);
		setPrimaryTitle(R.string.searchHeader);

		// The fields are filled from the extras before the focus request, so the keyboard opens
		// over the restored text.
		doUpdateFields();

		final View aTitleView = findViewById(R.id.searchTitle);
		if (aTitleView != null) {
			aTitleView.requestFocus();
			SoftInputUtil.showSoftKeyboard(aTitleView);
		}

		final View aButtonSubmit = findViewById(R.id.searchSubmit);
		if (aButtonSubmit != null) {
			aButtonSubmit.setOnClickListener(this::onSearch);
		}

		final View aButtonReset = findViewById(R.id.searchReset);
		if (aButtonReset != null) {
			aButtonReset.setOnClickListener(this::onResetSearchClicked);
		}
	}

	/**
	 * The extras are written before validation, so input that is rejected is still kept in the
	 * intent.
	 */
	public void onSearch(final View aView) {
		final Intent aSearchIntent = getIntent();
		final String aSearchTitle = ((TextView) findViewById(R.id.searchTitle)).getText().toString();
		final String aSearchDescription = ((TextView) findViewById(R.id.searchDescription)).getText().toString();
		final String aSearchActor = ((TextView) findViewById(R.id.searchActor)).getText().toString();

		if (aSearchTitle.length() > 0) {
			aSearchIntent.putExtra("searchTitle", aSearchTitle);
		} else {
			aSearchIntent.removeExtra("searchTitle");
		}
		if (aSearchDescription.length() > 0) {
			aSearchIntent.putExtra("searchDescription", aSearchDescription);
		} else {
			aSearchIntent.removeExtra("searchDescription");
		}
		if (aSearchActor.length() > 0) {
			aSearchIntent.putExtra("searchActor", aSearchActor);
		} else {
			aSearchIntent.removeExtra("searchActor");
		}
		if (Session.getInstance().isCurrentUserChannelGroups()) {
			aSearchIntent.putExtra("searchUser", true);
		} else {
			aSearchIntent.removeExtra("searchUser");
		}
		// Stores the selected spinner item id, narrowed to int, as the channel group.
		aSearchIntent.putExtra("searchChannelGroup",
				(int) ((AdapterView<AbstractItemAdapter>) findViewById(R.id.searchChannelGroup)).getSelectedItemId());

		final String aMangledSearchTitle = Helper.mangleSearchString(aSearchTitle, false);
		final String aMangledSearchDescription = Helper.mangleSearchString(aSearchDescription, false);
		final String aMangledSearchActor = Helper.mangleSearchString(aSearchActor, false);

		// A null result from mangleSearchString counts as an empty field, so at least one field
		// must yield a search string.
		if (aMangledSearchTitle == null && aMangledSearchDescription == null && aMangledSearchActor == null) {
			setShortMessage("Mindestens ein Suchfeld muss ausgefüllt sein.");
			return;
		}

		// Each filled field needs at least two characters besides '*' and spaces. For example,
		// "a*b" is 3 - 1 = 2 and passes, while "a *" is 3 - 1 - 1 = 1 and is rejected.
		if (aMangledSearchTitle != null && aMangledSearchTitle.length()
				- Helper.countCharIn(aMangledSearchTitle, '*')
				- Helper.countCharIn(aMangledSearchTitle, ' ') < 2) {
			setShortMessage("Titel muss mindestens zwei Zeichen beinhalten.");
			return;
		}
		if (aMangledSearchDescription != null && aMangledSearchDescription.length()
				- Helper.countCharIn(aMangledSearchDescription, '*')
				- Helper.countCharIn(aMangledSearchDescription, ' ') < 2) {
			setShortMessage("Beschreibung muss mindestens zwei Zeichen beinhalten.");
			return;
		}
		if (aMangledSearchActor != null && aMangledSearchActor.length()
				- Helper.countCharIn(aMangledSearchActor, '*')
				- Helper.countCharIn(aMangledSearchActor, ' ') < 2) {
			setShortMessage("Schauspieler muss mindestens zwei Zeichen beinhalten.");
			return;
		}

		// A leftover "searchAll" extra would make the result screen ignore the three fields, so it
		// is dropped here.
		if (aSearchIntent.hasExtra("searchAll")) {
			aSearchIntent.removeExtra("searchAll");
		}

		// Hides the keyboard before leaving the form for the result screen.
		SoftInputUtil.hideSoftKeyboardRecursive(getOnScreen(R.layout.mainframe_search));
		startActivity(createIntent(this, sSearchResultActivityClass));
	}

	/**
	 * Clears all search extras and redraws the form from the now empty intent.
	 */
	public void onResetSearchClicked(final View aView) {
		final Intent aSearchIntent = getIntent();
		aSearchIntent.removeExtra("searchTitle");
		aSearchIntent.removeExtra("searchDescription");
		aSearchIntent.removeExtra("searchActor");
		aSearchIntent.removeExtra("searchChannelGroup");
		aSearchIntent.removeExtra("searchUser");

		doUpdateFields();
	}

	@Override
	public void onChannelGroupModeChanged(final CompoundButton aCheckedView, final boolean aIsChecked) {
		super.onChannelGroupModeChanged(aCheckedView, aIsChecked);
		// A group id from the previous mode may not exist in the new one, so the stored group is
		// dropped and the spinner moves to item id 0.
		getIntent().removeExtra("searchChannelGroup");
		final AdapterView<AbstractItemAdapter> aGenreSpinner = (AdapterView<AbstractItemAdapter>) findViewById(R.id.searchChannelGroup);
		aGenreSpinner.setSelection(aGenreSpinner.getAdapter().getItemPosition(0L));
	}

	private void doUpdateFields() {
		final Intent aSearchIntent = getIntent();
		final TextView aTitleView = (TextView) findViewById(R.id.searchTitle);
		final String aSearchTitle = Helper.selectNotNull(
				aSearchIntent.getStringExtra("searchTitle"), "");
		// setText runs only when the text differs, so matching text and its cursor stay untouched.
		if (!aSearchTitle.equals(Helper.selectNotNull(aTitleView.getText(), "").toString())) {
			aTitleView.setText(aSearchTitle);
		}
		final TextView aDescriptionView = (TextView) findViewById(R.id.searchDescription);
		final String aSearchDescription = Helper.selectNotNull(
				aSearchIntent.getStringExtra("searchDescription"), "");
		if (!aSearchDescription.equals(Helper.selectNotNull(aDescriptionView.getText(), "").toString())) {
			aDescriptionView.setText(aSearchDescription);
		}
		final TextView aActorView = (TextView) findViewById(R.id.searchActor);
		final String aSearchActor = Helper.selectNotNull(
				aSearchIntent.getStringExtra("searchActor"), "");
		if (!aSearchActor.equals(Helper.selectNotNull(aActorView.getText(), "").toString())) {
			aActorView.setText(aSearchActor);
		}
		final AdapterView<AbstractItemAdapter> aGenreSpinner = (AdapterView<AbstractItemAdapter>) findViewById(R.id.searchChannelGroup);
		// When no group is stored, the id defaults to 0.
		aGenreSpinner.setSelection(aGenreSpinner.getAdapter().getItemPosition(
				aSearchIntent.getIntExtra("searchChannelGroup", 0)));
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		trackPageView("Suche/", null);
	}

	@Override
	protected int getCurrentKlackView() {
		return SCREEN_TYPE_SEARCH;
	}

}
