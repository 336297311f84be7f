package com.lannelix.invites_lib.invites.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SearchViewCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.R;
import com.lannelix.invites_lib.invites.adapter.EMContactsAdapter;
import com.lannelix.invites_lib.invites.model.EMInvite;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists phone-number rows from the contacts provider, lets the user check several up to the host's
 * daily send limit, and hands the picks to the host activity, which must implement
 * OnInviteStartedListener.
 */
public class EMSelectFriendsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>
{
    private OnInviteStartedListener mListener;

	private static final String TAG = EMSelectFriendsFragment.class.getSimpleName();

	// This is the Adapter being used to display the list's data.
	private EMContactsAdapter mAdapter;

	// If non-null, this is the current filter the user has provided.
	private String mCurFilter;

	private List<EMInvite> mInvites;

	private static final Uri BASE_URI = ContactsContract.Data.CONTENT_URI;

	/**
	 * Indexes into the cursor built from PROJECTION in onCreateLoader: 0 is _ID, 1 the display
	 * name, 2 the number. Reordering the projection breaks these.
	 */
	private static final int COL_NAME = 1;
	private static final int COL_PHONE = 2;

	private String DISPLAY_NAME;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;

		// Lets the next onPrepareOptionsMenu show the search item once; that call then sets the
		// flag back to true.
		hideSearchAction = false;
	}

	@Override
	public void onAttach(@SuppressWarnings("deprecation") Activity activity)
	{
		super.onAttach(activity);
		// check that the activity implements the callback interface
		try
		{
			mListener = (OnInviteStartedListener) activity;
		}
		catch (ClassCastException e)
		{
			// invalid class, the activity doesn't implement the interface
			throw new ClassCastException(activity.toString()
					+ " must implement OnInviteStartedListener");
		}

		// A fresh list on every attach, so selections never survive a re-attach.
		mInvites = new ArrayList<EMInvite>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.invite_select_friends, container,
				false);

		Button btnNext = (Button) v.findViewById(R.id.button_next);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
                // Nothing is reported until at least one contact is checked.
                if (mInvites == null || mInvites.size() == 0)
                {
                    ((EMInviteActivity) getActivity()).showMessage(getString(R.string.selected_0));
                    return;
                }

				hideSearchBar();

                reportInviteStarted();
			}
		});

		return v;
	}

	public void hideSearchBar()
	{
		hideSearchAction = true;
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		updateSearchBar(menu);
		// After each prepare the flag is true, so only the first prepare after onCreate shows the
		// search item; every later invalidation hides it.
		hideSearchAction = true;
	}

	private boolean hideSearchAction = false;

	void updateSearchBar(Menu menu)
	{
		if (hideSearchAction)
		{
			for (int i = 0; i < menu.size(); i++)
			{
				// Finds the item by the literal title set in onCreateOptionsMenu; both strings
				// must stay equal. Only the first match is changed.
				if (menu.getItem(i).getTitle().toString().equals("Search"))
				{
					menu.getItem(i).setVisible(false);
					return;
				}
			}

			return;
		}

		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals("Search"))
			{
				menu.getItem(i).setVisible(true);
				return;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Place an action bar item for searching.
		MenuItem item = menu.add("Search");
		item.setIcon(android.R.drawable.ic_menu_search);
		item.setTitle("Search");

		MenuItemCompat.setShowAsAction(item,
				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

		ActionBarActivity activity = (ActionBarActivity) getActivity();
		View searchView = SearchViewCompat.newSearchView(activity
				.getSupportActionBar().getThemedContext());
		if (searchView != null)
		{
			SearchViewCompat.setOnQueryTextListener(searchView,
					new SearchViewCompat.OnQueryTextListenerCompat()
					{
						@Override
						public boolean onQueryTextChange(String newText)
						{
							// Called when the action bar search text has
							// changed.  Update
							// the search filter, and restart the loader to do a
							// new query with this filter.
							mCurFilter = !TextUtils.isEmpty(newText) ? newText
									: null;
							// Same loader id as initLoader, so the old query is replaced. Row
							// positions change, so adapter check marks and the picks are cleared.
							getLoaderManager().restartLoader(0, null,
									EMSelectFriendsFragment.this);

							// clear the multi checked list
							mAdapter.clearChecked();
							mInvites.clear();
							return true;
						}
					});
			MenuItemCompat.setActionView(item, searchView);
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called.
		setHasOptionsMenu(true);

		String[] FROM_COLUMNS = {
				DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		int[] TO_IDS = { R.id.textView_name, R.id.textView_phone };

		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new EMContactsAdapter(getActivity(), R.layout.invite_select_friends_row, null, FROM_COLUMNS, TO_IDS, 0);

		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		setListAdapter(mAdapter);

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onPause()
	{
		// update the hide saved instance of the searchbar
		hideSearchBar();

		super.onPause();
	}

	protected void reportInviteStarted()
    {
		// Numbers that appear more than once are filtered out before the list reaches the host.
		mListener.onInviteStarted(EMInvite.filterDuplicatePhoneNumbersFromList(mInvites));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		CheckBox check = (CheckBox) v.findViewById(R.id.checkbox);

		Cursor cursor = mAdapter.getCursor();
		// Row position equals cursor position because the list has only the adapter's rows.
		cursor.moveToPosition(position);

		String phoneNumber = cursor.getString(COL_PHONE);
		String name = cursor.getString(COL_NAME);
		EMInvite invite = new EMInvite(phoneNumber, name);

		if (check.isChecked())
		{
			mAdapter.setItemChecked(false, position);
			check.setChecked(false);
			// Removal goes through equals(), so it depends on how EMInvite compares.
			mInvites.remove(invite);
		}
		else
		{
			int size = mInvites.size();
            int max = ((EMInviteActivity)getActivity()).getDailySendLimit();
			// The limit counts rows already checked. With a limit of 10 and 10 checked, the 11th
			// tap only shows a message. Unchecking is always allowed.
			if (size >= max)
            {
				((EMInviteActivity)getActivity()).showMessage(getString(R.string.error_max_per_day, max));
            }
			else
			{
				mAdapter.setItemChecked(true, position);
				check.setChecked(true);
				mInvites.add(invite);
			}

		}

	}

	@SuppressLint("InlinedApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		final String[] PROJECTION = { ContactsContract.CommonDataKinds.Phone._ID, DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};

		// Filters contacts by display name that contains the query string and the mimetype is a phone number.
		final String SELECTION;
		String[] SELECTION_ARGS = null;
		if (mCurFilter != null)
		{
			// The user text is bound as a LIKE argument. For example, "an" becomes "%an%" and
			// matches any name containing it. Both branches keep only phone rows from visible
			// groups.
			SELECTION = "((" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' ) AND (" + DISPLAY_NAME + " LIKE ? ) AND ( in_visible_group=1))";
			SELECTION_ARGS = new String[] { "%" + mCurFilter + "%" };
		}
		else
		{
			SELECTION = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.IN_VISIBLE_GROUP + "=1";
		}

		// Sort all contacts by displayName.
		final String SORT_ORDER = DISPLAY_NAME;

		// Data has one row per phone number, so a contact with two numbers is listed twice.
		return new CursorLoader(getActivity(), BASE_URI, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}

    // Container Activity must implement this interface
    public interface OnInviteStartedListener
    {
        public void onInviteStarted(List<EMInvite> invites);
    }


}
