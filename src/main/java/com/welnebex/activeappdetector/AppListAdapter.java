package com.welnebex.activeappdetector;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Backs the app chooser list: each row shows an installed package's icon and label, plus a
 * checkbox whose state comes from checkList. The checked names start as the string set saved under
 * the given key in default shared preferences. updateData adds one checkList entry per package
 * once the package list arrives. Checkbox clicks go to the hosting context, which reads the row
 * position from the checkbox tag.
 */
class AppListAdapter extends BaseAdapter {
    private static final String LOG_TAG = BaseAdapter.class.getSimpleName();
    int layoutResourceId;
    Context context;
    /**
     * Null until updateData, and getCount reports 0 meanwhile, so no rows are drawn.
     */
    List<PackageInfo> appDataList=null;
    /**
     * Runs parallel to appDataList: entry i says whether package i is checked.
     */
    ArrayList<Boolean> checkList= new ArrayList<>();
    SharedPreferences sharedPreferences;
    List<String> pkgNames;

    AppListAdapter(Context context,List<PackageInfo> list, String key){
        this.context=context;
        this.layoutResourceId= R.layout.applist_item_view;

        this.appDataList=list;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        pkgNames = new ArrayList<>(sharedPreferences.getStringSet(key, new HashSet<String>()));
        Log.i(LOG_TAG, "Package Names: " +pkgNames);

    }
    public void updateData(List<PackageInfo> list){
        this.appDataList=list;


        // A package is marked checked when its name is in the saved set.
        for(int i=0; null!=appDataList && i<appDataList.size(); i++){
            if(pkgNames.contains(appDataList.get(i).packageName))
                checkList.add(true);
            else
                checkList.add(false);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount(){return appDataList!=null?appDataList.size():0;}
    @Override
    public Object getItem(int position){return appDataList.get(position);}
    @Override
    public long getItemId(int position) {
        return position ;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        View row=convertView;
        AppInfoHolder holder=null;


        // A recycled row already carries its holder in its tag, which is set at the end of this
        // method.
        if(row == null)
        {
            holder = new AppInfoHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResourceId, null);

            holder.iconImage=row.findViewById(R.id.appIconImageView);
            holder.appName=row.findViewById(R.id.appNameTextView);
            holder.chkBox=row.findViewById(R.id.chkBox);
        }
        else
        {
            holder = (AppInfoHolder)row.getTag();
        }

        PackageInfo pi=appDataList.get(position);
        holder.iconImage.setImageDrawable(pi.applicationInfo.loadIcon(context.getPackageManager()));
        holder.appName.setText(pi.applicationInfo.loadLabel(context.getPackageManager()).toString());
        holder.chkBox.setChecked(checkList.get(position));
        // The cast requires the context to implement View.OnClickListener, as the chooser activity
        // does.
        holder.chkBox.setOnClickListener((View.OnClickListener)context);
        // The position lets the click handler find the matching checkList entry.
        holder.chkBox.setTag(position);

        row.setTag(holder);


        return row;
    }
    private static class AppInfoHolder

    {
        ImageView iconImage;
        TextView appName;
        CheckBox chkBox;

    }
}
