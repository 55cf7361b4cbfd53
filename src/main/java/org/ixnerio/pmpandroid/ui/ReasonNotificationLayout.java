/*
 * Builds the RemoteViews for the reason prompt from one layout that holds two sets of three
 * options, showing the first set for an allow and the second for a deny. The constructor hides the
 * unused set, the content area and the icon. The fluent setters reveal those parts as they fill
 * them, and getContentView hands back the result.
 */
package org.ixnerio.pmpandroid.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import org.ixnerio.pmpandroid.R;

public class ReasonNotificationLayout {
    private RemoteViews contentView;
    /**
     * Chooses which option set setPendingIntents wires; it always matches the set the constructor
     * left visible.
     */
    private boolean isPositive;

    public ReasonNotificationLayout(Context context, boolean isPositive) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.reason_notification_layout);
        if (isPositive) {
            contentView.setViewVisibility(R.id.option11, View.GONE);
            contentView.setViewVisibility(R.id.option12, View.GONE);
            contentView.setViewVisibility(R.id.option13, View.GONE);
        } else {
            contentView.setViewVisibility(R.id.option1, View.GONE);
            contentView.setViewVisibility(R.id.option2, View.GONE);
            contentView.setViewVisibility(R.id.option3, View.GONE);
        }
        // Hidden until setContentText or setContentIcon runs, so a layout built without text or
        // icon shows neither.
        contentView.setViewVisibility(R.id.content_area, View.GONE);
        contentView.setViewVisibility(R.id.notification_icon, View.GONE);
        this.contentView = contentView;
        this.isPositive = isPositive;
    }

    public RemoteViews getContentView() {
        return contentView;
    }

    public ReasonNotificationLayout setContentText(String text) {
        contentView.setViewVisibility(R.id.content_area, View.VISIBLE);
        contentView.setTextViewText(R.id.contentText, text);
        return this;
    }

    /**
     * Only the first three intents are used, so the array must hold at least three entries.
     */
    public ReasonNotificationLayout setPendingIntents(PendingIntent[] intents) {
        if (isPositive) {
            contentView.setOnClickPendingIntent(R.id.option1, intents[0]);
            contentView.setOnClickPendingIntent(R.id.option2, intents[1]);
            contentView.setOnClickPendingIntent(R.id.option3, intents[2]);
        } else {
            contentView.setOnClickPendingIntent(R.id.option11, intents[0]);
            contentView.setOnClickPendingIntent(R.id.option12, intents[1]);
            contentView.setOnClickPendingIntent(R.id.option13, intents[2]);
        }
        return this;
    }

    public ReasonNotificationLayout setContentIcon(int resourceId) {
        // The icon goes in as the view's background by calling setBackgroundResource through
        // RemoteViews.setInt, then the view is made visible.
        contentView.setInt(R.id.notification_icon, "setBackgroundResource", resourceId);
        contentView.setViewVisibility(R.id.notification_icon, View.VISIBLE);
        return this;
    }
}
