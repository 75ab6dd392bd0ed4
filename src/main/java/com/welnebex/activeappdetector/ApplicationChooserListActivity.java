package com.welnebex.activeappdetector;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Lets the user pick installed apps to watch under the key from the starting intent. A progress
 * bar serves as the list's empty view while a background task loads the installed packages and
 * sorts them by label. The adapter then receives the sorted list. A row tap and a checkbox click
 * both flip the entry and save the whole checked set back to default shared preferences under that
 * key.
 */
public class ApplicationChooserListActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    ListView mListView;
    AppListAdapter appListAdapter;

    List<PackageInfo> appList;
    String mKey;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        // This is the same key AADService later uses to load the watched packages.
        mKey = getIntent().getStringExtra(AADInterface.EXTRA_KEY);
        displayAppList();
    }

    public void displayAppList(){

        mListView= findViewById(R.id.allAppsListView);
        // The progress bar stays visible while the adapter count is 0, that is, until loading
        // finishes.
        mListView.setEmptyView(findViewById(R.id.progressBar));

        //the adapter is filled once the installed packages are loaded in the background
        appListAdapter = new AppListAdapter( this,appList, mKey);
        mListView.setAdapter(appListAdapter);
        mListView.setOnItemClickListener(this);


        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // Loading and sorting run off the UI thread; onPostExecute then hands the result
                // to the adapter on the UI thread.
                appList = getPackageManager().getInstalledPackages(0);

                Collections.sort(appList,new Comparator<PackageInfo>() {
                    @Override
                    public int compare(PackageInfo obj1, PackageInfo obj2) {
                        String appName1 = obj1.applicationInfo.loadLabel(getPackageManager()).toString();
                        String appName2 = obj2.applicationInfo.loadLabel(getPackageManager()).toString();

                        // The comparison ignores case, so "camera" sorts before "Clock".
                        return appName1.compareToIgnoreCase(appName2);
                    }
                });
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                appListAdapter.updateData(appList);
            }
        }.execute();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        CheckBox chkBox= view.findViewById(R.id.chkBox);
        // The box is set from the old entry before onAppCheckToggled flips it, so the view and the
        // list end up agreeing.
        chkBox.setChecked(!appListAdapter.checkList.get(position));
        onAppCheckToggled(position);

    }

    @Override
    public void onClick(View view) {
        // A direct checkbox click has already toggled the box itself, so only the list and storage
        // need updating; the tag holds the position set in getView.
        onAppCheckToggled((Integer) view.getTag());
    }

    public void onAppCheckToggled(int position) {
        // The entry is flipped first, and its new state decides whether the name is added or
        // removed. The full set is then rewritten to preferences as a fresh HashSet on every
        // toggle.
        appListAdapter.checkList.set(position, !appListAdapter.checkList.get(position));


        //this holds reference to all checked applications, in memory ..
        if(appListAdapter.checkList.get(position)) {
            appListAdapter.pkgNames.add(appList.get(position).packageName);
        }else{
            appListAdapter.pkgNames.remove(appList.get(position).packageName);
        }

        //this ensures that any changes done in checked apps are stored in Preference storage
        appListAdapter.sharedPreferences.edit().putStringSet(mKey,
                new HashSet<String>(appListAdapter.pkgNames)).apply();

    }

}
