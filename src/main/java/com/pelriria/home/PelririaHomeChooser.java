/*
 * Lists the installed activities that answer the home intent, leaving out the package
 * com.pelriria.home and any entry without an icon, and shows them in a grid. Tapping a grid item
 * keeps its package and turns the OK button's text blue. Pressing OK stores that package under
 * "user_default_phone_launcher" in the "option" preferences and closes the screen.
 * getCurrentSelectedUserHomeLauncher reads the same key back. In landscape, onResume sets the main
 * layout's width to the screen's shorter side.
 */
package com.pelriria.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelriria.home.support.HomeLauncherDetails;

import java.util.ArrayList;
import java.util.List;

public class PelririaHomeChooser extends Activity {
    private RelativeLayout fullAppLayout;
    private LinearLayout chooserMainLayout;
    private GridView chooserGridView;
    private Button okButton;

    /**
     * The adapter gets an array copied from this list in the same order, so a grid position is
     * also an index into this list.
     */
    private List<HomeLauncherDetails> homeLaunchers;
    /**
     * Null until a grid item is tapped; saveHomeSelection ignores OK presses while it is null.
     */
    private String defaultPhoneLauncherPackage;

    private static final String PELRIRIA_HOME_LAUNCHER_PACKAGE_NAME = "com.pelriria.home";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pelriria_home_chooser);

        //Get UI Elements
        fullAppLayout = (RelativeLayout) this.findViewById(R.id.home_chooser_full_layout);
        chooserMainLayout = (LinearLayout) this.findViewById(R.id.home_chooser_layout);
        chooserGridView = (GridView) findViewById(R.id.home_chooser_gridView);
        okButton = (Button) findViewById(R.id.home_chooser_ok_button);

        //Set Grid View Adapter
        homeLaunchers = getAllHomeLaunchers();
        // The array size comes from the list, so toArray fills the given array rather than
        // allocating a new one.
        HomeLauncherArrayAdapter adapter = new HomeLauncherArrayAdapter(this, R.layout.home_app_item,
                homeLaunchers.toArray(new HomeLauncherDetails[homeLaunchers.size()]),
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        chooserGridView.setAdapter(adapter);
        chooserGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the package is kept; a later tap overwrites an earlier one.
                defaultPhoneLauncherPackage = homeLaunchers.get(position).getPackageName();
                okButton.setEnabled(true);
                okButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
            }
        });

        // Gray text shows that OK has no effect yet; the item click listener switches it to blue
        // once a launcher is picked.
        okButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveHomeSelection();
            }
        });

    }

    /**
     * Saves the package name of the Launcher the user has chosen and closes the chooser
     */
    private void saveHomeSelection(){
        // With no pick, nothing is written and the chooser stays open.
        if(defaultPhoneLauncherPackage != null){
            // The file "option" and key "user_default_phone_launcher" must match the ones
            // PelririaHomeLauncher reads.
            SharedPreferences.Editor sharePreference = getSharedPreferences("option", Context.MODE_PRIVATE).edit();
            sharePreference.putString("user_default_phone_launcher", defaultPhoneLauncherPackage);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finishing right after does not lose the value.
            sharePreference.apply();
            finish();
        }
    }

    /**
     * Get the Launcher the user previously has chosen.
     *
     * @return Details holding the package name of the previously chosen Launcher or null if none found.
     */
    public HomeLauncherDetails getCurrentSelectedUserHomeLauncher(){
        String currentSelectedPackageStr = getSharedPreferences("option", Context.MODE_PRIVATE)
                .getString("user_default_phone_launcher", null);
        // Only the package name is filled in; icon and label are null, so the result cannot be
        // drawn by the grid adapter.
        return currentSelectedPackageStr == null? null : new HomeLauncherDetails(currentSelectedPackageStr, null, null);
    }

    /**
     * Gets a list of all of the currently installed home launchers this device has
     *
     * @return List of installed home launchers
     */
    private List<HomeLauncherDetails> getAllHomeLaunchers() {
        PackageManager manager = getPackageManager();
        List<HomeLauncherDetails> homes = new ArrayList<HomeLauncherDetails>();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);


        // MATCH_DEFAULT_ONLY keeps only activities that also declare the default category.
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo ri : availableActivities){
            HomeLauncherDetails homeDetail = new HomeLauncherDetails(ri.activityInfo.packageName,
                    ri.activityInfo.loadIcon(manager),
                    ri.loadLabel(manager).toString());
            // Entries with a null package or icon are skipped, and so is this package itself, so
            // it never appears as a choice.
            if(homeDetail.getPackageName() != null && !PELRIRIA_HOME_LAUNCHER_PACKAGE_NAME.equals(homeDetail.getPackageName())
                    && homeDetail.getIcon() != null){
                homes.add(homeDetail);
            }
        }

        return homes;
    }

    @Override
    protected void onResume() {

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The size check below only makes width the shorter side, it does not tell landscape from
        // portrait.
        boolean landscapeMode = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
        // Example: a 1920x1080 display gives width 1080 whichever way it is held.
        if(width > height){
            width = height;
        }

        //In landscape the layout is manually stretched to the shorter screen side - otherwise it
        //will draw the layout based on grid view items height due to wrap content.
        if(landscapeMode) {
            // Continuing the example, in landscape the main layout is set 1080 pixels wide, so it
            // is no wider than the screen's height.
            ViewGroup.LayoutParams lp = chooserMainLayout.getLayoutParams();
            lp.width = width;
            chooserMainLayout.setLayoutParams(lp);
            fullAppLayout.requestLayout();
        }

        // The base onResume runs after the layout change, so the new width applies when the
        // activity resumes.
        super.onResume();
    }


    /**
     * Defines the behavior of the Home Launcher ArrayAdapter
     */
    public static class HomeLauncherArrayAdapter extends ArrayAdapter {
        /**
         * Kept alongside the base class copy so getView can read icon and label by position.
         */
        private HomeLauncherDetails[] homeLaunchers;
        private LayoutInflater inflater;

        public HomeLauncherArrayAdapter(Context context, int resourceId, HomeLauncherDetails[] homes, LayoutInflater inflater) {
            super(context, resourceId, homes);
            this.homeLaunchers = homes;
            this.inflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused; a new row is inflated only when none is offered, without a
            // parent.
            if(view == null){
                view = inflater.inflate(R.layout.home_app_item, null);
            }

            ImageView appIcon = (ImageView) view.findViewById(R.id.home_app_icon);
            TextView appLabel = (TextView) view.findViewById(R.id.home_app_label);

            // A null entry clears the icon and label so a recycled row does not keep showing the
            // previous launcher.
            if(homeLaunchers[position] != null){
                appIcon.setImageDrawable(homeLaunchers[position].getIcon());
                appLabel.setText(homeLaunchers[position].getLabel());
            }
            else
            {    appIcon.setImageDrawable(null);
                appLabel.setText("");
            }

            return view;
        }
    }

}
