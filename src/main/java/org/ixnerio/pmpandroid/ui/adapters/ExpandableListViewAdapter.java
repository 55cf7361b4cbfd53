package org.ixnerio.pmpandroid.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;

/**
 * Adapter of the libraries tab's expandable list. Each header is a group; its children are the
 * library keys mapped to that header, shown by their common names. The lists are used as given,
 * so removals reach the caller's lists.
 */
public class ExpandableListViewAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    private final List<String> mHeaders;
    private final HashMap<String, List<String>> mChildren;

    /**
     * children maps each header to its child keys. A header with no list, or a null list, has no
     * children.
     */
    public ExpandableListViewAdapter(Context context, List<String> headers,
                                     HashMap<String, List<String>> children) {
        mContext = context;
        mHeaders = headers;
        mChildren = children;
    }

    /**
     * Takes the given library key out of every group.
     */
    public void removeItem(String pkgName) {
        for (List<String> children : mChildren.values()) {
            if (children != null) {
                children.remove(pkgName);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> children = mChildren.get(mHeaders.get(groupPosition));
        return children != null ? children.size() : 0;
    }

    @Override
    public String getGroup(int groupPosition) {
        return mHeaders.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mChildren.get(mHeaders.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expandable_list_group, parent, false);
        }
        TextView headerView = (TextView) convertView.findViewById(R.id.expandable_list_header);
        headerView.setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expandable_list_item, parent, false);
        }
        // Falls back to the raw library key when the database has no common name for it.
        String pkgKey = getChild(groupPosition, childPosition);
        String commonName = OpsPermissionDatabase.getInstance(mContext).getCommonName(pkgKey);
        TextView itemView = (TextView) convertView.findViewById(R.id.expandable_list_item);
        itemView.setText(commonName != null ? commonName : pkgKey);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
