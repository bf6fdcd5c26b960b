/*
 * Builds the whole UI in code and swaps pages inside pageFrame. showPage clears the frame and each
 * page's view fields, builds one page, then calls refreshUi, which updates the home views only
 * when they exist. The static fields outlive a single instance, so the tunnel state the user asked
 * for and the account refresh lock survive the activity being recreated within the process. Work
 * leaves this class through numbered helpers such as ActivityTask, ClickHandler2 and the dialog
 * listeners, which call back into the public methods here. The once-a-second ticker runs only
 * between onResume and onPause.
 */
package net.calnorix.geny;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.window.OnBackInvokedDispatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import app.ui.ActionClickListener2;
import app.ui.ActivityDismissListener;
import app.ui.ActivityTask;
import app.ui.BackNavigationCallback;
import app.ui.CatalogueView;
import app.ui.ClickHandler2;
import app.ui.DeviceAuth;
import app.ui.DialogBuilder;
import app.ui.DialogClickListener2;
import app.ui.DialogClickListener4;
import app.ui.DialogShowListener;
import app.ui.ErrorMessages;
import app.ui.FileActionRunnable;
import app.ui.HighlightSpec;
import app.ui.IconView;
import app.ui.InsetsListener;
import app.ui.LatencyGraphView;
import app.ui.LoadingIndicatorView;
import app.ui.MainActivityClickListener;
import app.ui.PeerConfig;
import app.ui.RollingStats;
import app.ui.ShareActionListener;
import app.ui.SharingSection;
import app.ui.SpeedGraphView;
import app.ui.StatusSnapshot;
import app.ui.StyledDialog;
import app.ui.Theme;
import app.ui.ToggleListener;
import app.ui.TrialManager;
import app.ui.TunnelHelper;
import app.ui.TunnelStatus;
import app.ui.UpdateHelper;
import app.ui.WireGuardPeers;

/**
 * The main screen, built in code: a page area above a bottom bar. Pages: 0 home (status, power
 * button, speed charts), 1 settings, 2 Geny Play, 3 sharing, 4 help. The tunnel and sharing are
 * driven through TunnelService intents; the app's own intents (update ready, quota, shared
 * series) are handled once the screen exists.
 */
public class MainActivity extends Activity {
    /**
     * Held weakly so that a static field does not keep a finished activity alive. It is replaced
     * in each onCreate, so it points at the newest instance.
     */
    public static WeakReference<MainActivity> instanceRef = new WeakReference<>(null);
    /** True while an instance exists. */
    public static boolean instanceActive;
    /** One account refresh at a time; set by its starter, cleared when its result is posted. */
    public static volatile boolean accountRefreshRunning;
    /**
     * Cleared when a refresh starts and set by onSyncDone. Volatile, so a value written on one
     * thread is seen by the others without locking.
     */
    public static volatile boolean accountRefreshDone;
    /** Outcome and time of the last account refresh (ResumeTask). */
    public static boolean resumedFromForeground;
    public static long resumedAt;
    public static boolean switching;
    /**
     * Set in onCreate when the tunnel was left on, and cleared by startTunnel once a start has
     * been sent.
     */
    public static boolean autoStartPending;
    /** What the user last asked of the tunnel in this process: the auto start follows it. */
    public static final StatusSnapshot tunnelIntent = new StatusSnapshot();

    /**
     * Bound to the main looper, so every posted task runs on the UI thread; onDestroy removes all
     * of them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SharedPreferences prefs;
    public Theme theme;
    public int colorAccent;
    public int colorText;
    public int colorTextSecondary;
    public int colorWarning;
    public int colorDanger;
    public int currentScreen;
    public FrameLayout pageFrame;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public LinearLayout bottomBar;
    public LoadingIndicatorView loadingIndicator;
    public View toggleButton;
    public TextView statusTitle;
    private TextView statusDetail;
    private TextView speedText;
    private TextView inboxBadge;
    private SpeedGraphView speedGraph;
    public CatalogueView catalogue;
    public SharingSection focusedSection;
    public SharingSection pendingRefresh;
    // Layout fitting of the home page (ActivityTask 5): level 0, 1 (compact) or 2 (extra compact).
    public boolean compact;
    public boolean extraCompact;
    public boolean fitChanged;
    public int fitAttempts;
    public int lastContentBottom;
    public int pendingGainLevel = -1;
    /**
     * Set while the VPN consent screen is up. It makes the power button spin and is cleared when
     * request 11 returns.
     */
    public boolean awaitingVpnPermission;
    public boolean autoStartDisabled;
    public boolean openedInstallSettings;
    /**
     * Set only when startShare sends a start. The sharing switch shows on only if this flag and
     * the service's session agree.
     */
    public boolean shareEnabled;
    /**
     * Set 1.2 s ahead on the elapsedRealtime clock by startTunnel.
     */
    public long cooldownUntil;
    /**
     * Compared with elapsedRealtime in startShare: a start before this moment sends nothing.
     */
    public long shareGuardUntil;
    /**
     * Wall-clock time of the last refreshPlan call that passed the rate limit. It is stored before
     * the activation check, so an unactivated device also waits out the interval.
     */
    public long lastCheckMillis;
    public long pendingTimestamp;
    public Runnable pendingToggle;
    /** A Geny Play series page to open when page 2 shows. */
    public String pendingLink;
    /**
     * Only the latest intent is kept; a second intent that arrives before the posted task runs
     * replaces the first.
     */
    private Intent pendingIntent;
    public final View.OnClickListener menuAction = v -> showMenu();
    /** Once a second while resumed: the status (the TEST job fills the speed graph). */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refreshUi();
            // The runnable reposts itself, so removing it from the handler in onPause is what
            // stops the loop.
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is loaded before any view is built, because every label below reads
        // TunnelHelper.useEnglish.
        TunnelHelper.loadLanguage(this);
        prefs = getSharedPreferences("geny", MODE_PRIVATE);
        instanceRef = new WeakReference<>(this);
        instanceActive = true;
        // The saved fit level is keyed by window size in dp (see layoutKey), and 0 means none is
        // stored. Level 1 sets compact, and level 2 sets both compact and extraCompact.
        final int level = prefs.getInt(layoutKey(), 0);
        compact = level >= 1;
        extraCompact = level >= 2;
        // From API 30 the window draws edge to edge, and the root's InsetsListener receives the
        // system bar insets.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        reloadUi();
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 back navigation arrives through this callback; older releases reach
            // handleBack through onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackNavigationCallback(0, this));
        }
        final JobScheduler jobs = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // The job is scheduled only when none with this id is pending, so a new launch does not
        // restart its period. That period is 6 × 3,600,000 = 21,600,000 ms, six hours.
        if (jobs != null && jobs.getPendingJob(UpdateJob.JOB_ID) == null) {
            jobs.schedule(new JobInfo.Builder(UpdateJob.JOB_ID, new ComponentName(this, UpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(6L * 3600_000L).build());
        }
        UpdateHelper.startUpdateCheck(this, false);
        // A tunnel the user left on in this process is started again, without asking for consent.
        autoStartDisabled = !tunnelIntent.enabled;
        autoStartPending = tunnelIntent.enabled;
        // The start is posted 800 ms later rather than run here, so it happens after onCreate has
        // returned and the screen exists.
        if (autoStartPending) handler.postDelayed(new ActivityTask(this, 0), 800L);
        // Until the terms are accepted, the dialog appears again on every onCreate.
        if (!prefs.getBoolean("terms_accepted", false)) showTerms();
        // The launch intent takes the same deferred path as intents that arrive later.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; the action itself runs through
        // handleIntent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting guarantees that at most one ticker loop runs.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        handler.post(new ActivityTask(this, 1));
        // The catalogue receives each lifecycle call only if it has been built, which first
        // happens when page 2 shows.
        if (catalogue != null) catalogue.onResume();
        // Back from the "install unknown apps" screen: try the pending update again.
        if (openedInstallSettings) {
            openedInstallSettings = false;
            // The newest downloaded file is looked up again rather than remembered, so nothing is
            // installed if the file is gone.
            final File apk = UpdateHelper.findLatestUpdateFile(this);
            if (apk != null) onApkReady(apk);
        }
    }

    @Override
    protected void onPause() {
        // The ticker stops before the pause, so no status refresh runs against a paused screen.
        handler.removeCallbacks(ticker);
        if (catalogue != null) catalogue.onPause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (catalogue != null) catalogue.onStart();
    }

    @Override
    protected void onStop() {
        if (catalogue != null) catalogue.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        instanceActive = false;
        // Passing null drops every pending post, including the auto start and the deferred intent
        // task, so none of them runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app while a player exists asks it to enter picture-in-picture.
        if (catalogue != null && catalogue.player != null) catalogue.player.enterPictureInPicture();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);
        // Only the exit from picture-in-picture is forwarded; entry starts from onUserLeaveHint.
        if (!inPictureInPicture && catalogue != null && catalogue.player != null) catalogue.player.exitPictureInPicture();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every other request code is ignored here. Permission request 12 arrives through
        // onRequestPermissionsResult instead.
        if (requestCode != 11) return;
        // Request 11 is the VPN consent asked by the power button.
        awaitingVpnPermission = false;
        if (resultCode == RESULT_OK) {
            startTunnel();
        } else {
            // A refusal also clears the requested state, so a later onCreate in this process does
            // not auto start.
            tunnelIntent.enabled = false;
            showMessage(TunnelHelper.useEnglish
                    ? "Geny needs the VPN permission to connect."
                    : "Geny a besoin de l’autorisation VPN pour se connecter.");
            refreshUi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Whatever the grant result, the sharing page is rebuilt to show the new permission state;
        // refreshSharing does nothing off page 3.
        refreshSharing();
    }

    private void handleIntent(Intent intent) {
        pendingIntent = intent;
        // Posted rather than run directly, so an intent handled from onCreate waits until reloadUi
        // has built pageFrame and the pages.
        handler.post(new ActivityTask(this, 4));
    }

    /** Runs the action of the last intent once the screen exists. */
    public void handleDeferredAction() {
        final Intent intent = pendingIntent;
        // Taken and cleared in one step, so a second post of the same task finds nothing and runs
        // no action.
        pendingIntent = null;
        final String action = intent == null ? null : intent.getAction();
        // Equals is called on the constant, so a null intent or null action matches no branch and
        // does nothing.
        if ("net.calnorix.geny.INSTALL_UPDATE".equals(action)) {
            promptUpdate();
        } else if ("net.calnorix.geny.QUOTA".equals(action)) {
            new ClickHandler2(this, 18).onClick(pageFrame);
        } else if ("net.calnorix.geny.OPEN_SERIES".equals(action)) {
            // PlayShareTap passes "" for a link that is not a series page: nothing opens then.
            final String url = intent.getStringExtra("page_url");
            if (url != null && !url.isEmpty()) {
                pendingLink = url;
                showPage(2);
            }
        }
    }

    public void handleBack() {
        // Back unwinds Geny Play first, closing an open detail and then an open search. Any other
        // page goes back to home, and on home the task moves to the background instead of
        // finishing.
        if (currentScreen == 2 && catalogue != null && catalogue.selectedItem != null) {
            catalogue.closeDetail();
        } else if (currentScreen == 2 && catalogue != null && catalogue.search != null) {
            catalogue.closeSearch();
        } else if (currentScreen != 0) {
            showPage(0);
        } else {
            moveTaskToBack(true);
        }
    }

    // ---- Tunnel ----

    public void startTunnel() {
        // Recorded before the service intent, so an activity recreated in this process starts the
        // tunnel again by itself.
        tunnelIntent.enabled = true;
        tunnelIntent.lastUpdatedMs = System.currentTimeMillis();
        autoStartPending = false;
        // elapsedRealtime ignores wall-clock changes, so the 1.2 s cooldown cannot be stretched or
        // skipped by a clock change.
        cooldownUntil = SystemClock.elapsedRealtime() + 1200L;
        // The service is told the current transport. isOnWifi returns false when there is no
        // active network, so that case is sent as mobile.
        startService(new Intent(this, TunnelService.class).setAction("net.calnorix.geny.START")
                .putExtra("network", isOnWifi() ? "wifi" : "mobile"));
        refreshUi();
    }

    public boolean isOnWifi() {
        final ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        // Each step tolerates null: a missing ConnectivityManager, active network or capabilities
        // all give false.
        final Network network = connectivity == null ? null : connectivity.getActiveNetwork();
        final NetworkCapabilities caps = network == null ? null : connectivity.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public boolean usesMegabits() {
        return prefs.getBoolean("bits", false);
    }

    public String getVersionName() {
        try {
            // Returns null when the package cannot be found, so a caller that concatenates the
            // result would print "null".
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A downloaded update waits: install it (the tunnel stops first) or connect without it. */
    public void promptUpdate() {
        final File apk = UpdateHelper.findLatestUpdateFile(this);
        // With no downloaded file found, nothing is shown, so an INSTALL_UPDATE intent without a
        // file has no effect.
        if (apk == null) return;
        final String version = UpdateHelper.getDownloadedVersionName(this);
        final DialogBuilder dialog = newDialog();
        dialog.iconName = "update";
        dialog.iconColor = colorAccent;
        dialog.title = TunnelHelper.useEnglish ? "Update ready" : "Mise à jour prête";
        dialog.message = (TunnelHelper.useEnglish ? "Version " : "La version ") + version
                + (TunnelHelper.useEnglish
                ? " is ready to install. The connection stops during the installation."
                : " est prête à être installée. La connexion s’arrête pendant l’installation.");
        dialog.positiveText = TunnelHelper.useEnglish ? "Install" : "Installer";
        dialog.positiveListener = new DialogClickListener4(this, apk, 0);
        // The neutral choice is offered only when the user wants the tunnel on but the service
        // reports it inactive.
        if (tunnelIntent.enabled && !TunnelService.status().active) {
            dialog.neutralText = TunnelHelper.useEnglish ? "Connect without updating" : "Se connecter sans mettre à jour";
            dialog.neutralListener = new DialogClickListener2(this, 5);
        }
        dialog.negativeText = TunnelHelper.useEnglish ? "Later" : "Plus tard";
        dialog.show();
    }

    public void onApkReady(File apk) {
        // From API 26 installing needs the per-app unknown-sources grant. Without it, this dialog
        // leads to settings, and onResume tries again when openedInstallSettings is set.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            final DialogBuilder dialog = newDialog();
            dialog.iconName = "update";
            dialog.iconColor = colorWarning;
            dialog.title = TunnelHelper.useEnglish ? "Allow the update" : "Autoriser la mise à jour";
            dialog.message = TunnelHelper.useEnglish
                    ? "Allow Geny to install its updates, then come back to the app."
                    : "Autorisez Geny à installer ses mises à jour, puis revenez dans l’application.";
            dialog.positiveText = TunnelHelper.useEnglish ? "Open settings" : "Ouvrir les paramètres";
            dialog.positiveListener = new DialogClickListener2(this, 6);
            dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
            dialog.show();
            return;
        }
        // The install work runs on its own thread, not on the UI thread.
        new Thread(new FileActionRunnable(this, apk, 1), "Geny-install").start();
    }

    // ---- Sharing ----

    public String shareConfig() {
        // Falls back to geny when no mode has been saved.
        return prefs.getString("share_mode", "geny");
    }

    public void startShare(String mode) {
        // The 1.5 s guard after a stop ignores a quick switch back on.
        if (SystemClock.elapsedRealtime() >= shareGuardUntil) {
            shareEnabled = true;
            startService(new Intent(this, TunnelService.class)
                    .setAction("net.calnorix.geny.SHARE_ON").putExtra("mode", mode));
        }
        refreshSharing();
    }

    /** A running share in another mode is restarted in the given one. */
    public void applyShareMode(String mode) {
        final TunnelStatus status = TunnelService.status();
        // The running mode is reduced to phone or geny, so a session with any other protocol, lohs
        // included, counts as geny. applyShareMode("lohs") during a geny share therefore restarts
        // it, while applyShareMode("geny") never restarts a geny or lohs session.
        if (status.hasSession && !mode.equals("phone".equals(status.protocol) ? "phone" : "geny")) {
            startService(new Intent(this, TunnelService.class).setAction("net.calnorix.geny.SHARE_OFF"));
            // The restart waits 1.5 s after SHARE_OFF, the same span as the guard startShare
            // checks.
            handler.postDelayed(() -> startShare(mode), 1500L);
        }
        refreshSharing();
    }

    public void refreshSharing() {
        // The whole page is rebuilt to show the new state.
        if (currentScreen != 3 || scrollView == null) return;
        final int y = scrollView.getScrollY();
        showPage(3);
        // The scroll position is restored in a post because the new ScrollView has no laid-out
        // content to scroll to until its layout pass.
        scrollView.post(() -> scrollView.scrollTo(0, y));
    }

    public static String modeLabel(String mode) {
        // Unknown modes, null included, fall through to the geny label.
        if ("phone".equals(mode)) return TunnelHelper.useEnglish ? "My hotspot" : "Mon point d’accès";
        if ("lohs".equals(mode)) return TunnelHelper.useEnglish ? "Backup hotspot" : "Point d’accès de secours";
        return TunnelHelper.useEnglish ? "Geny network" : "Réseau Geny";
    }

    public void setLocationSource(String source) {
        prefs.edit().putString("location_source", source).apply();
        refreshSharing();
    }

    public void requestLocationPermission() {
        // Request code 12. API 33 and later ask for NEARBY_WIFI_DEVICES, and older releases ask
        // for fine location.
        requestPermissions(new String[]{Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION}, 12);
    }

    public void openHotspot() {
        try {
            // A device without this settings screen falls back to the general wireless settings,
            // and openSettings in turn shows a message if that fails too.
            startActivity(new Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings"));
        } catch (Exception unavailable) {
            openSettings(Settings.ACTION_WIRELESS_SETTINGS);
        }
    }

    public void openSettings(String action) {
        try {
            startActivity(new Intent(action));
        } catch (Exception unavailable) {
            showMessage(TunnelHelper.useEnglish
                    ? "This setting is available in Android settings."
                    : "Ce réglage est accessible dans les paramètres Android.");
        }
    }

    /** The guest's WireGuard configuration, or null while sharing is off. */
    public String shareUrlFor(PeerConfig peer) {
        // The guest's endpoint comes from the service status's hotspotSsid. An empty endpoint, or
        // a missing or invalid stored server key, gives null.
        final String endpoint = TunnelService.status().hotspotSsid;
        final String serverPublic = WireGuardPeers.getPreferences(this).getString("wg_public", "");
        return endpoint.isEmpty() || !WireGuardPeers.isValidKey(serverPublic)
                ? null : WireGuardPeers.buildClientConfig(peer, serverPublic, endpoint);
    }

    public void confirmRemove(PeerConfig peer) {
        // Any option past the last one opens the delete confirmation.
        new ShareActionListener(this, peer, 0).onClick(null, 4);
    }

    public void openDevice(int id) {
        // Guests are reloaded on every call, and an id that matches no guest opens nothing.
        for (PeerConfig peer : WireGuardPeers.loadGuests(this)) {
            if (peer.n != id) continue;
            final DialogBuilder dialog = newDialog();
            dialog.iconName = "share";
            dialog.iconColor = colorAccent;
            dialog.title = peer.name;
            dialog.items = new CharSequence[]{
                    TunnelHelper.useEnglish ? "QR code" : "Code QR",
                    TunnelHelper.useEnglish ? "Download link" : "Lien de téléchargement",
                    TunnelHelper.useEnglish ? "WireGuard configuration" : "Configuration WireGuard",
                    TunnelHelper.useEnglish ? "Delete" : "Supprimer"};
            dialog.itemListener = new ShareActionListener(this, peer, 0);
            dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
            dialog.show();
            return;
        }
    }

    // ---- Account ----

    public void showActivation() {
        // Both fields are created new for each dialog. The same instances go to the show listener,
        // and that is how the submit handler reads them.
        final EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setHint(TunnelHelper.useEnglish ? "Activation code or link" : "Code ou lien d’activation");
        final EditText number = new EditText(this);
        number.setSingleLine(true);
        number.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        number.setHint(TunnelHelper.useEnglish ? "WhatsApp number (optional)" : "Numéro WhatsApp (facultatif)");
        final LinearLayout form = verticalLayout();
        form.addView(code);
        form.addView(number);
        final DialogBuilder builder = newDialog();
        builder.iconName = "key";
        builder.iconColor = colorAccent;
        builder.title = TunnelHelper.useEnglish ? "Activate your Plan" : "Activer votre Forfait";
        builder.message = TunnelHelper.useEnglish
                ? "Enter the code or the link you received."
                : "Saisissez le code ou le lien reçu.";
        builder.content = form;
        builder.positiveText = TunnelHelper.useEnglish ? "Activate" : "Activer";
        builder.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
        final StyledDialog dialog = builder.create();
        // The submit handler replaces the button's listener once the dialog shows.
        dialog.setOnShowListener(new DialogShowListener(this, dialog, code, number));
        dialog.setOnDismissListener(new ActivityDismissListener(this));
        dialog.show();
    }

    /** Starts an account sync (thread "Geny-account") unless one runs or one ran lately. */
    public void refreshPlan(boolean force) {
        final long now = System.currentTimeMillis();
        // Unless forced, a call within 900,000 ms (15 minutes) of the last one returns. With the
        // last check at minute 0, a call at minute 10 does nothing and a call at minute 16 goes
        // ahead.
        if (accountRefreshRunning || (!force && now - lastCheckMillis < 900_000L)) return;
        lastCheckMillis = now;
        if (!DeviceAuth.isActivated(this)) return;
        // The running flag is raised on the main thread before the thread starts, so a second call
        // in between sees it; onSyncDone lowers it.
        accountRefreshRunning = true;
        accountRefreshDone = false;
        new Thread(new ActivityTask(this, 6), "Geny-account").start();
    }

    public static void onSyncDone(MainActivity activity) {
        accountRefreshRunning = false;
        accountRefreshDone = true;
        // The activity may be finishing by the time the result arrives, so only a live one
        // refreshes.
        if (!activity.isFinishing() && !activity.isDestroyed()) activity.refreshUi();
    }

    /** After the account refresh asked from the blocked-account dialog. */
    public void onResumed() {
        showMessage(resumedFromForeground
                ? (TunnelHelper.useEnglish ? "Your plan is up to date." : "Votre forfait est à jour.")
                : (TunnelHelper.useEnglish ? "The refresh failed. Check your Internet access."
                : "L’actualisation a échoué. Vérifiez votre accès à Internet."));
        refreshUi();
    }

    public static String describeError(String phone) {
        // A null or blank number gets the prompt to enter one; any other value gets the format
        // hint with the country code.
        return phone == null || phone.trim().isEmpty()
                ? (TunnelHelper.useEnglish ? "Enter your WhatsApp number." : "Saisissez votre numéro WhatsApp.")
                : (TunnelHelper.useEnglish
                ? "Enter a valid WhatsApp number, with its country code (for example +225…)."
                : "Saisissez un numéro WhatsApp valide, avec l’indicatif du pays (par exemple +225…).");
    }

    public void saveValue(String key, String value, boolean secure) {
        // Secure values are written at once rather than in the background.
        final SharedPreferences.Editor editor = prefs.edit().putString(key, value);
        // commit writes synchronously before returning, while apply returns at once and writes in
        // the background.
        if (secure) editor.commit(); else editor.apply();
        showMessage(TunnelHelper.useEnglish ? "Saved" : "Enregistré");
    }

    private void showTerms() {
        final DialogBuilder dialog = newDialog();
        dialog.iconName = "shield";
        dialog.iconColor = colorAccent;
        dialog.title = TunnelHelper.useEnglish ? "Welcome to Geny" : "Bienvenue sur Geny";
        dialog.message = TunnelHelper.useEnglish
                ? "By continuing, you accept Geny's terms of use: your Plan is personal and is used on the devices it allows."
                : "En continuant, vous acceptez les conditions d’utilisation de Geny : votre Forfait est personnel et s’utilise sur les appareils qu’il autorise.";
        dialog.positiveText = TunnelHelper.useEnglish ? "Accept" : "Accepter";
        dialog.positiveListener = new DialogClickListener2(this, 2);
        dialog.negativeText = TunnelHelper.useEnglish ? "Exit" : "Quitter";
        dialog.negativeListener = new DialogClickListener2(this, 3);
        final StyledDialog shown = dialog.create();
        // Not cancelable, so back or a touch outside cannot dismiss it; only the two buttons close
        // it.
        shown.setCancelable(false);
        shown.show();
    }

    public void onTermsAccepted() {
        // An activated device skips the activation prompt.
        if (DeviceAuth.isActivated(this)) return;
        final DialogBuilder dialog = newDialog();
        dialog.iconName = "key";
        dialog.iconColor = colorAccent;
        dialog.title = TunnelHelper.useEnglish ? "Activate your Plan" : "Activez votre Forfait";
        dialog.message = TunnelHelper.useEnglish
                ? "Enter your activation code to connect."
                : "Saisissez votre code d’activation pour vous connecter.";
        dialog.positiveText = TunnelHelper.useEnglish ? "Activate" : "Activer";
        dialog.positiveListener = new DialogClickListener2(this, 4);
        dialog.neutralText = TunnelHelper.useEnglish ? "Help" : "Aide";
        dialog.neutralListener = new DialogClickListener2(this, 7);
        dialog.negativeText = TunnelHelper.useEnglish ? "Later" : "Plus tard";
        dialog.show();
    }

    public void onPrimaryChoice() {
        showActivation();
    }

    /** "Connect without updating": the consent step and the start, as the power button does. */
    public void onSecondaryChoice() {
        // VpnService.prepare returns null when consent was already given, and then the tunnel
        // starts at once. Otherwise the consent screen opens with request code 11, which
        // onActivityResult handles.
        final Intent consent = VpnService.prepare(this);
        if (consent != null) {
            awaitingVpnPermission = true;
            startActivityForResult(consent, 11);
            // Refreshes so the power button shows its waiting state while the consent screen is
            // up.
            refreshUi();
        } else {
            startTunnel();
        }
    }

    public void onAlternateChoice() {
        showPage(4);
    }

    public void updateInboxBadge() {
        // The badge exists only on the home page; showPage clears the field for every other page.
        if (inboxBadge == null) return;
        int unread = 0;
        // Synchronized on TunnelHelper.class, so it shuts out any other code that locks the same
        // class while the inbox is loaded.
        synchronized (TunnelHelper.class) {
            final org.json.JSONArray items = TunnelHelper.loadInbox(getApplicationContext().getSharedPreferences("geny_inbox", 0));
            for (int i = 0; i < items.length(); i++) {
                final org.json.JSONObject item = items.optJSONObject(i);
                // Counts objects whose read flag is missing or false; entries that are not objects
                // are skipped.
                if (item != null && !item.optBoolean("read")) unread++;
            }
        }
        inboxBadge.setText(String.valueOf(unread));
        // With zero unread the badge is hidden rather than showing 0.
        inboxBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    public void copyToClipboard(String label, String text, boolean confirm) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
        if (confirm) showMessage(TunnelHelper.useEnglish ? "Copied" : "Copié");
    }

    public void openUrl(String url) {
        try {
            // Any failure to start the viewer becomes a message instead of an exception, for
            // example when no app handles the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception unavailable) {
            showMessage(TunnelHelper.useEnglish ? "No app can open this link." : "Aucune application ne peut ouvrir ce lien.");
        }
    }

    // ---- Screen ----

    /** Builds the theme, the page area and the bottom bar again (language or appearance change). */
    public void reloadUi() {
        final String appearance = prefs.getString("appearance", "dark");
        // "dark" forces dark and "light" forces light; any other saved value follows the system
        // night mode.
        final boolean dark = "dark".equals(appearance) || (!"light".equals(appearance)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        theme = new Theme(this, dark);
        // The color fields are copied from the theme once per rebuild. Views read them when they
        // are built, so the colors change only when reloadUi runs again.
        colorAccent = theme.iconColor;
        colorText = theme.outlineColor;
        colorTextSecondary = theme.errorColor;
        colorWarning = theme.hintColor;
        colorDanger = theme.warningColor;
        final LinearLayout root = verticalLayout();
        root.setBackgroundColor(theme.primaryColor);
        root.setOnApplyWindowInsetsListener(new InsetsListener(1, this));
        pageFrame = new FrameLayout(this);
        // Zero height with weight 1 lets the page frame take all the space the bottom bar leaves.
        root.addView(pageFrame, new LinearLayout.LayoutParams(-1, 0, 1f));
        bottomBar = horizontalLayout();
        bottomBar.setBackgroundColor(theme.accentColor);
        final String[] icons = {"home", "settings", "play", "share", "info"};
        final String[] labels = TunnelHelper.useEnglish
                ? new String[]{"Home", "Settings", "Geny Play", "Sharing", "Help"}
                : new String[]{"Accueil", "Réglages", "Geny Play", "Partage", "Aide"};
        // Tab i is bottomBar's child i, and its click carries i as the page number. showPage
        // relies on this order, and on each tab holding the icon first and the label second.
        for (int i = 0; i < icons.length; i++) {
            final LinearLayout tab = verticalLayout();
            tab.setGravity(Gravity.CENTER);
            tab.addView(new IconView(this, icons[i], colorTextSecondary), new LinearLayout.LayoutParams(dp(22f), dp(22f)));
            tab.addView(createText(11, colorTextSecondary, labels[i], false), new LinearLayout.LayoutParams(-2, -2));
            makeClickable(tab, labels[i], new MainActivityClickListener(this, i, 0));
            bottomBar.addView(tab, new LinearLayout.LayoutParams(0, dp(56f), 1f));
        }
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, -2));
        // setContentView replaces the whole view tree, so every view field from the old tree is
        // stale until showPage builds the page again.
        setContentView(root);
        // The catalogue is built again in the new language.
        catalogue = null;
        // The current page is shown again, so a language or appearance change keeps the user where
        // they were.
        showPage(currentScreen);
    }

    public void showPage(int page) {
        currentScreen = page;
        // An ordinary page change resets fitAttempts, while a rebuild flagged by fitChanged keeps
        // its count. The flag is cleared here either way.
        if (!fitChanged) fitAttempts = 0;
        fitChanged = false;
        pageFrame.removeAllViews();
        // Fields of the previous page are cleared, so refreshUi and the badge update stop touching
        // views that are no longer shown.
        statusTitle = null;
        loadingIndicator = null;
        inboxBadge = null;
        focusedSection = null;
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            final ViewGroup tab = (ViewGroup) bottomBar.getChildAt(i);
            // The selected tab takes the accent color, and the others take the secondary color.
            final int color = i == page ? colorAccent : colorTextSecondary;
            ((IconView) tab.getChildAt(0)).color = color;
            ((TextView) tab.getChildAt(1)).setTextColor(color);
            tab.getChildAt(0).invalidate();
        }
        // Page 2 has no ScrollView of its own; the catalogue's frame fills pageFrame, and
        // scrollView and contentLayout are left as they were.
        if (page == 2) {
            pageFrame.addView(buildPlayPage());
            return;
        }
        scrollView = new ScrollView(this);
        contentLayout = verticalLayout();
        contentLayout.setPadding(dp(20f), dp(16f), dp(20f), dp(20f));
        scrollView.addView(contentLayout);
        pageFrame.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        // Any page number other than 0, 1 and 3 builds the help page.
        if (page == 0) buildHomePage();
        else if (page == 1) buildSettingsPage();
        else if (page == 3) buildSharingPage();
        else buildHelpPage();
        // Only the home page has status views, so on every other page refreshUi returns at its
        // first check.
        refreshUi();
    }

    private void buildHomePage() {
        final LinearLayout header = horizontalLayout();
        header.addView(createText(24, colorText, "Geny", true), new LinearLayout.LayoutParams(0, -2, 1f));
        final FrameLayout bell = new FrameLayout(this);
        bell.addView(new IconView(this, "bell", colorText), new FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER));
        // A color of -1 is the ARGB int for opaque white.
        inboxBadge = createText(10, -1, "", true);
        inboxBadge.setGravity(Gravity.CENTER);
        inboxBadge.setBackground(Theme.createOval(colorDanger));
        bell.addView(inboxBadge, new FrameLayout.LayoutParams(dp(16f), dp(16f), Gravity.TOP | Gravity.END));
        makeClickable(bell, "Notifications", new ClickHandler2(this, 16));
        header.addView(bell, new LinearLayout.LayoutParams(dp(48f), dp(48f)));
        header.addView(createMenuButton(menuAction), new LinearLayout.LayoutParams(dp(48f), dp(48f)));
        contentLayout.addView(header);
        // The title size steps down with the fit level: 19 sp in extra compact mode, 22 otherwise.
        statusTitle = createText(extraCompact ? 19 : 22, colorText, "", true);
        statusTitle.setGravity(Gravity.CENTER);
        contentLayout.addView(statusTitle, new LinearLayout.LayoutParams(-1, -2));
        statusDetail = createText(14, colorTextSecondary, "", false);
        statusDetail.setGravity(Gravity.CENTER);
        contentLayout.addView(statusDetail, new LinearLayout.LayoutParams(-1, -2));
        addSpace(contentLayout, compact ? 8 : 16);
        loadingIndicator = new LoadingIndicatorView(this, theme);
        // toggleButton and loadingIndicator are the same view, so the power button is drawn by the
        // indicator.
        toggleButton = loadingIndicator;
        loadingIndicator.setClickable(true);
        loadingIndicator.setOnClickListener(new ClickHandler2(this, 4));
        final LinearLayout.LayoutParams ring = new LinearLayout.LayoutParams(-2, -2);
        ring.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayout.addView(loadingIndicator, ring);
        addSpace(contentLayout, compact ? 8 : 16);
        speedText = createText(13, colorTextSecondary, "", false);
        speedText.setGravity(Gravity.CENTER);
        contentLayout.addView(speedText, new LinearLayout.LayoutParams(-1, -2));
        speedGraph = new SpeedGraphView(this, RollingStats.INSTANCE, theme, colorAccent, colorWarning);
        // Graph height by fit level: 150 dp normally, 120 dp compact, 90 dp extra compact.
        contentLayout.addView(speedGraph, new LinearLayout.LayoutParams(-1, dp(extraCompact ? 90f : compact ? 120f : 150f)));
        // The two small charts exist only at level 0.
        if (!compact) {
            // One small chart per direction: received, then sent.
            final LinearLayout row = horizontalLayout();
            row.addView(new LatencyGraphView(this, RollingStats.INSTANCE, false, colorAccent, theme), new LinearLayout.LayoutParams(0, dp(44f), 1f));
            addSpace(row, 12);
            row.addView(new LatencyGraphView(this, RollingStats.INSTANCE, true, colorWarning, theme), new LinearLayout.LayoutParams(0, dp(44f), 1f));
            contentLayout.addView(row);
        }
        addSpace(contentLayout, 12);
        final LinearLayout actions = horizontalLayout();
        addButton(actions, "activity", TunnelHelper.useEnglish ? "Test" : "Tester", new ClickHandler2(this, 1));
        addButton(actions, "plan", TunnelHelper.useEnglish ? "My plan" : "Mon forfait", new ClickHandler2(this, 18));
        addButton(actions, "share", TunnelHelper.useEnglish ? "Sharing" : "Partage", new ClickHandler2(this, 0));
        contentLayout.addView(actions);
        // The compact level is fitted again after each layout of the home page.
        contentLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> handler.post(new ActivityTask(this, 5)));
    }

    private void buildSettingsPage() {
        contentLayout.addView(createText(24, colorText, TunnelHelper.useEnglish ? "Settings" : "Réglages", true));
        final boolean en = TunnelHelper.useEnglish;
        // Each row's number is the ClickHandler2 action it runs; showMenu's actions table uses the
        // same numbers.
        addRow("key", en ? "Activate a plan" : "Activer un forfait", 6);
        addRow("plan", en ? "My plan" : "Mon forfait", 18);
        addRow("copy", en ? "Copy my activation code" : "Copier mon code d’activation", 17);
        addRow("bell", "Notifications", 16);
        addRow("language", en ? "Language" : "Langue", 9);
        addRow("sun", en ? "Appearance" : "Apparence", 10);
        addRow("activity", en ? "Speed unit" : "Unité des débits", 11);
        addRow("settings", en ? "Android notification settings" : "Notifications Android", 7);
        addRow("shield", en ? "Your information" : "Vos informations", 12);
        addRow("reset", en ? "Clear tracking" : "Effacer le suivi", 13);
        final Switch haptics = new Switch(this);
        haptics.setText(en ? "Vibration on touch" : "Vibration au toucher");
        haptics.setTextColor(colorText);
        // Defaults to on, the same default hapticFeedback reads.
        haptics.setChecked(prefs.getBoolean("haptics", true));
        haptics.setOnCheckedChangeListener(new ToggleListener(1, this));
        haptics.setPadding(0, dp(12f), 0, dp(12f));
        contentLayout.addView(haptics);
    }

    private void buildHelpPage() {
        final boolean en = TunnelHelper.useEnglish;
        contentLayout.addView(createText(24, colorText, en ? "Help and support" : "Aide et assistance", true));
        addSpace(contentLayout, 8);
        contentLayout.addView(createText(14, colorTextSecondary, en
                ? "Activate your Plan with the code you received, then tap the round button to connect. Sharing lets your other devices use your connection. The support summary helps us to answer you: it holds no personal data."
                : "Activez votre Forfait avec le code reçu, puis touchez le bouton rond pour vous connecter. Le partage permet à vos autres appareils d’utiliser votre connexion. Le résumé d’assistance nous aide à vous répondre : il ne contient aucune donnée personnelle.", false));
        addSpace(contentLayout, 8);
        addRow("info", en ? "Support summary" : "Résumé d’assistance", 2);
        addRow("sparkle", en ? "About" : "À propos", 3);
    }

    private void buildSharingPage() {
        final boolean en = TunnelHelper.useEnglish;
        final TunnelStatus status = TunnelService.status();
        contentLayout.addView(createText(24, colorText, en ? "Sharing" : "Partage", true));
        final SharingSection section = new SharingSection(this);
        // The new section becomes both the focused section and the one pending a refresh; showPage
        // clears focusedSection when another page shows.
        focusedSection = section;
        pendingRefresh = section;
        final Switch toggle = new Switch(this);
        toggle.setText(en ? "Share my connection" : "Partager ma connexion");
        toggle.setTextColor(colorText);
        // updatingSwitch is raised around the programmatic setChecked, so a check change during
        // this call can be told apart from a tap.
        section.updatingSwitch = true;
        // Shows on only when this activity started a share and the service reports a session.
        toggle.setChecked(shareEnabled && status.hasSession);
        section.updatingSwitch = false;
        // The switch can be used only while the tunnel is connected.
        toggle.setEnabled(status.connected);
        toggle.setOnCheckedChangeListener(new ToggleListener(2, section));
        section.content.addView(toggle);
        final TextView mode = createText(14, colorText, (en ? "Sharing type: " : "Type de partage : ") + modeLabel(shareConfig()), false);
        makeClickable(mode, mode.getText().toString(), new ActionClickListener2(section, 0));
        mode.setPadding(0, dp(12f), 0, dp(12f));
        section.content.addView(mode);
        // Three states, checked in order: not connected, then an active session with its mode and
        // device count, then sharing off.
        final String state = !status.connected
                ? (en ? "Connect first to share your connection." : "Connectez-vous d’abord pour partager votre connexion.")
                : status.hasSession
                ? modeLabel(status.protocol) + " · " + ErrorMessages.formatDeviceCount(status.clientCount)
                : (en ? "Sharing is off." : "Le partage est désactivé.");
        section.content.addView(createText(13, colorTextSecondary, state, false));
        // The hotspot shortcut is added only when the saved mode is phone.
        if ("phone".equals(shareConfig())) {
            section.actionKey = "hotspot";
            final TextView open = createText(14, colorAccent, en ? "Open Android's hotspot" : "Ouvrir le point d’accès Android", true);
            makeClickable(open, open.getText().toString(), new ActionClickListener2(section, 1));
            open.setPadding(0, dp(12f), 0, dp(12f));
            section.content.addView(open);
        }
        contentLayout.addView(section.content);
        addSpace(contentLayout, 16);
        contentLayout.addView(createText(17, colorText, en ? "Devices" : "Appareils", true));
        for (PeerConfig peer : WireGuardPeers.loadGuests(this)) {
            final TextView row = createText(15, colorText, peer.name, false);
            row.setPadding(0, dp(12f), 0, dp(12f));
            // The lambda keeps only the peer's id, and openDevice looks the guest up again on the
            // tap.
            makeClickable(row, peer.name, v -> openDevice(peer.n));
            contentLayout.addView(row);
            addDivider(contentLayout);
        }
        final TextView add = createText(14, colorAccent, en ? "Add a device" : "Ajouter un appareil", true);
        add.setPadding(0, dp(12f), 0, dp(12f));
        makeClickable(add, add.getText().toString(), v -> askGuestName());
        contentLayout.addView(add);
    }

    private void askGuestName() {
        final EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint(TunnelHelper.useEnglish ? "Device name" : "Nom de l’appareil");
        final DialogBuilder dialog = newDialog();
        dialog.iconName = "share";
        dialog.iconColor = colorAccent;
        dialog.title = TunnelHelper.useEnglish ? "Add a device" : "Ajouter un appareil";
        dialog.content = name;
        dialog.positiveText = TunnelHelper.useEnglish ? "Create" : "Créer";
        dialog.positiveListener = new DialogClickListener4(this, name, 2);
        dialog.negativeText = TunnelHelper.useEnglish ? "Cancel" : "Annuler";
        dialog.show();
    }

    private View buildPlayPage() {
        // The Geny Play trial check: an ended trial without an active plan shows no catalogue.
        if (TrialManager.checkStatus(this) == 4) {
            final LinearLayout box = verticalLayout();
            box.setPadding(dp(24f), dp(48f), dp(24f), dp(24f));
            box.addView(createText(22, colorText, "Geny Play", true));
            box.addView(createText(14, colorTextSecondary, TunnelHelper.useEnglish
                    ? "Your Geny Play trial has ended. Activate a plan to keep watching."
                    : "Votre essai Geny Play est terminé. Activez un forfait pour continuer à regarder.", false));
            final TextView activate = createText(15, colorAccent, TunnelHelper.useEnglish ? "Activate a plan" : "Activer un forfait", true);
            activate.setPadding(0, dp(16f), 0, dp(16f));
            makeClickable(activate, activate.getText().toString(), new ClickHandler2(this, 6));
            box.addView(activate);
            return box;
        }
        // Built once and kept across page switches; reloadUi sets it to null so it is built again.
        if (catalogue == null) catalogue = new CatalogueView(this);
        // A pending link opens its detail once, from a spec that holds only the url. It is cleared
        // first, so it does not open again.
        if (pendingLink != null) {
            final HighlightSpec spec = new HighlightSpec();
            spec.url = pendingLink;
            pendingLink = null;
            catalogue.openDetail(spec);
        }
        // The kept rootFrame may still have a parent from an earlier page, and adding a view that
        // has a parent throws IllegalStateException, so it is detached first.
        if (catalogue.rootFrame.getParent() != null) ((ViewGroup) catalogue.rootFrame.getParent()).removeView(catalogue.rootFrame);
        return catalogue.rootFrame;
    }

    private void showMenu() {
        // actions[i] is the ClickHandler2 action for item i, so the two arrays must keep the same
        // length and order; for example, item 0, Notifications, runs action 16.
        final int[] actions = {16, 18, 6, 9, 10, 11, 2, 3};
        final boolean en = TunnelHelper.useEnglish;
        final DialogBuilder dialog = newDialog();
        dialog.iconName = "settings";
        dialog.iconColor = colorAccent;
        dialog.title = "Menu";
        dialog.items = new CharSequence[]{"Notifications", en ? "My plan" : "Mon forfait",
                en ? "Activate a plan" : "Activer un forfait", en ? "Language" : "Langue",
                en ? "Appearance" : "Apparence", en ? "Speed unit" : "Unité des débits",
                en ? "Support summary" : "Résumé d’assistance", en ? "About" : "À propos"};
        dialog.itemListener = (d, which) -> new ClickHandler2(this, actions[which]).onClick(pageFrame);
        dialog.negativeText = en ? "Close" : "Fermer";
        dialog.show();
    }

    /** Updates the home page's status, power button and charts; other pages keep their views. */
    public void refreshUi() {
        // Returns unless the home views exist.
        if (statusTitle == null || loadingIndicator == null) return;
        final TunnelStatus status = TunnelService.status();
        statusTitle.setText(ErrorMessages.getConnectionLabel(status.stopping, status.connected, status.active, status.error));
        statusDetail.setText(ErrorMessages.getConnectionMessage(status.connected, status.active, status.stopping, status.error, TunnelHelper.errorReason));
        // 1 spins while connecting or waiting for consent, 2 marks an error.
        final int state = status.error ? 2 : (status.active && !status.connected) || awaitingVpnPermission ? 1 : 0;
        // The animation clock restarts only when the state changes, so the once-a-second tick does
        // not reset a running animation.
        if (loadingIndicator.state != state) {
            loadingIndicator.state = state;
            loadingIndicator.animStartTime = SystemClock.uptimeMillis();
        }
        loadingIndicator.setContentDescription(status.active
                ? (TunnelHelper.useEnglish ? "Disconnect" : "Se déconnecter")
                : (TunnelHelper.useEnglish ? "Connect" : "Se connecter"));
        loadingIndicator.invalidate();
        final boolean bits = usesMegabits();
        final RollingStats stats = RollingStats.INSTANCE;
        final String unit = bits ? " Mb/s" : " MB/s";
        // The latest sample sits at count - 1; with no samples the line is left blank.
        speedText.setText(stats.count == 0 ? "" : "↓ " + ErrorMessages.formatMegabits(stats.samplesX[stats.count - 1], bits) + unit
                + "   ↑ " + ErrorMessages.formatMegabits(stats.samplesY[stats.count - 1], bits) + unit);
        speedGraph.useBits = bits;
        // Every home child is invalidated, so the charts redraw from the shared stats.
        for (int i = 0; i < contentLayout.getChildCount(); i++) contentLayout.getChildAt(i).invalidate();
        updateInboxBadge();
        // Runs on every tick, and refreshPlan's 15-minute limit keeps it from starting a sync each
        // second.
        refreshPlan(false);
    }

    /**
     * DeferredTask 3 moves a stalled extractor attempt on. Nothing in this commit starts an
     * extractor chain, so there is no next one to try.
     */
    public int currentExtractorIndex;

    public void tryNextExtractor() {
    }

    public String layoutKey() {
        final Configuration config = getResources().getConfiguration();
        // A 411 by 891 dp window gives fit_411x891; rotating swaps the numbers, so each
        // orientation keeps its own fit level.
        return "fit_" + config.screenWidthDp + "x" + config.screenHeightDp;
    }

    // ---- Views and messages ----

    public int dp(float value) {
        // Rounds to the nearest pixel: at density 2.75, 22 dp is 60.5 and becomes 61.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public DialogBuilder newDialog() {
        return new DialogBuilder(this);
    }

    public TextView createText(int size, int color, String text, boolean bold) {
        final TextView view = new TextView(this);
        view.setText(text);
        // The int size is taken in scaled pixels.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(bold ? Theme.BOLD_TYPEFACE : Theme.REGULAR_TYPEFACE);
        return view;
    }

    /** Selectable text on a tinted block, for reports and configurations. */
    public TextView createTextBlock(String text, int size) {
        final TextView view = createText(size, colorText, text, false);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextIsSelectable(true);
        view.setPadding(dp(12f), dp(12f), dp(12f), dp(12f));
        view.setBackground(theme.createRoundedDrawable(12f, theme.pressedColor, 0));
        return view;
    }

    public TextView createLinkButton(String url, int size) {
        final TextView view = createText(size, colorAccent, url, true);
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        makeClickable(view, url, v -> openUrl(url));
        return view;
    }

    public CharSequence choiceText(String title, String detail) {
        final SpannableStringBuilder text = new SpannableStringBuilder(title).append('\n');
        // The spans cover only the detail. With the title "Fast", start is 5 (four letters plus
        // the newline), so both spans run from 5 to the end.
        final int start = text.length();
        text.append(detail);
        text.setSpan(new RelativeSizeSpan(0.85f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(colorTextSecondary), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public LinearLayout verticalLayout() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public LinearLayout horizontalLayout() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public void addDivider(ViewGroup parent) {
        final View line = new View(this);
        line.setBackgroundColor(theme.dividerColor);
        // At least one pixel, since 0.5 dp rounds to 0 below density 1.
        parent.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
    }

    public void addSpace(ViewGroup parent, int size) {
        // The same size on both axes, so one call spaces both rows and columns.
        parent.addView(new Space(this), new LinearLayout.LayoutParams(dp(size), dp(size)));
    }

    public void makeClickable(View view, String description, View.OnClickListener listener) {
        // Replaces any background the view had; addButton sets its own background after this call,
        // which replaces the ripple in turn.
        view.setBackground(theme.createRipple(null, 14f));
        view.setContentDescription(description);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    public View createMenuButton(View.OnClickListener action) {
        final FrameLayout button = new FrameLayout(this);
        button.addView(new IconView(this, "settings", colorText), new FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER));
        makeClickable(button, "Menu", action);
        return button;
    }

    private void addRow(String icon, String label, int action) {
        final LinearLayout row = horizontalLayout();
        row.setPadding(0, dp(12f), 0, dp(12f));
        row.addView(new IconView(this, icon, colorAccent), new LinearLayout.LayoutParams(dp(22f), dp(22f)));
        addSpace(row, 14);
        row.addView(createText(15, colorText, label, false), new LinearLayout.LayoutParams(0, -2, 1f));
        makeClickable(row, label, new ClickHandler2(this, action));
        contentLayout.addView(row);
    }

    private void addButton(LinearLayout parent, String icon, String label, View.OnClickListener listener) {
        final LinearLayout button = verticalLayout();
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dp(10f), 0, dp(10f));
        button.addView(new IconView(this, icon, colorAccent), new LinearLayout.LayoutParams(dp(22f), dp(22f)));
        button.addView(createText(12, colorText, label, false), new LinearLayout.LayoutParams(-2, -2));
        makeClickable(button, label, listener);
        button.setBackground(theme.createRipple(theme.createRoundedDrawable(16f, theme.accentColor, 0), 16f));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
        params.setMarginEnd(dp(8f));
        parent.addView(button, params);
    }

    public void hapticFeedback(View view) {
        // A null view is skipped, and the setting defaults to on.
        if (view != null && prefs.getBoolean("haptics", true)) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showInfo(String title, String message) {
        final DialogBuilder dialog = newDialog();
        dialog.iconName = "info";
        dialog.iconColor = colorAccent;
        dialog.title = title;
        dialog.message = message;
        dialog.positiveText = "OK";
        dialog.show();
    }

    public void showTextDialog(String title, String text, boolean copyable) {
        final DialogBuilder dialog = newDialog();
        dialog.iconName = "info";
        dialog.iconColor = colorAccent;
        dialog.title = title;
        dialog.content = createTextBlock(text, 12);
        if (copyable) {
            dialog.positiveText = TunnelHelper.useEnglish ? "Copy" : "Copier";
            // The dialog's title is also the clip label.
            dialog.positiveListener = (d, which) -> copyToClipboard(title, text, true);
        }
        dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
        dialog.show();
    }
}
