/*
 * Shows a list of app package names as rows, each with a readable name from Util.appName and an
 * icon from the IconManager singleton. getView fills each row from the list passed to the
 * constructor, which is also the list backing the ArrayAdapter.
 */
package org.ixnerio.pmpandroid.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.IconManager;
import org.ixnerio.pmpandroid.util.Util;

public class ThirdPartyAppInfoListAdapter extends ArrayAdapter<String>{

    private Context mContext;
    private ArrayList<String> appPackageList;
    public ThirdPartyAppInfoListAdapter(Context context, int resource, ArrayList<String> arrayList) {
        super(context, resource, arrayList);
        mContext = context;
        appPackageList = arrayList;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; a reused view is simply
        // refilled below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listentry_thirdparty_appinfo, parent, false);
        }

        String appPackage = appPackageList.get(position);
        String appName = Util.appName(appPackage, mContext);
        TextView text = (TextView) convertView.findViewById(R.id.textThirdPartyAppName);
        text.setText(appName);
        IconManager iconManager = IconManager.getInstance(mContext);
        ImageView appIcon = (ImageView) convertView.findViewById(R.id.image3PLAppIcon);
        // The icon comes from the shared IconManager instance, and its bitmap is handed to
        // setImageBitmap rather than the icon object itself.
        appIcon.setImageBitmap(iconManager.getIconForApps(appPackage).getBitmap());
        return convertView;
    }
}
