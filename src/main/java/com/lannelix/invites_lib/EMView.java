/*
 * Base for the screens EMInviteActivity keeps on its EMViewStack; constructing one pushes it onto
 * the stack. show() resets the action bar navigation mode, lets the subclass draw itself in
 * doShow, then invalidates the options menu so the activity calls setMenu. getMenuAction selects
 * the back menu, the help menu or none, and handleMenuSelect turns the back action into an
 * activity back press.
 */
package com.lannelix.invites_lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class EMView {
	protected EMInviteActivity mActivity = null;
	protected Bundle args = null;
	
	public EMView(EMInviteActivity activity, Bundle args) {
		this.mActivity = activity;
		this.args = args;
		this.mActivity.getViewStack().push(this);
	}

	public final void show() {
		if (hideActionBar()) {
			mActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		doShow();
		mActivity.supportInvalidateOptionsMenu();
	}

	public boolean setMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		
		if (getMenuAction().equals(EMConstant.TYPE_MENU_ACTION_BACK)) {
			inflater.inflate(R.menu.back_menu, menu);
		} else if (getMenuAction().equals(EMConstant.TYPE_MENU_ACTION_HELP)) {
			inflater.inflate(R.menu.help_menu, menu);
		} else { 
			// Returning false tells the activity to show no options menu.
			return false;
		}
		
		return true;
	}
	
	public boolean handleMenuSelect() {
		if (!mActivity.isFinishing()) {
			FragmentManager fm =  mActivity.getSupportFragmentManager();
			Fragment frame = fm.findFragmentById(R.id.frame);            	            	
			FragmentActivity act = frame.getActivity();
			if (act != null && !act.isFinishing()) {
				act.supportInvalidateOptionsMenu();
			}
		}

		if (getMenuAction().equals(EMConstant.TYPE_MENU_ACTION_BACK)) {
			mActivity.onBackPressed();
		}
		
		if (getMenuAction().equals(EMConstant.TYPE_MENU_ACTION_HELP)) {
			
		}
		
		return true;
	}

	protected boolean hideActionBar() {
		return true;
	}

	protected abstract String getMenuAction();
	public abstract void doShow();
}
