/*
 * Holds one invite list in a static field shared across the process. get and set synchronize on
 * the class.
 */
package com.lannelix.invites_lib.invites.controller;

import com.lannelix.invites_lib.invites.model.EMInvite;

import java.util.List;

public class EMInviteHolder {
    private static List<EMInvite> sData;

    public synchronized static List<EMInvite> get() {
        return sData;
    }

    public synchronized static void set(List<EMInvite> data) {
        sData = data;
    }
}
