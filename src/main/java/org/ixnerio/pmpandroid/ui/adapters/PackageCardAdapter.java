package org.ixnerio.pmpandroid.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.AppSettings;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.ui.IconManager;
import org.ixnerio.pmpandroid.ui.pages.PackagePermissionsPage;
import org.ixnerio.pmpandroid.util.DrawableUtil;

/**
 * Ties the list of package names to the cards that show up in the recycler view.
 * Effectively this class controls the data that is displayed to the user.
 */
public class PackageCardAdapter extends RecyclerView.Adapter<PackageCardAdapter.ViewHolder> {

    private static final Logger logger = LoggerFactory.getLogger(PackageCardAdapter.class);
    protected List<String> mPkgNames;
    protected final Context mContext;
    private OpsPermissionDatabase mDatabase;
    private App3PLMappingDatabase mApp3PLdb;
    /**
     * When true, keys are library names. Cards then show a usage count and the library icon
     * instead of the app icon.
     */
    private boolean isThirdPartyLibList;
    // Provide a suitable constructor (depends on the kind of dataset)
    public PackageCardAdapter(Context context, List<String> pkgNameList, boolean isLibraryList) {
        mContext = context;
        mPkgNames = pkgNameList;
        isThirdPartyLibList = isLibraryList;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // create a new view
        FrameLayout v = (FrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_app, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final String pkgKey = mPkgNames.get(position);

        // Falls back to the raw package key when the database has no common name for it.
        String displayedName = pkgKey;
        OpsPermissionDatabase db = OpsPermissionDatabase.getInstance(mContext);
        String commonName = db.getCommonName(pkgKey);
        if (commonName != null) {
            displayedName = commonName;
        }

        // Set the application name and icon.
        String apps = "apps";
        // The title reads like "Foo (used by 1 app)" or "Foo (used by 3 apps)". A null app list
        // leaves only the name.
        if(isThirdPartyLibList){
            // since this is third party lib list,..
            // modify the title with integer showing number of apps..
            mApp3PLdb = App3PLMappingDatabase.getInstance(mContext);
            List<String> appsList = mApp3PLdb.getAppsFor3PL(pkgKey);
            if(appsList!=null) {
                Integer numOfApps = appsList.size();
                if(numOfApps==1)
                    apps = "app";
                holder.mTitleView.setText(displayedName + " (used by " + numOfApps.toString() + " "+apps+")");
            }
            else{
                holder.mTitleView.setText(displayedName);
            }
            IconManager.getInstance(mContext).setIconFor3PL(pkgKey,holder.mIconView);
        }
        else {
            holder.mTitleView.setText(displayedName);
            Drawable icon = IconManager.getInstance(mContext).getIconForApps(pkgKey);
            holder.mIconView.setImageDrawable(icon);
        }

        // Set the permission icons
        populatePermissions(pkgKey, holder.mLinearLayout);

        // Set a listener for each of the cards
        holder.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to Package Permissions page when clicked
                Intent intent = new Intent(v.getContext(), PackagePermissionsPage.class);
                // The key is captured per bind, so a recycled card opens the package it currently
                // shows.
                intent.putExtra("package_key", pkgKey);
                mContext.startActivity(intent);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mPkgNames != null ? mPkgNames.size() : 0;
    }

    /**
     * Give each card the icons representing the custom permissions. These are not stored in the
     * recycler so we can simply just recreate them from the database.
     */
    protected void populatePermissions(String pkgName, LinearLayout availOps) {
        // Clear out the loaded op icons
        availOps.removeAllViews();

        mDatabase = OpsPermissionDatabase.getInstance(mContext);
        AppSettings appSettings = mDatabase.getSavedSettings(pkgName);

        // With no saved settings the row stays empty. The clear above guarantees this even on a
        // recycled card.
        if (appSettings != null) {
            List<Integer> opsToDisplayInOrder = appSettings.getOpNumbersInDisplayOrder();
            LayoutInflater li = LayoutInflater.from(mContext);

            for (int opNumber: opsToDisplayInOrder) {
                // Each icon is inflated without a parent, tinted by the op's stored mode, and
                // appended in display order.
                ImageView v = (ImageView) li.inflate(R.layout.card_app_permission_icon, null, false);
                v.setImageResource(IconManager.getIconForOp(opNumber));

                int permissionMode = mDatabase.getMode(pkgName, opNumber);
                int tintColor = DrawableUtil.getTintColor(mContext, permissionMode);
                v.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);

                availOps.addView(v);
            }
        }
    }

    // For updating the data on the fly
    public void swap(List list) {
        // Replaces the contents in place, so the list passed to the constructor changes too.
        // Passing mPkgNames itself would empty it, because it is cleared before the copy.
        if (mPkgNames != null) {
            mPkgNames.clear();
            mPkgNames.addAll(list);
        } else {
            mPkgNames = list;
        }
        notifyDataSetChanged();
    }

    // For updating the data on the fly
    public void addItem(String pkgName) {
        // Duplicates are ignored. A new name goes at the end and only that position is notified.
        // This throws if no list was ever set.
        if (!mPkgNames.contains(pkgName)) {
            mPkgNames.add(pkgName);
            notifyItemInserted(mPkgNames.size() - 1);
        }
    }

    /**
     * Our ViewHolder class holds all the views that we want the recycler to hold on to for easy
     * access while the list is scrolling
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout mItemView;
        public TextView mTitleView;
        public ImageView mIconView;
        public LinearLayout mLinearLayout;

        /**
         * Views are looked up once per holder, so binding only has to set values.
         */
        public ViewHolder(FrameLayout itemView) {
            super(itemView);
            mItemView = itemView;
            mTitleView = (TextView) mItemView.findViewById(R.id.app_name);
            mIconView = (ImageView) mItemView.findViewById(R.id.app_icon);
            mLinearLayout = (LinearLayout) mItemView.findViewById(R.id.perm_icons);
        }
    }
}
