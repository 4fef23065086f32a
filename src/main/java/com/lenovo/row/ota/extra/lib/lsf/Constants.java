/*
 * Identifiers sent in the push registration broadcast; SID is also the action that PushReciver
 * listens for.
 */
package com.lenovo.row.ota.extra.lib.lsf;

public class Constants {

    public static final String PACKAGE = "com.lenovo.ota";
    public static final String PT_REVEIVER_ACTION = "PTReceiver";
    public static final String SID = "rfus001";

    public static final String PUSH_REGISTER = "com.lenovo.leos.push.intent.REGISTER";
}
