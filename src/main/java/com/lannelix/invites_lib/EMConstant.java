/*
 * Shared constants for the invite flow. They cover the Intent and Bundle keys that carry user
 * settings into the activity, the keys and status codes exchanged between EMRestService and the
 * activity's result receiver, the REST method names sent as the "method" parameter, the
 * menu-action tags that EMView turns into menus, and compile-time debug switches.
 */
package com.lannelix.invites_lib;

public class EMConstant {

	/**
	 * Milliseconds, so 120000 is two minutes; EMRestService uses it for the connect, socket-read
	 * and connection-manager timeouts.
	 */
	public static final int CONNECTION_TIMEOUT = 120000;
	/**
	 * Result codes passed to ResultReceiver.send; the activity treats any code other than RUNNING
	 * and FAIL as success.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_FAIL = 3;

	/**
	 * sendRequest puts the receiver, user, token, method and params into the service Intent under
	 * these keys, and the service puts its reply under KEY_RESULT and KEY_METHOD.
	 */
	public static final String KEY_RECEIVER = "RECEIVER";
	public static final String KEY_USERNAME = "USERNAME";
	public static final String KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME";
	public static final String KEY_RESULT = "RESULT";
	public static final String KEY_METHOD = "METHOD";
	public static final String KEY_PARAMS = "PARAMS";
	public static final String KEY_BASE_URL = "KEY_BASE_URL";
	public static final String KEY_TOKEN = "KEY_TOKEN";
	public static final String KEY_USERID = "KEY_USERID";
	public static final String KEY_INVITE_REWARD_AMOUNT = "KEY_INVITE_REWARD_AMOUNT";
	public static final String KEY_INVITE_MSG = "KEY_INVITE_MSG";
	public static final String KEY_INVITE_MIN_VERSIONCODE = "KEY_INVITE_MIN_VERSIONCODE";
	/**
	 * The stored key text differs from the constant's name, so callers must use the constant
	 * rather than a literal.
	 */
	public static final String KEY_REWARD_AVAILABLE = "KEY_INVITE_REWARD_AVAILABLE";
	public static final String KEY_INVITE_NOW = "KEY_INVITE_NOW";
	public static final String KEY_INVITE_DAILY_SEND_LIMIT = "KEY_DAILY_SEND_LIMIT";
	public static final String KEY_INVITE_EXPIRATION_IN_DAYS = "KEY_EXPIRATION_IN_DAYS";

	public static final String EMPTY_STRING = "";

	// REST method names
	public static final String METHOD_CREATE_INVITES = "create_invites";
	public static final String METHOD_READ_INVITES = "read_invites";
	public static final String METHOD_UPDATE_INVITES  = "update_invites";
	
	// View menu action
	public static final String TYPE_MENU_ACTION_NONE = "MENU_ACTION_NONE";
	public static final String TYPE_MENU_ACTION_BACK = "MENU_ACTION_BACK";
	public static final String TYPE_MENU_ACTION_HELP = "MENU_ACTION_HELP";
	
	// server error message
	public static final String SERVER_ERROR_EXCEEDS_DAILY_INVITES = "EXCEEDS DAILY SEND LIMIT";

	// SMS Related constants
	public static final boolean DEBUG_SMS = false;
	public static final String INTENT_EXTRA_PHONE_NUM = "phone_number";
	public static final String ACTION_SMS_SENT = "com.lannelix.survey.SMS_SENT_ACTION";

	// CONSTANT DEBUG VARIABLES
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_REST = false;
	public static final boolean DEBUG_SELECTION = false;
	public static final boolean DEBUG_V = false;
	
}
