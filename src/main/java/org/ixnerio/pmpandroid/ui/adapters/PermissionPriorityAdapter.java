/*
 * Adapter for the drag-and-drop list of permission groups, where each item is an Integer group id.
 * Binding looks up the group's name and icon from that id and tints the icon with the default tint
 * color. The same id also serves as the stable item id, and each row is dragged by the view whose
 * id was given as the grab handle.
 */
package org.ixnerio.pmpandroid.ui.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.ui.IconManager;
import org.ixnerio.pmpandroid.util.DrawableUtil;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;

public class PermissionPriorityAdapter extends DragItemAdapter<Integer, PermissionPriorityAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private Context mContext;

    public PermissionPriorityAdapter(Context context, ArrayList<Integer> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        super(dragOnLongPress);
        mContext = context;
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        // Stable ids come from getItemId, which returns the group number itself, so each group
        // should appear at most once in the list.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Integer group = mItemList.get(position);
        holder.mText.setText(OpGroupsUtil.getName(group));

        holder.mImage.setImageResource(IconManager.getIconForOpGroup(group));

        int tint_color = DrawableUtil.getDefaultTintColor(mContext);
        // MULTIPLY blends the tint with the icon's own pixels instead of replacing them.
        holder.mImage.setColorFilter(tint_color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public long getItemId(int position) {
        return mItemList.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new PermissionPriorityAdapter.ViewHolder(view);
    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public TextView mText;
        public ImageView mImage;

        public ViewHolder(final View itemView) {
            // mGrabHandleId is read from the enclosing adapter, so the holder must be created
            // through that adapter.
            super(itemView, mGrabHandleId);
            mText = (TextView) itemView.findViewById(R.id.text);
            mImage = (ImageView) itemView.findViewById(R.id.image);

        }

    }
}
