/*
 * Runs a background Android service that answers permission-mode queries arriving as serialized
 * objects on a local TCP server socket, and gathers user decisions through notifications. A
 * listener thread accepts each connection and passes it to respond. respond runs on a ten-thread
 * pool and attributes the request either to a third-party library found in the stack trace or to
 * the calling app, then looks up the stored mode in the ops database. When the mode is ask (2),
 * the worker queues a command, posts a notification and blocks on the database's lock object. It
 * stays blocked until onStartCommand receives the user's choice from the notification, stores it
 * and wakes all waiters. The pending queue and the static last-access fields are shared by all
 * worker threads, and the queue is changed only while holding that lock.
 */
package org.ixnerio.pmpandroid.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.MainActivity;
import org.ixnerio.pmpandroid.NotificationPendingIntentFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.broadcastreceivers.PackageChangeBroadcastReceiver;
import org.ixnerio.pmpandroid.db.App3PLMappingDatabase;
import org.ixnerio.pmpandroid.db.OpsPermissionDatabase;
import org.ixnerio.pmpandroid.db.StatsDatabase;
import org.ixnerio.pmpandroid.firewall.FirewallEnforcer;
import org.ixnerio.pmpandroid.ui.PMPNotificationManager;
import org.ixnerio.pmpandroid.ui.adapters.ExpandableListViewAdapter;
import org.ixnerio.pmpandroid.ui.adapters.PackageCardAdapter;
import org.ixnerio.pmpandroid.util.FirewallUtil;
import org.ixnerio.pmpandroid.util.LoggerUtil;
import org.ixnerio.pmpandroid.util.OpGroupsUtil;
import org.ixnerio.pmpandroid.util.OpsUtil;
import org.ixnerio.pmpandroid.util.PMPUtil;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.ThirdPartyLibUtil;
import org.ixnerio.pmpandroid.util.UserStudy;
import org.ixnerio.pmpandroid.util.Util;
import org.ixnerio.pojos.DecisionReason;
import org.ixnerio.pojos.PermissionModeRequest;
import org.ixnerio.pojos.PermissionModeRequestCommand;
import org.ixnerio.pojos.PermissionModeRequestImpl;
import org.ixnerio.pojos.PermissionModeResponse;

/**
 * The core service that works with settings and the policy and makes decisions
 */
public class PMPService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(PMPService.class);
    private PackageChangeBroadcastReceiver receiver;
    private PMPNotificationManager pmpNotificationManager = new PMPNotificationManager();
    private OpsPermissionDatabase mDatabase;
    private StatsDatabase statsDb;
    private App3PLMappingDatabase threePLMappingDb;
    private Handler toastHandler;
    private Toast toast;
    private Random random;
    private Object lock;
    private PackageManager mPackageManager;
    private Queue<PermissionModeRequestCommand> pending;
    private Queue<PermissionModeResponse> failed;
    /**
     * The last-access fields are static, so every worker thread and service instance shares them;
     * respond compares each request against them to drop an immediate repeat.
     */
    private static int lastOp = -1, lastResult = -1;
    private static String lastPackageName = null;
    private static String lastStackTrace = null;
    private ServerSocket sock;
    private Thread socketConsumer;
    private ExecutorService exec;
    /**
     * Fixed port that the listener thread binds in onCreate; it is public so other code can refer
     * to the same port.
     */
    public static final int SERVICEPORT = 10022;
    /**
     * Divisor used in getAndStoreUserDecision: a reason notification is shown when the running
     * library-decision count is a multiple of 3, for example at counts 0, 3 and 6.
     */
    private static final int REASON_NOTIFICATION_JUMP = 3;
    // the only classes a hook's request carries, the only ones read from the port
    private static final List<String> REQUEST_CLASSES = Arrays.asList(PermissionModeRequestImpl.class.getName(),
            StackTraceElement[].class.getName(), StackTraceElement.class.getName());


    @Override
    public void onCreate() {
        super.onCreate();
        LoggerUtil.setUpLog4J(getApplicationContext());
        logger.info("Starting PMP Service");
        // Seeded from the clock and used only to pick notification ids.
        random = new Random(System.currentTimeMillis());
        mPackageManager = getPackageManager();
        // pending holds commands that are waiting for a user answer; its head is the only one that
        // constructAndPostNotification shows.
        pending = Lists.newLinkedList();
        failed = Lists.newLinkedList();
        receiver = new PackageChangeBroadcastReceiver();
        IntentFilter packageChanges = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageChanges.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        packageChanges.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // The package data scheme is needed because package broadcasts carry a package: URI, and a
        // filter without a scheme would not match them.
        packageChanges.addDataScheme("package");
        registerReceiver(receiver, packageChanges);

        // pending was just created empty, so this call posts nothing.
        constructAndPostNotification();
        toastHandler = new Handler();
        // At most ten requests are processed at once; a request that is blocked waiting for the
        // user holds one worker until it is answered, and further requests queue in the pool.
        exec = Executors.newFixedThreadPool(10);

        // fetch databases and services
        statsDb = StatsDatabase.getInstance(this); // connect to stats

        // synchronize with the correct database
        mDatabase = OpsPermissionDatabase.getInstance(this);
        mDatabase.setThirdPartyPackageNames(ThirdPartyLibUtil.getBasic3PLNames());
        // Waiting and notifying use the object the ops database hands out, so promptUserForInput
        // and onStartCommand coordinate on the same monitor.
        lock = mDatabase.getLock();
        threePLMappingDb = App3PLMappingDatabase.getInstance(this);

        Util.getLauncher(this);

        socketConsumer = new Thread() {
            @Override
            public void run() {
                logger.info("Service's server started");
                try {
                    // If the port is taken, the IOException ends this thread after logging, and
                    // the service keeps running without a server.
                    sock = new ServerSocket(SERVICEPORT);
                    while (true) {
                        // accept blocks until a client connects; closing sock in onDestroy makes
                        // it throw, which ends the loop through the catch below.
                        final Socket newConn = sock.accept();
                        Thread th = new Thread() {
                            @Override
                            public void run() {
                                // respond only submits work to the pool, so this thread returns
                                // almost at once.
                                respond(newConn);
                            }
                        };
                        th.start();
                    }
                } catch (IOException e) {
                    logger.error("PMPServer server sock top level shutdown", e);
                    return;
                }
            }
        };

        socketConsumer.start();
        applyFirewallRules(getApplicationContext());
    }

    private void applyFirewallRules(final Context mContext) {
        // Firewall rules are reapplied only when the saved preference is set; the default is off.
        boolean isFirewallEnabled = SharedPrefUtil.getBool(mContext, "IsFirewallEnabled", false);
        if (isFirewallEnabled) {
            logger.info("Apply Firewall rules whenever PmP Service restarts...");
            ExecutorService executor = Executors.newFixedThreadPool(10);
            executor.execute(new Runnable() {
                public void run() {
                    logger.info("Setting up the Firewall ....");
                    FirewallUtil.initializeFirewall(mContext);
                    FirewallEnforcer.applySavedIptablesRules(mContext, true,
                            new RootShell.RootCommand().setFailureToast(R.string.disable_toaster));
                }
            });
            // shutdown lets the one submitted task finish and then releases the pool's threads; it
            // does not wait for the task.
            executor.shutdown();
        }
    }

    /**
     * Only the head of pending gets a notification, and the rest wait until onStartCommand removes
     * the head and calls this again. Example: for an app request, is3PL is false and both counters
     * stay 0, so 0 <= 2 shows it. A library with 5 accesses and stored mode 0 is suppressed, while
     * the same library with mode 2 is shown.
     */
    private void constructAndPostNotification() {
        if (pending.size() > 0) {
            PermissionModeRequestCommand req = pending.peek();
            String permissionRequestingPackageName = req.getPermissionRequestingPackageKey();
            // When the database has no common name, the raw package key is shown.
            String displayedName = mDatabase.getCommonName(permissionRequestingPackageName);
            if (displayedName == null) {
                displayedName = permissionRequestingPackageName;
            }
            // Ids are drawn from 1000 to 10999 inclusive.
            int notificationId = random.nextInt(10000) + 1000;
            boolean is3PL = ThirdPartyLibUtil.isThirdPartyLib(displayedName);
            int accessNumber = 0;
            int previousDecision = 0;
            List<String> appPackageList = null;
            if (is3PL) {
                accessNumber = statsDb.getTPLStats(permissionRequestingPackageName, req.getOp());
                appPackageList = threePLMappingDb.getAppsFor3PL(permissionRequestingPackageName);
                // A library not yet mapped to the requesting app is recorded here: the UI is told,
                // a mapping row is inserted and both adapters are updated.
                if (appPackageList == null || !appPackageList.contains(req.getAppRequestingPackageKey())) {
                    // The library has been observed in this app for the first time. Broadcast it to the UI so that it can update itself.
                    final Intent local = new Intent();
                    local.setAction("pmp.update.ui");
                    sendBroadcast(local);
                    appPackageList = new ArrayList<>();
                    // The app list passed to the notification then holds only this app, sanitized
                    // from the request's uid.
                    String requestingAppName = Util.getSanitizedProcessUID(mPackageManager.getNameForUid(req.getUid()));
                    appPackageList.add(requestingAppName);
                    // Loads MainActivity's in-use list before the adapter below wraps it.
                    if (MainActivity.thirdPartyLibsInUse == null) {
                        MainActivity.refresh3pls(this);
                    }
                    PackageCardAdapter mTPLCardAdapter = new PackageCardAdapter(getApplicationContext(),
                            MainActivity.thirdPartyLibsInUse, true);
                    // Adding the library here and removing it from the Other Libraries adapter
                    // below moves it between the two lists that MainActivity keeps.
                    mTPLCardAdapter.addItem(permissionRequestingPackageName);
                    threePLMappingDb.insert3PLAppPair(permissionRequestingPackageName, requestingAppName);
                    List<String> listDataHeader = new ArrayList<>();
                    listDataHeader.add("Other Libraries");
                    HashMap<String, List<String>> listDataChild = new HashMap<>();
                    listDataChild.put(listDataHeader.get(0), MainActivity.thirdPartyLibsNotInUse);
                    ExpandableListViewAdapter mTPLDetailedAdapter = new ExpandableListViewAdapter(
                            getApplicationContext(), listDataHeader, listDataChild);
                    mTPLDetailedAdapter.removeItem(permissionRequestingPackageName);

                }

                // The stored mode is looked up so that an ask mode (2) forces a notification in
                // the check below.
                previousDecision = mDatabase.getMode(displayedName, req.getOp());
            }
            if (previousDecision == 2 || accessNumber <= 2) {
                pmpNotificationManager.showNotification(getApplicationContext(), req, displayedName, notificationId,
                        is3PL, accessNumber, appPackageList, previousDecision);
            }
        }
    }

    /**
     * Returns true only when op, result, package key and stack-trace text all equal the last
     * recorded access; while lastPackageName is still null, equals returns false, so the first
     * request is never treated as a repeat.
     */
    private boolean isRepeatedAccess(int op, int result, String packageName, String stackTraceToString) {
        return op == lastOp && result == lastResult && packageName.equals(lastPackageName)
                && stackTraceToString.equals(lastStackTrace);
    }

    /**
     * respond calls this before deciding, so an identical request that arrives while the first is
     * still waiting on the user is purged.
     */
    private void setLastAccess(int op, int result, String packageName, String stackTrace) {
        lastOp = op;
        lastPackageName = packageName;
        lastResult = result;
        lastStackTrace = stackTrace;
    }

    /**
     * Hands the connection to the pool, where the worker reads one request, writes at most one
     * PermissionModeResponse, and closes the socket in finally.
     */
    final void respond(final Socket newConn) {
        Thread th = new Thread() {
            @Override
            public void run() {
                try {
                    // The output stream is built first because ObjectOutputStream writes its
                    // header on construction, while ObjectInputStream's constructor blocks until
                    // it reads the peer's header.
                    ObjectOutputStream oOut = new ObjectOutputStream(newConn.getOutputStream());
                    ObjectInputStream oIn = new ObjectInputStream(newConn.getInputStream()) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            // Only the class names in REQUEST_CLASSES are resolved; any other
                            // class in the stream throws InvalidClassException, which the outer
                            // catch logs, and the client gets no response.
                            if (!REQUEST_CLASSES.contains(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "not part of a request");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    Object obj = oIn.readObject();
                    // Any other object is ignored, and the connection is closed without a reply.
                    if (obj instanceof PermissionModeRequest) {
                        PermissionModeRequest currReq = (PermissionModeRequest) obj;
                        int op = currReq.getOpNum(), uid = currReq.getUid();
                        // result starts at 0 (allow), which is the answer for every branch that
                        // sets nothing.
                        int result = 0;
                        StackTraceElement[] stacktrace = currReq.getStackTrace();
                        String stackTraceToString = Util.stackTraceToString(stacktrace);
                        logger.info("The stack trace is {}", stackTraceToString);
                        // A non-null prefix means some frame belongs to a known library, so the
                        // library becomes the permission holder and the uid's package becomes the
                        // requesting app.
                        String permissionRequestingPackageName = getThirdPartyLib(stacktrace);
                        String appRequestingPackageName;
                        boolean is3PL;
                        // Example: when no frame matches a library, both names are the sanitized
                        // package for the uid, and is3PL is false.
                        if (permissionRequestingPackageName == null) {
                            permissionRequestingPackageName = Util.getSanitizedProcessUID(mPackageManager.getNameForUid
                                    (currReq.getUid()));
                            appRequestingPackageName = permissionRequestingPackageName;
                            is3PL = false;
                        } else {
                            is3PL = true;
                            appRequestingPackageName = Util.getSanitizedProcessUID(mPackageManager.getNameForUid
                                    (currReq.getUid()));
                            logger.error("The request is made by third party library {} by app {}",
                                    permissionRequestingPackageName, appRequestingPackageName);
                        }

                        //Incrementing access
                        statsDb.incrementAccess(permissionRequestingPackageName, op, is3PL);
                        // The access count was bumped before this check, so repeats are still
                        // counted; a repeat gets no response written, but the finally still closes
                        // the socket.
                        if (!isRepeatedAccess(op, result, permissionRequestingPackageName, stackTraceToString)) {
                            logger.info("The package name is {} and 3pl is {}", appRequestingPackageName, permissionRequestingPackageName);
                            setLastAccess(op, result, permissionRequestingPackageName, stackTraceToString);

                            // If request is made by the PMP app, it is automatically allowed
                            if (appRequestingPackageName.equals(PMPUtil.getPMPPackageName())) {
                                result = 0;
                            } else if (is3PL) {
                                // All  3rd party lib request has to be handled by PmP_Service.
                                result = mDatabase.getMode(permissionRequestingPackageName, op);
                                // Mode 2 means ask: the worker blocks in getAndStoreUserDecision
                                // until a choice is stored, then rereads the mode and answers with
                                // it.
                                if (result == 2) {
                                    getAndStoreUserDecision(permissionRequestingPackageName,
                                            appRequestingPackageName,
                                            permissionRequestingPackageName, op, currReq.getUid(),
                                            Util.stackTraceToDisplayString(stacktrace));
                                    result = mDatabase.getMode(permissionRequestingPackageName, op);
                                } else {
                                    // Notification for manual policy setting
                                    PermissionModeRequestCommand req = new PermissionModeRequestCommand
                                            (null, null, null, op, uid, null);
                                    String commonName = mDatabase.getCommonName(permissionRequestingPackageName);
                                    int accessNumber = statsDb.getTPLStats(permissionRequestingPackageName,
                                            req.getOp());
                                    List<String> appPackageList = threePLMappingDb.getAppsFor3PL
                                            (permissionRequestingPackageName);
                                    // With no app mapped yet, the list falls back to the
                                    // unsanitized name for the uid.
                                    if(appPackageList == null){
                                        appPackageList = new ArrayList<>();
                                        appPackageList.add(mPackageManager.
                                                getNameForUid(req.getUid()));
                                    }
                                    int previousDecision = mDatabase.getMode(permissionRequestingPackageName,
                                            req.getOp());
                                    int notificationId = random.nextInt(10000) + 1000;
                                    // This informational notification appears only when the stats
                                    // count is exactly 2, so a count of 1 or 3 posts nothing.
                                    if (accessNumber == 2) {
                                        pmpNotificationManager.showNotification(getApplicationContext(), req, commonName, notificationId,
                                                true, accessNumber, appPackageList, previousDecision);
                                    }
                                }
                            } else if (Util.isAllowedApp(permissionRequestingPackageName)) {
                                result = mDatabase.getMode(permissionRequestingPackageName, op);

                                if (result == 2) {

                                    // In ask mode the op's group default decides first: 0 allows,
                                    // 3 fakes when the op can be faked, and any other value
                                    // prompts the user.
                                    int opGroupNumber = OpGroupsUtil.getGroupForOp(op);
                                    int groupMode = OpGroupsUtil.getGroupMode(getApplicationContext(),
                                            opGroupNumber);

                                    if (groupMode == 0) {
                                        result = 0;
                                        // makeGroupDecision stores the group choice as this
                                        // package's mode, so later requests use the stored mode
                                        // without consulting the group.
                                        makeGroupDecision(permissionRequestingPackageName, op, result, stackTraceToString);
                                        logger.debug("Using default permissions PMP allowed decisions for: {} ", permissionRequestingPackageName);
                                    } else if (groupMode == 3 && OpsUtil.canFake(op)) {
                                        result = 3;
                                        //append stacktrace for the decision log
                                        makeGroupDecision(permissionRequestingPackageName, op, result, stackTraceToString);
                                        logger.debug("Using default permissions PMP faked decisions for: {} ",
                                                permissionRequestingPackageName);
                                    } else {
                                        logger.debug("request sent repackaged as an ad request: {}", currReq.toString());
                                        // libRequesting is null here, so no reason notification is
                                        // shown and the library counter is not updated.
                                        getAndStoreUserDecision(permissionRequestingPackageName,
                                                appRequestingPackageName, null,
                                                op, currReq.getUid(), Util.stackTraceToDisplayString(stacktrace));
                                        result = mDatabase.getMode(permissionRequestingPackageName, op);
                                    }
                                }
                            } // else allowed

                            // wrap up the request
                            logger.debug("responded with {} for request {}", result, currReq.toString());
                            // Exactly one response is written per non-repeated request, and it is
                            // flushed before finally closes the socket.
                            oOut.writeObject(new PermissionModeResponse(result));
                            oOut.flush();
                        } else {
                            logger.info("Purging repeated request by op {} result {} and permissionPackage {}", op, result,
                                    permissionRequestingPackageName);

                        }
                    }

                } catch (Exception e) {
                    // Any failure, including a blocked class during deserialization, is logged,
                    // and the client gets no response.
                    logger.error("responding to a request caught a top level exception", e);
                } finally {
                    try {
                        // Close errors are ignored because nothing else remains to be done with
                        // this connection.
                        newConn.close();
                    } catch (IOException e) {
                    }
                }
            }
        };
        // The Thread object serves only as a Runnable: the pool calls its run method on a worker
        // and never starts it as a thread.
        exec.execute(th);
    }

    /**
     * Stores the group default as the package's mode, reports it to MonitorService with a group
     * source tag (1 deny, 3 fake, any other value allow), and posts a toast task. Example: result
     * 3 is stored and reported as GROUP_FAKE.
     */
    private void makeGroupDecision(String permissionRequestingPackageName, int op, int result, String stackTraceToString) {
        mDatabase.storeMode(permissionRequestingPackageName, op, result);
        if (result == 1) {
            MonitorService.informServiceOfSelection(getApplicationContext(), permissionRequestingPackageName, null,
                    op, result, OpsPermissionDatabase.GROUP_DENY, stackTraceToString);
        } else if (result == 3) {
            MonitorService.informServiceOfSelection(getApplicationContext(), permissionRequestingPackageName, null,
                    op,
                    result, OpsPermissionDatabase.GROUP_FAKE, stackTraceToString);
        } else {
            MonitorService.informServiceOfSelection(getApplicationContext(), permissionRequestingPackageName, null,
                    op,
                    result, OpsPermissionDatabase.GROUP_ALLOW, stackTraceToString);
        }
        // The display name falls back to the package key, as it does elsewhere.
        String displayedName = mDatabase.getCommonName(permissionRequestingPackageName);
        if (displayedName == null) {
            displayedName = permissionRequestingPackageName;
        }

        defaultToast(result, OpsUtil.opToReadableString(op), displayedName);
    }


    /**
     * toastHandler was created in onCreate, so this task runs on that thread's looper rather than
     * on the pool worker.
     */
    private void defaultToast(final int res, final String opname, final String displayedName) {
        // post the request to the handler
        toastHandler.post(new Runnable() {

            @Override
            public void run() {
                if (res == 3) {
                    String s = "PmP faked permission " + opname + " for " + displayedName + " based on your settings.";

                } else if (res == 1) {
                    String s = "PmP denied permission " + opname + " for " + displayedName + " based on your settings.";
                } else {
                    String s = "PmP allowed permission " + opname + " for " + displayedName + " based on your settings.";
                }
            }
        });
    }


    /**
     * Blocks in promptUserForInput until the stored mode stops being ask, then rereads that mode
     * and stores it again. Any exception is logged and swallowed, and the caller rereads the mode
     * itself.
     */
    private void getAndStoreUserDecision(String permissionRequestingPackageName, String appRequestingPackageName,
                                         String libRequesting, int op, int uid, String[] stringStackTrace) {
        try {
            // post a notification to the UI and wait for user to approve it
            promptUserForInput(new PermissionModeRequestCommand(permissionRequestingPackageName,
                    appRequestingPackageName, libRequesting, op, uid, stringStackTrace));

            // result of the user input is passed to this method
            int result = mDatabase.getMode(permissionRequestingPackageName, op);
            mDatabase.storeMode(permissionRequestingPackageName, op, result);

            // Ask for a decision reason on every third library access
            if (libRequesting != null) {
                // Example: at count 3, 3 % 3 == 0 triggers a reason notification and the count is
                // stored as 4; counts 4 and 5 show none, and count 6 shows one.
                int count = UserStudy.getOverall3plCount(this);
                if (count % REASON_NOTIFICATION_JUMP == 0) {
                    DecisionReason dr = new DecisionReason();
                    dr.setPackageName(appRequestingPackageName);
                    dr.setLibraryName(libRequesting);
                    dr.setDataType(OpsUtil.opToString(op));
                    dr.setSelectionLocation(OpsPermissionDatabase.SELECTED_FROM_NOTIFICATIONS);
                    dr.setPermissionResult(result);

                    dr.setNotificationId(1000);

                    // generate new notification for decision reason
                    PMPNotificationManager.showReasonNotification(getApplicationContext(), dr);
                }
                // The counter advances on every library decision, whether or not a reason was
                // asked.
                UserStudy.set3plCount(getApplicationContext(), count + 1);
            }


        } catch (Exception e) {
            logger.error("failure to prompt the user for input", e);
        }
    }

    /**
     * This method is blocking.
     */
    private void promptUserForInput(PermissionModeRequestCommand cmd) {
        // Holding lock keeps queue updates and the wait consistent with onStartCommand, which
        // removes the command and calls notifyAll under the same lock.
        synchronized (lock) {
            toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A new toast is made only when none exists or the previous one's view is no
                    // longer visible, so repeated prompts do not stack toasts.
                    if ((toast == null) || (toast.getView().getWindowVisibility() != View.VISIBLE)) {
                        toast = Toast.makeText(PMPService.this, "PmP needs your response in the Notifications! Swipe " +
                                "down from the top", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
            // An equal command that is already queued is moved to the tail rather than queued
            // twice.
            if (pending.contains(cmd)) {
                pending.remove(cmd);
                pending.add(cmd);
            } else {
                pending.add(cmd);
            }

            constructAndPostNotification();

            // wait until the mode is no longer "ask"
            while (mDatabase.getModeNoLock(cmd.getPermissionRequestingPackageKey(), cmd.getOp()) == 2) {
                try {
                    logger.info("waiting on user response for {} op {} and lib {}",
                            cmd.getPermissionRequestingPackageKey(), OpsUtil.opToString(cmd.getOp()),
                            cmd.getLibRequestingName());
                    // wait releases lock while blocked, which lets onStartCommand enter its
                    // synchronized block.
                    lock.wait(); // blocking call
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Only intents flagged as notification responses are handled; a restart with a null intent
        // under START_STICKY falls straight through.
        if (intent != null && intent.getBooleanExtra(NotificationPendingIntentFactory.IS_RESPONSE_TAG, false)) {
            PermissionModeResponse response = NotificationPendingIntentFactory.parseIntent(intent);
            int result = response.getResponse();
            int pendingIntentID = response.getPendingIntentID();
            PermissionModeRequestCommand cmd = response.getCmd();
            int op = cmd.getOp();
            String packageName = cmd.getAppRequestingPackageKey();
            String libName = cmd.getLibRequestingName();
            String[] stackTrace = cmd.getStacktrace();
            logger.debug("In onStartCommand for request for op {} and app {} and lib {}", op, packageName, libName);
            String permissionRequestingPackageKey = cmd.getPermissionRequestingPackageKey();

            // tell the database of the new selection
            mDatabase.storeMode(permissionRequestingPackageKey, op, result);
            MonitorService.informServiceOfSelection(this, packageName, libName, op, result,
                    OpsPermissionDatabase.SELECTED_FROM_NOTIFICATIONS, Util.stackTraceToString(stackTrace));

            // plus in a lock
            synchronized (lock) {
                // The command is removed by equality with the queued entry.
                pending.remove(cmd);

                // cancel pending notification if present
                PMPNotificationManager.cancelNotification(getApplicationContext(), pendingIntentID);

                lock.notifyAll();
                // Posts the notification for the next queued command, if there is one.
                constructAndPostNotification();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // shutdownNow interrupts pool workers, and closing sock below unblocks accept so the
        // listener ends.
        exec.shutdownNow();
        mDatabase.shutdown();
        statsDb.shutdown();
        // sock stays null if the listener thread never bound the port.
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Bound clients get the running instance directly, which works only within the same
         * process.
         */
        PMPService getService() {
            // Return this instance so clients can call public methods
            return PMPService.this;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        logger.debug("onTaskRemoved method in PMPService ");
        try {
            // The service is restarted only when ActivityManager lists no running instance; any
            // failure is ignored.
            if (!isServiceRunning(PMPService.class)) {
                logger.error("Starting PMP Service again");
                startService(new Intent(this, PMPService.class));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and every binder returns this same service.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent i) {

        // back up data on unbind
        mDatabase.backupData();
        statsDb.backupData();

        // Returning false means onRebind is not called for later binds; onBind runs instead.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Checks whether a service of the given class is running.
     *
     * @param serviceClass is class object of a service
     * @return true if a running service has the class name of serviceClass
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services; only the class name is compared, not
        // the package.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the frames in array order, index 0 first, and returns the first library prefix the
     * database recognises; null means no library frame, so respond attributes the request to the
     * app.
     */
    private String getThirdPartyLib(StackTraceElement[] stackTrace) {
        String thirdPartyLibraryPrefix;
        for (StackTraceElement ele : stackTrace) {
            thirdPartyLibraryPrefix = mDatabase.getThirdPartyLibraryPrefix(ele.getClassName());
            if (thirdPartyLibraryPrefix != null) {
                return thirdPartyLibraryPrefix;
            }
        }
        return null;
    }
}
