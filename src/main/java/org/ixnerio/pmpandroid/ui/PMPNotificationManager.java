/*
 * Posts and cancels the permission prompts as Android notifications. When is3PL is false a request
 * gets a standard notification with Allow, Deny and, where the op can be faked, Fake actions.
 * Otherwise it gets a custom RemoteViews layout that lists the apps using the library. Both paths
 * record each (common name, op) pair against its notification id in two static maps guarded by one
 * lock, and skip posting while that pair is still recorded. cancelNotification removes the pair so
 * a new prompt for it can appear. A separate static method posts a follow-up asking why the user
 * allowed or denied a request.
 */
package org.ixnerio.pmpandroid.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.NotificationPendingIntentFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.DrawableUtil;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.ThirdPartyLibUtil;
import org.ixnerio.pmpandroid.util.UserStudy;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.DecisionReason;
import org.ixnerio.pojos.NotificationMetadata;
import org.ixnerio.pojos.PermissionModeRequestCommand;

public class PMPNotificationManager {

    private static Logger logger = LoggerFactory.getLogger(PMPNotificationManager.class);
	/**
	 * Maps each (common name, op) pair to the id of its live notification; the lookup relies on
	 * NotificationMetadata's equals and hashCode, and an entry stays until cancelNotification
	 * removes it.
	 */
	private static HashMap<NotificationMetadata, Integer> forwardHashMap = new HashMap<NotificationMetadata, Integer>();
	/**
	 * Reverse of forwardHashMap, so cancelNotification can find the pair from an id alone; both
	 * maps change only together under lock.
	 */
	private static HashMap<Integer, NotificationMetadata> backwardHashMap = new HashMap<Integer, NotificationMetadata>();

	private static final Object lock = new Object();
	/**
	 * Shared system service: filled lazily by cancelNotification and reassigned on every post, so
	 * a cancel that runs before any post still has a manager.
	 */
	private static NotificationManager mNotificationManager;	
	
	/**
	 * Cancels the notification with the given id and forgets its metadata.
	 */
	public static final void cancelNotification(Context mContext, int notificationID)
	{
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(notificationID);
		synchronized(lock)
		{
			// For an id that was never recorded the pair is null, and HashMap accepts a null key
			// in remove, so both removals then change nothing.
			NotificationMetadata pair = backwardHashMap.get(notificationID);
			backwardHashMap.remove(notificationID);
			forwardHashMap.remove(pair);
		}
		logger.debug("Canceling notification with id {} ",notificationID);
	}
	
	/**
	 * Picks the layout: the plain action notification when is3PL is false, otherwise the custom
	 * view that lists the apps and uses previousDecision and accessNumber.
	 */
	public void showNotification(Context mContext, PermissionModeRequestCommand req, String commonName, int notificationID, boolean is3PL, int accessNumber, List<String> appPackageList, int previousDecision) {
		if (!is3PL)
			showNotification(mContext, req, commonName, notificationID);
		else
			createCustomNotification(mContext, req, commonName, notificationID, appPackageList, previousDecision, accessNumber);

	}

	private void showNotification(Context mContext, PermissionModeRequestCommand req, String commonName, int notificationID)
	{
		logger.debug("Posting notification with id {}", notificationID);
		int op = req.getOp();
		// Each action passes a different last argument (for id 40: 40 for Allow, 41 for Deny, 42
		// for Fake), so the three pending intents stay distinct.
		PendingIntent pAllowIntent = NotificationPendingIntentFactory.createFromRequest(mContext, req, 0, notificationID, notificationID);
		PendingIntent pDenyIntent = NotificationPendingIntentFactory.createFromRequest(mContext, req, 1, notificationID, notificationID + 1);

		String msg = "<b>" + commonName + "</b> wants to access <b>" + OpsUtil.opToString(op) + "</b><br>";
		Spanned msgHtml = Html.fromHtml(msg);
		NotificationMetadata pair = new NotificationMetadata(commonName, op);
		// The check and the insert happen in one locked step, so two concurrent requests for the
		// same pair cannot both post; a duplicate returns here and the first notification stays as
		// it is.
		synchronized (lock) {
			if(forwardHashMap.containsKey(pair))
				return;
			forwardHashMap.put(pair, notificationID);
			backwardHashMap.put(notificationID, pair);
		}

		Intent intent = new Intent(mContext, PMPNotificationManager.class);
		intent.putExtra("notification_id", notificationID);

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle("PMP Decision Needed");
		style.bigText(msgHtml);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setLargeIcon(DrawableUtil.getPMPIconBitmap(mContext))
				.setContentTitle("Protect My Privacy?")
				.setContentText("Swipe down to respond")	
				.addAction(android.R.drawable.ic_media_play, "Allow", pAllowIntent)
				.addAction(android.R.drawable.ic_lock_lock, "Deny", pDenyIntent)
				.setAutoCancel(true)
				.setStyle(style);

		// Dismissing the notification fires the same intent as the Deny button, so swiping it away
		// counts as a deny.
		mBuilder.setDeleteIntent(pDenyIntent);
		// Fake is offered only for ops that OpsUtil says can be faked, using the third distinct
		// argument notificationID + 2.
		if (OpsUtil.canFake(op))
		{
			PendingIntent pFakeIntent = NotificationPendingIntentFactory.createFromRequest(mContext, req, 3, notificationID, notificationID + 2);
			mBuilder.addAction(android.R.drawable.ic_menu_set_as, "Fake", pFakeIntent);
		}
		mNotificationManager = (NotificationManager) mContext.
				getSystemService(Context.NOTIFICATION_SERVICE);

		// notificationID allows you to update the notification later on.
		mNotificationManager.notify(notificationID, mBuilder.build());
	}

	
	
	private void createCustomNotification(Context context, PermissionModeRequestCommand req, String commonName, int notificationID, List<String> appPackageList, int previousDecision, int accessNumber) {
		int op = req.getOp();
		NotificationMetadata pair = new NotificationMetadata(commonName, op);
		synchronized (lock) {
			if(forwardHashMap.containsKey(pair))
				return;
			forwardHashMap.put(pair, notificationID);
			backwardHashMap.put(notificationID, pair);
		}
		Intent intent = new Intent(context, PMPNotificationManager.class);
		intent.putExtra("notification_id", notificationID);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setContentTitle("Protect My Privacy?")
				.setContentText("Swipe down to respond")
				.setAutoCancel(true);

		RemoteViews notificationView = getComplexNotificationView(context, req, commonName,  appPackageList, previousDecision, accessNumber);
		// Decision mode applies when previousDecision is 2 or accessNumber is 1; otherwise no
		// button or delete intents are attached, so dismissing the advisory sends nothing.
		if((previousDecision == 2) || (accessNumber == 1))
		{
			PendingIntent pYesIntent = NotificationPendingIntentFactory.createFromRequest(context, req, 0, notificationID, notificationID);
			PendingIntent pNoIntent = NotificationPendingIntentFactory.createFromRequest(context, req, 1, notificationID, notificationID + 1);
			mBuilder.setDeleteIntent(pNoIntent);
			notificationView.setOnClickPendingIntent(R.id.buttonCustomNotifAllow, pYesIntent);
			notificationView.setOnClickPendingIntent(R.id.buttonCustomNotifDeny, pNoIntent);
		}
		// In decision mode, Fake is wired only when the op can be faked;
		// getComplexNotificationView hides the button in the other cases.
		if (OpsUtil.canFake(op) && ((previousDecision == 2) || (accessNumber == 1)))
		{
			PendingIntent pFakeIntent = NotificationPendingIntentFactory.createFromRequest(context, req, 3, notificationID, notificationID + 2);
			notificationView.setOnClickPendingIntent(R.id.buttonCustomNotifFake, pFakeIntent);
		}
		// The custom view is used only as the expanded content; the collapsed notification shows
		// the title and text set on the builder.
		mBuilder.setCustomBigContentView(notificationView);
		mNotificationManager = (NotificationManager) context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationID allows you to update the notification later on.
		mNotificationManager.notify(notificationID, mBuilder.build());
	}

	/**
	 * Builds the custom view, which lists up to three apps. appPackageList must hold at least one
	 * entry, because the first entry is always read.
	 */
	private RemoteViews getComplexNotificationView(Context context, PermissionModeRequestCommand req, String commonName, List<String>  appPackageList, int previousDecision, int accessNumber)
	{
		// numOfApps is an Integer, but comparing it with int literals below unboxes it, so the
		// checks are numeric.
		Integer numOfApps = appPackageList.size();

		int op = req.getOp();
		String opString = OpsUtil.opToString(op);

		String msgNum = "";
		RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.activity_custom_notification);
		notificationView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_pmp);

		String msg;
		// Must stay the exact negation of the decision-mode test in createCustomNotification, or
		// the shown buttons and attached intents would not match.
		if((previousDecision != 2) && (accessNumber != 1))
		{
			notificationView.setTextViewText(R.id.title, "PMP Advisory");
			msg = "<b>" + commonName + "</b> being used by:";
			notificationView.setViewVisibility(R.id.buttonCustomNotifDeny, View.GONE);
			notificationView.setViewVisibility(R.id.buttonCustomNotifAllow, View.GONE);
			notificationView.setViewVisibility(R.id.buttonCustomNotifFake, View.GONE);
			notificationView.setViewVisibility(R.id.buttonCustomNotifChange, View.GONE);
			notificationView.setViewVisibility(R.id.buttonCustomNotifConfirm, View.GONE);

		}
		else
		{
			notificationView.setTextViewText(R.id.title, "PMP needs your Decision");
			// Users in the focus group get an extra lead-in line before the library name.
			if (UserStudy.isFocusGroup(context)) {
				msg = "Third party libraries help fund free apps.<br/>";
				logger.error("It is a focus group...");
			}
			else
				msg = "";
			msg+=  "<b>" + commonName + "</b> - a 3rd party library used by:";
			notificationView.setViewVisibility(R.id.buttonCustomNotifChange, View.GONE);
			notificationView.setViewVisibility(R.id.buttonCustomNotifConfirm, View.GONE);
			//if the op cannot be faked, remove fake button
			if (!OpsUtil.canFake(op))
				notificationView.setViewVisibility(R.id.buttonCustomNotifFake, View.GONE);
		}
		Spanned msgHtml = Html.fromHtml(msg);
		notificationView.setTextViewText(R.id.textFirstLine, msgHtml);


		IconManager iconManager = IconManager.getInstance(context);
		notificationView.setImageViewBitmap(R.id.imageAppIcon1, iconManager.getIconForApps(appPackageList.get(0)).getBitmap());
		notificationView.setTextViewText(R.id.textAppName1, Util.appName(appPackageList.get(0), context));

		// Only three slots exist: one app hides slots two and three, two apps hide slot three, and
		// three or more fill all three.
		if(numOfApps == 1)
		{
			notificationView.setViewVisibility(R.id.layoutApp2, View.GONE);
			notificationView.setViewVisibility(R.id.layoutApp3, View.GONE);
		}
		else if(numOfApps == 2)
		{
			notificationView.setImageViewBitmap(R.id.imageAppIcon2, iconManager.getIconForApps(appPackageList.get(1)).getBitmap());
			notificationView.setTextViewText(R.id.textAppName2,Util.appName(appPackageList.get(1), context));
			notificationView.setViewVisibility(R.id.layoutApp3, View.GONE);
		}
		else
		{
			notificationView.setImageViewBitmap(R.id.imageAppIcon2, iconManager.getIconForApps(appPackageList.get(1)).getBitmap());
			notificationView.setTextViewText(R.id.textAppName2,  Util.appName(appPackageList.get(1), context));
			notificationView.setImageViewBitmap(R.id.imageAppIcon3, iconManager.getIconForApps(appPackageList.get(2)).getBitmap());
			notificationView.setTextViewText(R.id.textAppName3, Util.appName(appPackageList.get(2), context));
		}
		// Apps beyond the third are only counted; for example, 5 apps show the first three and
		// give "and 2 other apps ".
		if(numOfApps > 3)
		{
			Integer numOfRemApps = numOfApps - 3;
			msgNum = "and " + numOfRemApps.toString() + " other apps ";
		}
		// The advisory text says the stored previousDecision, made readable by
		// Util.getReadablePermission, will keep being applied.
		if((previousDecision != 2) && (accessNumber != 1))
			msg = msgNum + "wants to access your <b>" + opString + "</b>. PMP will continue to use your previous decision: <b><i>" + Util.getReadablePermission(previousDecision) + "</i></b>, for all future requests from <b>" + commonName + "</b>.  This setting can be modified from within PMP. <br>";
		else
			msg = msgNum + " wants to access your <b>" + opString + "</b><br>";
		msgHtml = Html.fromHtml(msg);
		notificationView.setTextViewText(R.id.textBelow, msgHtml);
		return notificationView;
	}
	
	public static void showReasonNotification(Context mContext, DecisionReason dr)
	{
        PendingIntent[] pis;
		// Both branches fill this array, whose length comes from allowReasonCodes;
		// ReasonNotificationLayout reads entries 0 to 2.
		pis = new PendingIntent[UserStudy.allowReasonCodes.length];
		int notificationId = dr.getNotificationId();
		int permission = dr.getPermissionResult();
		RemoteViews layout;
		// A permission result of 0 takes the allow branch; any other value takes the deny branch
		// with the deny reason codes.
		if (permission == 0) {
			for (int i=0; i<UserStudy.allowReasonCodes.length; i++) {
				// Each option gets its own clone that carries one reason code and a distinct last
				// argument notificationId + i.
				DecisionReason dr2 = dr.clone(notificationId);
				dr2.setReason(UserStudy.allowReasonCodes[i]);
				PendingIntent pi = NotificationPendingIntentFactory.createReasonRequest(mContext, dr2, notificationId, notificationId + i);
				pis[i] = pi;
			}
			layout = (new ReasonNotificationLayout(mContext,true))
					.setContentText("Why did you "+Util.getReadablePermission(permission)+" "+
							dr.getDataType()+" access for "+ThirdPartyLibUtil.getCommonName(dr.getLibraryName())+ " (a third party library)?")
					.setContentIcon(R.drawable.ic_pmp)
					.setPendingIntents(pis)
					.getContentView();
		} else {
			for (int i = 0; i < UserStudy.denyReasonCodes.length; i++) {
				DecisionReason dr2 = dr.clone(notificationId);
				dr2.setReason(UserStudy.denyReasonCodes[i]);
				PendingIntent pi = NotificationPendingIntentFactory.createReasonRequest(mContext, dr2, notificationId, notificationId+i);
				pis[i] = pi;
			}
			layout = (new ReasonNotificationLayout(mContext,false))
					.setContentText("Why did you "+Util.getReadablePermission(permission)+" "+
							dr.getDataType()+" access for "+ThirdPartyLibUtil.getCommonName(dr.getLibraryName())+ " (a third party library)?")
					.setContentIcon(R.drawable.ic_pmp)
					.setPendingIntents(pis)
					.getContentView();
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.ic_pmp)
				.setContentTitle("PMP Reason Needed")
				.setContentText("Swipe Down to respond")
				.setCustomBigContentView(layout);
		// Reason 0 is set on the original only after the option intents were built from clones, so
		// the delete intent built next carries reason 0; its +100 offset keeps it apart from the
		// option intents.
		dr.setReason(0);
		PendingIntent deletePI = NotificationPendingIntentFactory.createReasonRequest(mContext,dr,notificationId, notificationId+100);
		mBuilder.setDeleteIntent(deletePI);
		// Posted under the decision's notification id, so it replaces any notification still
		// showing with that id.
		NotificationManager mNotificationManager =
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationId allows you to update the notification later on.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}

}
