/*
 * Startup screen that registers icon sets and crash reporting, sets up logging, writes the list of
 * installed non-system apps, then runs Setup in the background while a progress bar advances.
 * Setup creates the install ID, schedules the post and get alarms, and resyncs firewall
 * permissions when the firewall status has changed. When it finishes, it may start a root shell
 * and apply the default firewall rules, then opens the first unfinished onboarding screen or the
 * main activity. Shared preference flags make each one-time step run only until it succeeds.
 */
package org.ixnerio.pmpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.beardedhen.androidbootstrap.TypefaceProvider;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.backend.AlarmManagerForGet;
import org.ixnerio.backend.AlarmManagerForPost;
import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.services.RootShell;
import org.ixnerio.pmpandroid.ui.walkthrough.InitialDefaultSetupPage;
import org.ixnerio.pmpandroid.ui.walkthrough.Walkthrough;
import org.ixnerio.pmpandroid.ui.walkthrough.WalkthroughContribute;
import org.ixnerio.pmpandroid.util.FirewallUtil;
import org.ixnerio.pmpandroid.util.LoggerUtil;
import org.ixnerio.pmpandroid.util.RootUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;

public class InitActivity extends Activity {
	
	private ProgressBar progressBar;
	private Logger logger = LoggerFactory.getLogger(InitActivity.class);
	/**
	 * Delay in milliseconds before the first post alarm fires.
	 */
	private static final long FIRST_POST_TIME = 60000;
	/**
	 * Shared preference key for the flag that records whether the app-to-3PL mapping fetch has
	 * been started.
	 */
	private String app3pl = "app3plset";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TypefaceProvider.registerDefaultIconSets();
		//Initialise Fabric component
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_init);

		//Initialise the progress bar
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Doubles the bar's height; progress then runs from 0 to 100 as Setup reports it.
		progressBar.setScaleY(2f);
		progressBar.setProgress(0);
		
		//Initialise the logger
		LoggerUtil.setUpLog4J(getApplicationContext());
		
		//log the xposed active status
		verifyXposedActiveVersion();



		// Save the installed apps
		saveInstalledApps(this);

		//Run the setup in the background and open the next screen
		new Setup(this).execute();
		
		// The flag is set as soon as the fetch task is launched, not from its result, so the fetch
		// is started at most once while the flag stays true.
		if(!isApp3plDbSet()) {
			App3PLMappingDatabase mappingDatabase = App3PLMappingDatabase.getInstance(this);
			mappingDatabase.new FetchApp3PLMapping(this).execute();
			setApp3pl(true);
		}

	}
	
	/**
	 * A function to check if the alarm manager initialization is successful.
	 * @return
	 */
	private boolean isAlarmManagerSet(){
		return SharedPrefUtil.getBool(this,"AlarmManagerSuccess",false);
	}
	
	/**
	 * A function to set the alarmManagerStatus
	 * @param set The status
	 */
	private void setAlarmManagerStatus(boolean set){
		SharedPrefUtil.setBool(this, "AlarmManagerSuccess", set);
	}
	
	private boolean isApp3plDbSet() {
		return SharedPrefUtil.getBool(this,app3pl,false);
	}
	
	private void setApp3pl(boolean set) {
		SharedPrefUtil.setBool(this, app3pl, set);
	}
	
	/**
	 * Creates and attaches an install ID to PMP, if it doesn't already have one
	 */
	private void setInstallID() {
		// Runs only while the InstallSuccess flag is false. A null ID from getDeviceInstallID, or
		// any exception it throws, falls into the catch block that creates a new ID.
		if (!isInstallIDCreated()){
			try {
				String currentID = Util.getDeviceInstallID(this);
				if (currentID == null){
					throw new Exception("InstallID not formed yet");
				}
				else{
					// An ID already exists but the flag was unset, so only the flag is repaired.
					logger.error("Setting install id method shouldn't have been called");
					setInstallIDStatus(true);
				}
			}
			catch(Exception e){
				try {
					String installID = Util.getNewInstallID(this);
					logger.info("The install id of the phone is " + installID);
					// If this write fails, the flag stays false and the next launch tries again.
					Util.writeObject(this, "installID.txt", installID);
					setInstallIDStatus(true);
				}
				catch(IOException ie){
					setInstallIDStatus(false);
					logger.error("Error with the setup of the install ID");
					ie.printStackTrace();
				}
			}

		}
	}
	
	private void setAlarmManager(){
		boolean isAlarmManagerSet = isAlarmManagerSet();
		// Both alarms are scheduled once. On any exception the flag is stored as false, so the
		// next launch retries. The first post fires after 60000 ms, which is one minute.
		if (!isAlarmManagerSet) {
			try {
				logger.info("setting first post");
				AlarmManagerForPost.setAlarmForPost(this, FIRST_POST_TIME);
				AlarmManagerForGet.setAlarmForGet(this);
				setAlarmManagerStatus(true);
			} catch (Exception e) {
				setAlarmManagerStatus(false);
				logger.error("failed to set alarm manager", e);
			}
		}		
	}
	/**
	 * doInBackground runs off the UI thread. onProgressUpdate and onPostExecute run on it, which
	 * is why only those two touch progressBar or start activities.
	 */
	public class Setup extends AsyncTask<Void, Integer, Void>{

		Context mContext;
		OpsPermissionDatabase mDatabase;
		private Setup(Context c){
			mContext = c;
		}
		/**
		 * Public so that database calls given this task can report progress through
		 * publishProgress.
		 */
		public void doProgress(int value){
			publishProgress(value);
		}

		@Override
		protected Void doInBackground(Void... params) {
			setInstallID();
			doProgress(5);
			setAlarmManager();
			doProgress(20);
			// FirewallStatusChanged is cleared after the sync whether the resync succeeded or
			// threw, so a change triggers only one sync attempt.
			if (SharedPrefUtil.getBool(mContext,"FirewallStatusChanged",false)) {
				mDatabase = OpsPermissionDatabase.getInstance(mContext);
                doProgress(30);
				if (SharedPrefUtil.getBool(mContext,"IsFirewallEnabled",false)){
					try {
						// A backup is taken only when the resync reports true.
						boolean resync = mDatabase.resyncFirewallPermissions(this);
						if (resync){
							mDatabase.backupData();
						}
					}
					catch(Exception e){
						logger.error("Unable to add new ops");
					}
				}
				else{
					logger.error("Firewall not enabled..");
					// Firewall disabled: its permissions are synced out of the database instead.
					mDatabase.syncOutFirewallPermissions(this);
				}
				SharedPrefUtil.setBool(mContext,"FirewallStatusChanged",false);
			}
            // Progress always ends at 100, even when the firewall branch was skipped.
            doProgress(100);
            return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Only the first published value is used per update.
			progressBar.setProgress(values[0]);
			logger.info("The progress is {}",values[0]);
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// mDatabase is assigned only in the firewall branch, so it is null when no status
			// change was pending.
			if (mDatabase != null){
				mDatabase.shutdown();
			}
			if (SharedPrefUtil.getBool(mContext,"IsFirewallEnabled",false)){
				startRootShell();
				logger.info("Setting up Firewall");
				// The flag is set before the rules are applied on another thread, so the defaults
				// are applied once even if that work later fails.
				if (!SharedPrefUtil.getBool(mContext,"FirewallSetup",false)){
					SharedPrefUtil.setBool(mContext, "FirewallSetup", true);
					applyDefaultFirewallRules(mContext);
				}
			}
            else{
				logger.info("Not setting up Firewall");
            }

			boolean isWalkthroughCompleted = SharedPrefUtil.getBool(mContext, "WalkthroughCompleted", false);
			boolean isDefaultsSet = SharedPrefUtil.getBool(mContext, "DefaultsSet", false);
			boolean isTermsAccepted = SharedPrefUtil.getBool(mContext, "TermsAccepted", false);

			// The checks run in a fixed order: walkthrough, then terms, then defaults. For
			// example, a finished walkthrough with unaccepted terms opens WalkthroughContribute
			// even if defaults are set.
			if (!isWalkthroughCompleted) {
				Intent intentWalk = new Intent(mContext, Walkthrough.class);
				startActivity(intentWalk);
			} else if (!isTermsAccepted) {
				Intent intentConOpt = new Intent(mContext, WalkthroughContribute.class);
				startActivity(intentConOpt);
			} else if (!isDefaultsSet) {
				Intent intentDef = new Intent(mContext, InitialDefaultSetupPage.class);
				startActivity(intentDef);
			} else{
				Intent intentAct = new Intent(mContext, MainActivity.class);
				startActivity(intentAct);
			}

		}
	}

	/**
	 * Whether an install ID has already been created
	 */
	private boolean isInstallIDCreated() {
		return SharedPrefUtil.getBool(this, "InstallSuccess", false);
	}
	
	private void setInstallIDStatus(boolean set){
		SharedPrefUtil.setBool(this, "InstallSuccess", set);
	} 
	
	private void verifyXposedActiveVersion(){
		// A result of -1 is logged as Xposed not being active. Any other value that differs from
		// the expected version is logged as a mismatch.
		if (RootUtil.getPMPVersionActiveInXposed() == -1){
			logger.debug("VERIFICATION: Xposed is not active!");
		}
		else if (RootUtil.getPMPVersionActiveInXposed() != 30){
			logger.debug("VERIFICATION: Different PMP version active!");
		}
		else{
			logger.debug("VERIFICATION: Correct PMP Version Active");
		}		
	}



	/**
	 * Starts the RootShell thread and sits idle
	 */
	private void startRootShell() {
		logger.info("Starting the root shell...");
		// Runs the trivial command "true" on its own thread to open a root shell, asking it to
		// reopen if closed and to show error_su on failure.
		Thread t = new Thread() {
			@Override
			public void run() {
				List<String> commands = new ArrayList<>();
				commands.add("true");
				new RootShell.RootCommand()
						.setFailureToast(R.string.error_su)
						.setReopenShell(true).run(getApplicationContext(), commands);
			}
		};
		t.start();
	}

	/**
	 * Resyncs the firewall permissions asynchronously.
	 * @param mContext The application context
	 */
	private void setupFirewallIconsAsync(final Context mContext)	{
		ExecutorService executor = Executors.newFixedThreadPool(10000);
		executor.execute(new Runnable() {

			@Override
			public void run() {
				logger.info("Inside the run method");
				OpsPermissionDatabase.getInstance(mContext).resyncFirewallPermissions();
			}
		});
		// shutdown rejects new tasks but lets the submitted one finish, after which the pool's
		// threads end.
		executor.shutdown();
	}

	/**
	 * Applies the default firewall rules.
	 */
	private void applyDefaultFirewallRules(final Context mContext){
		ExecutorService executor = Executors.newFixedThreadPool(10);
		executor.execute(new Runnable() {

			@Override
			public void run() {
				logger.info("Setting up the Firewall ....");
				// These steps run in order: initialize the firewall, save the default rules, then
				// apply the saved iptables rules with disable_toaster shown on failure.
				FirewallUtil.initializeFirewall(mContext);
				FirewallEnforcer.saveDefaultRules(mContext);
				FirewallEnforcer.applySavedIptablesRules(mContext, true,
						new RootShell.RootCommand().setFailureToast(R.string.disable_toaster));
			}
		});
		executor.shutdown();
	}
	
    /**
     * Save the installed apps on to a text file. 
     * @param context The context of the application
     */
    private void saveInstalledApps(Context context){
		// Written to the app's private files directory. Each app takes two lines: package name,
		// then version.
		String FILENAME = "installed_apps";

		try {
			// The File which will be saved in tha applications private
			// data directory.
			FileOutputStream fos = this.openFileOutput(FILENAME,
					Context.MODE_PRIVATE);
			try {
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
						fos, "UTF-8"));
				List<ApplicationInfo> allAppInfo = Util
						.getInstalledApplications(context);
				for (ApplicationInfo ai : allAppInfo) {
					// System apps are left out of the file.
					if (!Util.isSystemApp(context, ai.packageName)) {
                        out.write(ai.packageName);
						out.newLine();
						out.write(Util.appVersion(ai.packageName, context));
						out.newLine();
					}

				}
				// Closing the writer flushes its buffer. If writing throws, this is skipped, but
				// the stream is still closed below.
				out.close();
			} catch (Exception e) {
				logger.error("Can't save the installed apps", e);
			}
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
