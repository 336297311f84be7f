/*
 * Hosts the invite screens. onCreate reads user, server and reward settings from the start Intent,
 * checks them and a minimum version code, then shows either the friend picker or a waiting screen
 * while invite history loads. Requests go out through sendRequest, which packs parameters into an
 * Intent for EMRestService. Replies come back through onReceiveResult, which routes by method name
 * to the waiting, error, confirm or root views. Screens are EMView objects kept on viewStack, and
 * back presses and menu selections walk that stack.
 */
package com.lannelix.invites_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lannelix.invites_lib.invites.controller.EMInviteRestMethods;
import com.lannelix.invites_lib.invites.model.EMInvite;
import com.lannelix.invites_lib.invites.model.EMInviteStatus;
import com.lannelix.invites_lib.invites.receiver.EMSmsReceiver;
import com.lannelix.invites_lib.invites.view.EMConfirmInvitesView;
import com.lannelix.invites_lib.invites.view.EMErrorView;
import com.lannelix.invites_lib.invites.view.EMInvitesView;
import com.lannelix.invites_lib.invites.view.EMSelectFriendsFragment;
import com.lannelix.invites_lib.invites.view.EMSelectFriendsView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMInviteActivity extends ActionBarActivity implements EMResultReceiver.Receiver, EMRestResultHandler, EMSelectFriendsFragment.OnInviteStartedListener {

	public static final String TAG = "EMInviteActivity";
	private EMResultReceiver receiver = null;
	private EMViewStack viewStack = null;
	/**
	 * Session values copied from the start Intent; onCreate requires the first five to be
	 * non-empty, and USERNAME, BASE_URL and TOKEN are forwarded with every request.
	 */
	private String USERNAME = "";
	private String BASE_URL = "";
	private String RECEIVED_PACKAGE_NAME = "";
	private String TOKEN = "";
	private String USERID = "";
	/**
	 * Optional settings stay null when absent, except REWARD_AMOUNT, which defaults to "0".
	 */
	private String REWARD_AMOUNT;
  private String UPGRADE_MESSAGE;
  private String UPGRADE_MIN_VERSIONCODE;
  private String DAILY_SEND_LIMIT;
  private String EXPIRATION_IN_DAYS;

	/**
	 * When set, this is unregistered and cleared in onStop.
	 */
	public EMSmsReceiver smsReceiver = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean inviteNow = false;
		boolean rewardAvailable = true;

		// The stack must exist before any EMView is built, because each EMView constructor pushes
		// itself onto it.
		viewStack = new EMViewStack(this);
		// Service replies reach onReceiveResult through this receiver, which requests pick up via
		// getResultReceiver.
		receiver = new EMResultReceiver(new Handler());
		receiver.setReceiver(this);
    
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			USERNAME = extras.getString(EMConstant.KEY_USERNAME);
			BASE_URL = extras.getString(EMConstant.KEY_BASE_URL);
			RECEIVED_PACKAGE_NAME = extras.getString(EMConstant.KEY_PACKAGE_NAME);
			TOKEN = extras.getString(EMConstant.KEY_TOKEN);
			USERID = extras.getString(EMConstant.KEY_USERID);

			// these keys may not be available
			REWARD_AMOUNT = extras.getString(EMConstant.KEY_INVITE_REWARD_AMOUNT);
			if (REWARD_AMOUNT == null) REWARD_AMOUNT = "0";
      UPGRADE_MESSAGE = extras.getString(EMConstant.KEY_INVITE_MSG);
      UPGRADE_MIN_VERSIONCODE = extras.getString(EMConstant.KEY_INVITE_MIN_VERSIONCODE);
      DAILY_SEND_LIMIT = extras.getString(EMConstant.KEY_INVITE_DAILY_SEND_LIMIT);
      EXPIRATION_IN_DAYS = extras.getString(EMConstant.KEY_INVITE_EXPIRATION_IN_DAYS);
			// A missing flag means rewards are available; when it is false,
			// handleRewardAvailability hides the invite-friends button and shows a notice.
			rewardAvailable = extras.getBoolean(EMConstant.KEY_REWARD_AVAILABLE, true);
			handleRewardAvailability(rewardAvailable);
			inviteNow = extras.getBoolean(EMConstant.KEY_INVITE_NOW, false);
		}

    // basic check for bundle arguments
		if (TextUtils.isEmpty(USERNAME)
			|| TextUtils.isEmpty(BASE_URL)
			|| TextUtils.isEmpty(RECEIVED_PACKAGE_NAME)
			|| TextUtils.isEmpty(TOKEN)
			|| TextUtils.isEmpty(USERID)) {
			// The activity closes when the user presses OK on this dialog.
			showMessageAndClose(getResources().getString(R.string.we_have_encountered_an_error));
		}
    
    // check if user should upgrade
    if (!TextUtils.isEmpty(UPGRADE_MIN_VERSIONCODE)) {
      int versionCode;
      try {
        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        showMessageAndClose(getResources().getString(R.string.we_have_encountered_an_error));
        return;
      }
      // An unparsable minimum such as "abc" leaves -1, so an installed version code of 5 is not
      // below it and no prompt is shown.
      int minVersion = -1;
      try {
        minVersion = Integer.parseInt(UPGRADE_MIN_VERSIONCODE);
      } catch(NumberFormatException e) {};

      // For example, a minimum of "40" with installed version 37 shows the upgrade prompt.
      if (versionCode < minVersion) {
        String msg = getResources().getString(R.string.invite_upgrade_google_play);
        if (!TextUtils.isEmpty(UPGRADE_MESSAGE)) {
          msg = UPGRADE_MESSAGE;
        }
        showInstallInviteFeature(msg, getResources().getString(R.string.invite_goto_upgrade_google_play));
      }
    }

		// show invite now page directly
		if (inviteNow) {
			// Skips the history load, so the friend picker is the first view on the stack.
			new EMSelectFriendsView(this, null).show();
		} else {
			// show the processing view while loading invites
			showProcessingView(getResources().getString(R.string.getting_history_msg));
			// The reply arrives in onReceiveResult as METHOD_READ_INVITES, which replaces this
			// waiting screen with the root view.
			EMInviteRestMethods.callReadInvites(this);
		}
	}

	/**
	 * Passes the flag to EMInvitesView and, when rewards are off, shows a notice with only an OK
	 * button.
	 */
	private void handleRewardAvailability(boolean rewardAvailable) {
		EMInvitesView.setShouldShowInviteFriendsButton(this, rewardAvailable);

		if (!rewardAvailable) {
			showMessage(getString(R.string.invite_reward_unavailable_message));
		}
	}

	@Override
	public EMResultReceiver getResultReceiver() {
		return receiver;
	}

	@Override
	public void onBackPressed() {
		// The view returned by popToBack decides the step: null or the root closes the activity,
		// an invites list is refreshed from the server, and any other view is shown again.
		EMView view = viewStack.popToBack();
		if (view != null && !(view instanceof EMRootView)) {
			if (view instanceof EMInvitesView) {
				EMInviteRestMethods.callReadInvites(this);
				showProcessingView(getResources().getString(R.string.getting_history_msg));
			} else {
				view.show();
			}
		} else {
			closeActivity();
		}

	}

  @Override
  public void onStop()
  {
    // unregister BroadcastReceiver
    if (null != smsReceiver)
    {
      // Clearing the field stops a later onStop from unregistering the same receiver twice, which
      // would throw.
      unregisterReceiver(smsReceiver);
      smsReceiver = null;
    }
    super.onStop();
  }

	@Override
	public void onReceiveResult(int resultCode, Bundle resultMessage) {
		String method = resultMessage.getString(EMConstant.KEY_METHOD);
		String resultDataJson = resultMessage.getString(EMConstant.KEY_RESULT);
		
		// STATUS_RUNNING only swaps in the waiting screen for the named method; an unknown method
		// leaves the screen as it is.
		if (resultCode == EMConstant.STATUS_RUNNING) {

			if (method.equals(EMConstant.METHOD_CREATE_INVITES)) {
				showProcessingView(getString(R.string.processing_create_invite));
			} else if (method.equals(EMConstant.METHOD_READ_INVITES)) {
				showProcessingView(getString(R.string.processing_read_invite));
			} else if (method.equals(EMConstant.METHOD_UPDATE_INVITES)) {
				showProcessingView(getString(R.string.processing_update_invite));
			}
		} else if (resultCode == EMConstant.STATUS_FAIL) {
			new EMErrorView(this, null, getString(R.string.we_are_having_trouble_connecting)).show();
		} else if (resultDataJson.contains(EMConstant.SERVER_ERROR_EXCEEDS_DAILY_INVITES)) {
			// Any other code counts as success; a body naming the daily limit returns to the root,
			// reloads history and reports the limit, e.g. 10 when DAILY_SEND_LIMIT is unset.
			showRootView();
			EMInviteRestMethods.callReadInvites(this);
			showMessage(getString(R.string.error_max_per_day, getDailySendLimit()));
		} else if (!resultDataJson.contains("result")) {
			// A body without the text "result" cannot be an EMResultData reply, so it is shown as
			// a server error without parsing.
			new EMErrorView(this, null, getString(R.string.we_have_encountered_an_server_error)).show();
		} else {
			processJsonString(method, resultDataJson);
		}
	}
	
	private void processJsonString(String method, String resultDataJson) {
		// The anonymous TypeToken subclass keeps the generic type so Gson can build
		// EMResultData<Object>; that object only gates success, and the invites are read again
		// from the raw JSON.
		Type aDataClass = new TypeToken<EMResultData<Object>>(){}.getType();
		EMResultData<Object> resultData = getResultDataObject(aDataClass, resultDataJson);

		if (resultData == null) {
			new EMErrorView(this, null).show();
		} else if (method.equals(EMConstant.METHOD_CREATE_INVITES)) {
			// A create reply shows the confirm view first and then hands it the invites listed
			// under "data".
			List<EMInvite> invites = getInvitesFromJson(resultDataJson);

			// tell the view about new invites
			EMConfirmInvitesView confirmView = new EMConfirmInvitesView(this, null);
			confirmView.show();
			confirmView.setInvites(invites);
		} else if (method.equals(EMConstant.METHOD_READ_INVITES)) {
			List<EMInvite> list = getInvitesFromJson(resultDataJson);
			// Showing the root pushes a fresh EMInvitesView on top, so the current view is
			// normally that list, which then gets the new statuses.
			showRootView();
			EMView currentView = viewStack.getCurrentView();
			if (currentView != null) {
				if (currentView instanceof EMInvitesView) {
					((EMInvitesView) currentView).updateInviteStatusList(list);
				}
			}
		} else if (method.equals(EMConstant.METHOD_UPDATE_INVITES)) {
			// An update reply has nothing to show, so history is reloaded to reflect the change.
			EMInviteRestMethods.callReadInvites(this);
		}
	}

	/**
	 * Returns null for malformed or empty JSON or when result is 0, e.g. {"result":0} gives null
	 * while {"result":1} gives an object.
	 */
	public static <T> EMResultData<T> getResultDataObject(Type aDataClass, String resultDataJson) {
		EMResultData<T> resultData = null;
		try {
			resultData = new Gson().fromJson(resultDataJson, aDataClass);
		} catch (JsonSyntaxException e) {}
		if (resultData != null && resultData.result == 0) {
			resultData = null;
		}

		return resultData;
	}
	
	public void showRootView() {		
		// With an empty stack a new root is pushed; otherwise the stack is cut back to its root,
		// and a new root is made if popToRoot returns none.
		if (viewStack.getCurrentView() == null) {
			new EMRootView(this, null).show();
		} else {
			EMView view = viewStack.popToRoot();
			if (view == null) {
				view = new EMRootView(this, null);
			}

			view.show();
		}
	}

	public void sendRequest(String method, List<NameValuePair> params) {
		// ACTION_SYNC only labels the Intent; the explicit EMRestService class is what routes it.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, EMRestService.class);
		intent.putExtra(EMConstant.KEY_RECEIVER, getResultReceiver());
		intent.putExtra(EMConstant.KEY_USERNAME, USERNAME);
		intent.putExtra(EMConstant.KEY_BASE_URL, BASE_URL);
		intent.putExtra(EMConstant.KEY_TOKEN, TOKEN);
		intent.putExtra(EMConstant.KEY_METHOD, method);
		// This adds to the caller's list, so a list must not be reused for a second request.
		params.add(new BasicNameValuePair("method", method));

		try {
			JSONObject paramsJson = new JSONObject();
			for (NameValuePair param : params) {
				paramsJson.put(param.getName(), param.getValue());
			}
			intent.putExtra(EMConstant.KEY_PARAMS, paramsJson.toString());
			startService(intent);
		} catch (Exception e) {
			showMessage(getResources().getString(R.string.we_have_encountered_an_error));
		}
	}

	/**
	 * Returns an empty list when the body is not JSON or has no "data" array.
	 */
	private List<EMInvite> getInvitesFromJson(String str) {
		List<EMInvite> list = new ArrayList<EMInvite>();
		try {
			JSONObject json = new JSONObject(str);
			JSONArray array = json.getJSONArray("data");
			list = EMInvite.jsonArrayToList(array);
		} catch (JSONException e) {
		}

		return list;
	}
	
	@Override
	public void onInviteStarted(List<EMInvite> invites) {
		// add user id and status to invites
		for (EMInvite invite : invites) {
			// Each invite is stamped with the KEY_USERID value and NEW status before the create
			// request goes out.
			invite.setInviterUserId(getUserDeviceId());
			invite.setInviteStatus(EMInviteStatus.NEW);
		}

		showProcessingView(getResources().getString(R.string.sending_invite_check_text));
		EMInviteRestMethods.callCreateInvites(this, invites);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		EMView view = viewStack.getCurrentView();
		// Returning false hides the options menu; views whose action is neither back nor help get
		// none.
		return view != null && view.setMenu(menu, getMenuInflater());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		EMView view = viewStack.getCurrentView();
		// From the invites list, or with no view, any menu item closes the activity instead of
		// navigating.
		if (view == null || view instanceof EMInvitesView) {
			closeActivity();
		} else {
			view.handleMenuSelect();
		}

		return true;
	}

	public EMViewStack getViewStack() {
		return viewStack;
	}
	
	public void showProcessingView(String msg){
		// Replaces the whole content layout with the waiting screen; a null msg keeps the layout's
		// default text.
		setContentView(R.layout.processing_layout);
		if(msg != null) {
			TextView textView = (TextView) findViewById(R.id.please_wait_msg);
			if(textView != null) {
				textView.setText(msg);
			}
		}
	}
	
	public void showMessage(String msg) {
		// Dialogs are skipped once the activity is finishing.
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.meter_message))
			.setMessage(msg)
				.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int id) { 
						dialog.cancel();
					}
                }).show();
		}
	}

	public void showMessageAndClose(String msg) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.meter_message))
				.setMessage(msg)
				.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (!isFinishing()) {
							closeActivity();
						}
					}
				}).show();
		}
	}

	public void closeActivity() {
		if (!isFinishing()) {
			finish();
		}
	}

  /**
   * Shows a dialog asking the user to upgrade the app on the Play store
   * 
   * @param aMsg - msg to show
   * @param aPositiveButtonName - label of the upgrade button
   **/
  private void showInstallInviteFeature(String aMsg, final String aPositiveButtonName) {
    // The dialog cannot be cancelled, so the user must pick a button; both buttons close the
    // activity, and the positive one first opens the Play store page for this package.
    if (!isFinishing()) {
      new AlertDialog.Builder(EMInviteActivity.this)
      .setTitle(getResources().getString(R.string.meter_message))
      .setCancelable(false)
      .setMessage(aMsg)
      .setNegativeButton(getResources().getString(R.string.not_now), new DialogInterface.OnClickListener() { 
		public void onClick(DialogInterface dialog, int id) { 
        	dialog.cancel();
			closeActivity();
		}
      })
      .setPositiveButton(aPositiveButtonName, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, int which) {
          dialog.cancel();
          // send the user to the Play store page
          Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
          startActivity(browse);
          closeActivity();
        }
      }).show();
    }
  }
  
  public String getReceivedPackageName() {
    return RECEIVED_PACKAGE_NAME;
  }

  public String getInviteRewardAmount() {
  	return REWARD_AMOUNT;
  }

  public String getUserDeviceId() {
  	return USERID;
  }
  
  /**
   * A missing or non-numeric EXPIRATION_IN_DAYS gives 0.
   */
  public int getExpirationInDays() {
	  int expirationInDays;
	  try {
		  expirationInDays = Integer.parseInt(EXPIRATION_IN_DAYS);
	  } catch (NullPointerException npe) {
		  expirationInDays = 0;
	  } catch (NumberFormatException nfe) {
		  expirationInDays = 0;
	  }
	  return expirationInDays;
  }
  
  /**
   * A missing or non-numeric DAILY_SEND_LIMIT gives 10, e.g. "abc" gives 10 and "25" gives 25.
   */
  public int getDailySendLimit() {
	  int dailySendLimit;
	  try {
		  dailySendLimit = Integer.parseInt(DAILY_SEND_LIMIT);
	  } catch (NullPointerException npe) {
		  dailySendLimit = 10;
	  } catch (NumberFormatException nfe) {
		  dailySendLimit = 10;
	  }
	  return dailySendLimit;
  }
}
