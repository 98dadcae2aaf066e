package com.pelriria.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class PelririaHomeLauncher extends Activity {
    private Handler delayGoToHomeDefaultScreenHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Only String payloads are handled; any other message is consumed and ignored.
            if(message.obj != null && message.obj instanceof String) {
                launchPhoneLauncher((String) message.obj);
            }
            return true;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent_home_launcher);
    }

    /**
     * When resuming determine again which home should be shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh start reaches this too, right after onCreate, so the selection runs once.
        launchCorrectHome();
    }

    /**
     * Launches the correct launcher - either Pelriria launcher, the home chooser or chosen default phone launcher
     */
    private void launchCorrectHome(){
        //Get PELRIRIA_STATUS_FLAG from preference which tells us if Pelriria is running or not.
        boolean isPelririaRunning = getSharedPreferences("PELRIRIA_STATUS_FLAG", Context.MODE_PRIVATE).getBoolean("PELRIRIA_STATUS_FLAG", false);

        // With the flag missing the default is false, so the phone launcher path runs.
        if(isPelririaRunning){
            //Broadcast that the home button was pressed
            Intent intent = new Intent();
            intent.setAction("com.pelriria.home.button.action");
            // The broadcast is sent before Pelriria Home is started, so receivers hear of the
            // press first.
            sendBroadcast(intent);
            //Launch Pelriria Home
            Intent homeIntent = new Intent();
            homeIntent.setAction("com.pelriria.HOME");
            // NEW_TASK lets the target start in its own task rather than in this launcher's task.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }else {
            String userHomeLauncherPackage = getSharedPreferences("option", Context.MODE_PRIVATE).getString("user_default_phone_launcher", null);
            // No stored choice yet, so the user must pick one first.
            if (userHomeLauncherPackage == null) {
                launchHomeChooser();

            } else {
                launchPhoneLauncher(userHomeLauncherPackage);
                //Launch the phone launcher once more shortly afterwards
                Message dataMessage = delayGoToHomeDefaultScreenHandler.obtainMessage();
                dataMessage.obj = userHomeLauncherPackage;
                // The second launch goes out 100 ms later with the same package; messages queued
                // by earlier resumes are not removed.
                delayGoToHomeDefaultScreenHandler.sendMessageDelayed(dataMessage, 100);
            }
        }
    }

    /**
     *
     * @param userPhoneLauncherPackage      The package of the phone launcher the user wants to use, if
     *                                      package is invalid, Home Chooser is then launched instead.
     */
    private void launchPhoneLauncher(String userPhoneLauncherPackage){
        try {
            Intent i = new Intent();
            i.setPackage(userPhoneLauncherPackage);
            // CLEAR_TOP with SINGLE_TOP brings an existing home activity forward instead of
            // stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
        } catch(ActivityNotFoundException e){
            Toast.makeText(this, "Choose a new Home Launcher", Toast.LENGTH_LONG).show();
            Log.e("PelririaHomeLauncher", "Home Launcher Selection No Longer Valid: ", e);
            launchHomeChooser();
        }
    }

    /**
     * Launches the home launcher selection activity
     */
    private void launchHomeChooser(){
        Intent i = new Intent();
        i.setClass(this, PelririaHomeChooser.class);
        // SINGLE_TOP stops repeated home presses from stacking several choosers on top of each
        // other.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
}
