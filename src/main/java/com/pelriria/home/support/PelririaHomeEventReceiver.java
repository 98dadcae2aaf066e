/*
 * Turns OS status broadcasts into a boolean saved in private preferences. The started action
 * stores true; suspend, shutdown, boot completed and any other action store false, because the
 * flag starts false and is always written.
 */
package com.pelriria.home.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Records whether the Pelriria OS is running as a boolean in the "PELRIRIA_STATUS_FLAG"
 * preferences file.
 */
public class PelririaHomeEventReceiver extends BroadcastReceiver {

  public void onReceive (Context context, Intent intent) {

    boolean pelririaStatusFlag = false;

    if ("com.pelriria.os.started".equals(intent.getAction())) {
      pelririaStatusFlag = true;
    }
    else if ("com.pelriria.os.suspend".equals(intent.getAction()) || "com.pelriria.os.shutdown".equals(intent.getAction())) {
      pelririaStatusFlag = false;
    }
    else if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())) {
      // Do Nothing.
    }

    // The file name and the key inside it are the same string, and readers need both.
    SharedPreferences statusFlag = context.getSharedPreferences(
        "PELRIRIA_STATUS_FLAG", Context.MODE_PRIVATE);
    SharedPreferences.Editor statusEdit = statusFlag.edit();
    statusEdit.putBoolean("PELRIRIA_STATUS_FLAG", pelririaStatusFlag);
    // apply updates the in-memory value at once and writes it to disk in the background.
    statusEdit.apply();
  }
}
