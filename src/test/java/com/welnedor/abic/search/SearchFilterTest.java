/*
 * Drives the search form opened from the drawer. Applying the form, or clearing its tags, starts
 * the results screen with the query, the area value, a sorted tag list, and fixed sort, filter and
 * title extras. Queries submitted from the keyboard build a history that a later form offers as
 * its suggestions.
 */
package com.welnedor.abic.search;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The search form (drawer 尋找景點): keyword, area and tags open the results; queries are remembered. */
public class SearchFilterTest extends AppRun {

	@Test
	public void formOpensResultsWithItsArguments() throws Exception {
		Activity activity = drawer(R.id.search);
		((AutoCompleteTextView) activity.findViewById(R.id.edit_query)).setText("博物館");
		((CheckBox) activity.findViewById(R.id.chk_tag_79)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.chk_tag_2)).setChecked(true);
		menu(activity, "套用");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchFilterResultActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("博物館", intent.getStringExtra("query"));
		// No area was chosen, so the first entry's value 0 is sent.
		assertEquals("0", intent.getStringExtra("area"));
		// Ticked tags go out in ascending order joined by commas, whatever order they were ticked
		// in.
		assertEquals("2,79", intent.getStringExtra("tag"));
		assertEquals("distance", intent.getStringExtra("sort"));
		assertEquals("", intent.getStringExtra("filter"));
		assertEquals("景點列表", intent.getStringExtra("title"));
	}

	@Test
	public void clearingTagsSearchesTheLookedUpArea() throws Exception {
		Activity activity = drawer(R.id.search);
		CheckBox tag = (CheckBox) activity.findViewById(R.id.chk_tag_79);
		tag.setChecked(true);
		// 雲林 is item 10 of the area list and its value is 13.
		((Spinner) activity.findViewById(R.id.spinner_area)).setSelection(10);
		idleUntil(() -> true);
		// The clear-all button unticks every tag and at once starts a search with what is left.
		activity.findViewById(R.id.btn_chk_all).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertFalse(tag.isChecked());
		assertEquals("", intent.getStringExtra("tag"));
		// Spinner position 10 is sent as its value 13, not as the index.
		assertEquals("13", intent.getStringExtra("area"));
	}

	@Test
	public void historyKeepsTheElevenNewestQueriesNewestFirst() throws Exception {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SearchFilterActivity.class);
		ActivityController<SearchFilterActivity> first = Robolectric.buildActivity(SearchFilterActivity.class, intent).setup();
		AutoCompleteTextView query = (AutoCompleteTextView) first.get().findViewById(R.id.edit_query);
		for (int i = 1; i <= 12; i++) {
			query.setText("q" + i);
			// Twelve queries are submitted through the keyboard's search action, one more than the
			// history keeps.
			query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		}
		// The second screen is built only after the first is paused, so the history it reads has
		// to outlive the first screen.
		first.pause();
		Activity again = Robolectric.buildActivity(SearchFilterActivity.class, intent).setup().get();
		ListAdapter history = ((AutoCompleteTextView) again.findViewById(R.id.edit_query)).getAdapter();
		assertEquals(11, history.getCount());
		assertEquals("q12", history.getItem(0));
		// q1, the oldest, has been dropped, leaving q2 as the last of the 11.
		assertEquals("q2", history.getItem(10));
	}
}
