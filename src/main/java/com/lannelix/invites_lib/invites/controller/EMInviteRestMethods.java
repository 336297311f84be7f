/*
 * Builds the parameter lists for the create, update and read invite requests and passes each one
 * to the activity's sendRequest with the matching method constant. Every request carries the user
 * device id and the app's version code. Create and update also carry the invite list as a JSON
 * array string. A failure while building the parameters ends the call without sending anything.
 */
package com.lannelix.invites_lib.invites.controller;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lannelix.invites_lib.EMConstant;
import com.lannelix.invites_lib.EMInviteActivity;
import com.lannelix.invites_lib.invites.model.EMInvite;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class EMInviteRestMethods {

    public static void callCreateInvites(EMInviteActivity activity, List<EMInvite> inviteList) {

        try {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            // Each invite is serialized through its toJson, which uses Gson. The string therefore
            // holds every field of each invite.
            params.add(new BasicNameValuePair("invites", EMInvite.listToJSONArrayString(inviteList)));
            params.add(new BasicNameValuePair("user_device_id", activity.getUserDeviceId()));
            params.add(getVersionCodeItem(activity));

            activity.sendRequest(EMConstant.METHOD_CREATE_INVITES, params);
        }
        catch(JSONException | NullPointerException e) {
            // the request is skipped on failure
        }
    } // end callCreateInvites

    public static void callUpdateInvites(EMInviteActivity activity, List<EMInvite> inviteList) {

        try {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("invites", EMInvite.listToJSONArrayString(inviteList)));
            params.add(new BasicNameValuePair("user_device_id", activity.getUserDeviceId()));
            params.add(getVersionCodeItem(activity));

            activity.sendRequest(EMConstant.METHOD_UPDATE_INVITES, params);
        }
        catch(JSONException | NullPointerException e) {
            // the request is skipped on failure
        }
    } // end callUpdateInvites

    /**
     * Reading sends no invite list, so no JSON error can occur here and only a null pointer is
     * caught.
     */
    public static void callReadInvites(EMInviteActivity activity) {
        try {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("user_device_id", activity.getUserDeviceId()));
            params.add(getVersionCodeItem(activity));

            activity.sendRequest(EMConstant.METHOD_READ_INVITES, params);
        }
        catch(NullPointerException e) {
            // the request is skipped on failure
        }
    } // end callReadInvites

    /**
     * The version code is sent as a string. When it can't be read, the parameter is still added
     * with an empty value.
     */
    private static BasicNameValuePair getVersionCodeItem(Context context) {
        return new BasicNameValuePair("invite_version_code", getAppVersionCode(context));
    }

    /**
     * getAppVersionCode - gets the version code of the application the context belongs to
     * @return version code string for the application, or an empty string if it can't be read
     */
    private static String getAppVersionCode(Context context) {
        String versionCode = "";
        try {
            // Flags 0 requests the package info without extras, which still includes the version
            // code.
            String packageName = context.getPackageName();
            versionCode = Integer.toString(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }
}
