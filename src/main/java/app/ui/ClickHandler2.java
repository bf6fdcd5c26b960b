/*
 * Routes taps from many buttons on the main screen through one listener class. The action number
 * given at construction picks a branch in onClick. Branches switch pages, start, stop or test the
 * tunnel service, or build dialogs through DialogBuilder. They read shared state from
 * TunnelService.status(), TunnelHelper statics and the activity, and some write back to it, such
 * as cooldownUntil, awaitingVpnPermission and MainActivity.tunnelIntent. Each visible string is
 * picked at call time between English and French from TunnelHelper.useEnglish. Several dialog
 * buttons pass follow-up work to other listener classes, each with its own action number.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClickHandler2 implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Selects the onClick branch. Any value without its own case falls to the default branch,
     * which opens page 4, as cases 5, 8 and 15 also do.
     */
    public final int action;

    public ClickHandler2(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                activity.hapticFeedback(view);
                // Page 3 is shown first and the refresh is then posted to the handler, so the task
                // runs on a later turn, after the page switch. Nothing is posted when
                // pendingRefresh is null.
                activity.showPage(3);
                if (activity.pendingRefresh != null) {
                    activity.handler.post(new BackgroundTask(activity, activity.pendingRefresh, 6));
                }
                break;
            }
            case 1: {
                final TunnelStatus status = TunnelService.status();
                // A test is sent only while the tunnel is connected but not yet ready. In any
                // other state this tap does nothing.
                if (status.connected && !status.ready) {
                    TunnelHelper.statusCode = 0;
                    // elapsedRealtime is monotonic, so changes to the wall clock do not shorten
                    // this wait. The same cooldownUntil gates the toggle in case 4: a tap at 50000
                    // ms blocks toggling until 51200 ms.
                    activity.cooldownUntil = SystemClock.elapsedRealtime() + 1200L;
                    activity.startService(new Intent(
                            activity, TunnelService.class).setAction("net.calnorix.geny.TEST"));
                    activity.refreshUi();
                }
                break;
            }
            // Builds a plain-text support summary and shows it in a dialog. The exact string that
            // is shown is also handed to the Copy button's listener, so the copied text matches
            // the preview.
            case 2: {
                final TunnelStatus status = TunnelService.status();
                final String version = activity.getVersionName();
                final boolean wifi = activity.isOnWifi();
                final boolean connected = status.connected;
                final boolean active = status.active;
                final boolean stopping = status.stopping;
                final boolean problem = status.error;
                final boolean ready = TunnelHelper.connected;
                final String message = TunnelHelper.statusMessage;

                final boolean selected = status.hasSession;
                // Protocol and refused count are taken only when a session exists. Otherwise they
                // are an empty string and 0, and the Sharing line then prints off.
                final String usedProtocol = selected ? status.protocol : "";
                final int clients = status.clientCount;
                final long normalBlocks = selected ? HotspotSession.getTotalRefused() : 0L;
                // True only when the tunnel is connected, the tethered-interface list is
                // non-empty, and the session is either absent or not the phone protocol. For
                // example, a connection with protocol geny plus one tethered interface yields
                // true.
                final boolean detectedOutsideHotspot = status.connected
                        && (!status.hasSession
                        || !"phone".equals(status.protocol))
                        && !HotspotSession.getTetheredInterfaces(activity).isEmpty();

                // matches requires the whole string to fit the pattern. So 1.4.2 is printed, while
                // 1.4.2-beta or null falls back to unknown or inconnue.
                final String safeVersion =
                        version != null && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                                ? version
                                : (TunnelHelper.useEnglish ? "unknown" : "inconnue");
                // The message is included only when it fits this shape. For example, "12 s · wifi
                // 3" passes. "12 s" alone also passes, since the group may repeat zero times. At
                // most six groups are accepted.
                final boolean safeStatusText =
                        message != null && message.matches("[0-9]+ s( · [a-z]+ [0-9]+){0,6}");

                // Only the three listed protocols get a label. Any other value leaves this empty,
                // so the summary reports sharing as off even while a session exists.
                String safeSession = "";
                if ("phone".equals(usedProtocol)) {
                    safeSession = TunnelHelper.useEnglish ? "My hotspot" : "Mon point d’accès";
                } else if ("geny".equals(usedProtocol)) {
                    safeSession = TunnelHelper.useEnglish ? "Geny network" : "Réseau Geny";
                } else if ("lohs".equals(usedProtocol)) {
                    safeSession = TunnelHelper.useEnglish
                            ? "Backup hotspot" : "Point d’accès de secours";
                }

                // The status line shows the other-VPN wording only when an error is flagged,
                // TunnelHelper reports connected and the service is not active. Every other
                // combination goes through ErrorMessages.getConnectionLabel. Math.max keeps a
                // negative refused count from printing, so -3 prints as 0.
                final StringBuilder report = new StringBuilder()
                        .append("Geny • ").append(safeVersion)
                        .append(TunnelHelper.useEnglish ? "\nStatus: " : "\nÉtat : ")
                        .append(problem && ready && !active
                                ? (TunnelHelper.useEnglish
                                ? "Another VPN app is active" : "Une autre application VPN est active")
                                : ErrorMessages.getConnectionLabel(stopping, connected, active, problem))
                        .append(TunnelHelper.useEnglish ? "\nNetwork in use: " : "\nRéseau utilisé : ")
                        .append(wifi ? "Wi-Fi"
                                : (TunnelHelper.useEnglish ? "Mobile data" : "Données mobiles"))
                        .append(TunnelHelper.useEnglish ? "\nSharing: " : "\nPartage : ")
                        .append(safeSession.isEmpty()
                                ? (TunnelHelper.useEnglish ? "off" : "désactivé")
                                : safeSession + " · " + ErrorMessages.formatDeviceCount(clients)
                                + " · " + Math.max(0L, normalBlocks) + (TunnelHelper.useEnglish
                                ? " refused" : " refus"));
                // This note is appended to the Sharing line with no newline, so it follows the
                // device and refusal counts.
                if (detectedOutsideHotspot) {
                    report.append(TunnelHelper.useEnglish
                            ? " · Android hotspot on, outside Geny"
                            : " · point d’accès Android actif, hors Geny");
                }
                if (safeStatusText) {
                    report.append(TunnelHelper.useEnglish ? "\nLast start: " : "\nDernier démarrage : ")
                            .append(message);
                }
                report
                        .append(TunnelHelper.useEnglish
                                ? "\nThis summary contains no network address, no personal identifier and no technical log."
                                : "\nCe résumé ne contient ni adresse réseau, ni identifiant personnel, ni journal technique.");

                // The text is captured once so that the dialog body and the Copy listener share
                // the same value.
                final String copiedReport = report.toString();
                final DialogBuilder dialog = activity.newDialog();
                dialog.iconName = "info";
                dialog.iconColor = activity.colorAccent;
                dialog.title = TunnelHelper.useEnglish
                        ? "Support summary" : "Résumé d’assistance";
                dialog.content = activity.createTextBlock(copiedReport, 12);
                dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
                dialog.negativeListener = null;
                dialog.positiveText = TunnelHelper.useEnglish ? "Copy" : "Copier";
                dialog.positiveListener = new SummaryDialogListener(activity, copiedReport, 1);
                dialog.show();
                break;
            }
            case 3: {
                // Here the version name is printed as returned, without the three-number check
                // used in the summary.
                activity.showInfo("Geny", TunnelHelper.useEnglish
                        ? "Your connection, made simple.\n\nVersion " + activity.getVersionName()
                        + "\n\nActivate your Plan, follow your activity and find help, all in one app."
                        : "Votre connexion, en toute simplicité.\n\nVersion "
                        + activity.getVersionName() + "\n\nActivez votre Forfait, suivez votre activité et retrouvez de l’aide dans une seule application.");
                break;
            }
            case 4: {
                // Feedback targets toggleButton rather than the tapped view. pendingToggle is
                // cleared before any guard, so even a tap that is then ignored drops a pending
                // toggle.
                activity.hapticFeedback(activity.toggleButton);
                activity.pendingToggle = null;
                final TunnelStatus status = TunnelService.status();
                // The tap is ignored while a VPN permission request is open, a switch is in
                // progress, the service is stopping, or the cooldown from a previous stop or test
                // has not yet expired.
                if (activity.awaitingVpnPermission || MainActivity.switching || status.stopping
                        || SystemClock.elapsedRealtime() < activity.cooldownUntil) {
                    break;
                }
                // This is reached only after the guards pass, so only an accepted manual toggle
                // clears the pending auto-start flag.
                MainActivity.autoStartPending = false;
                // When the tunnel is active, the tap stops it. The intent is disabled and its
                // timestamp reset to 0, a STOP action is sent, and the same 1200 ms cooldown
                // starts.
                if (status.active) {
                    MainActivity.tunnelIntent.enabled = false;
                    MainActivity.tunnelIntent.lastUpdatedMs = 0L;
                    activity.cooldownUntil = SystemClock.elapsedRealtime() + 1200L;
                    activity.startService(new Intent(
                            activity, TunnelService.class).setAction("net.calnorix.geny.STOP"));
                    activity.refreshUi();
                    break;
                }
                // Activation is checked before the subscription status. An unactivated device
                // therefore reaches the activation page and never the blocked-access dialog.
                if (!DeviceAuth.isActivated(activity)) {
                    activity.showActivation();
                    break;
                }

                final JSONObject account = DeviceAuth.getSubscription();
                // The effective status is computed from the stored subscription and the current
                // time in whole seconds, i.e. milliseconds divided by 1000.
                final String accountStatus =
                        UpdateHelper.getEffectiveStatus(account, System.currentTimeMillis() / 1000L);
                if (UpdateHelper.isAccessBlocked(accountStatus)) {
                    // revoked picks the shield icon and gives the positive button the help label.
                    // Any other blocked status shows the plan icon and a new-plan label instead.
                    final boolean revoked = "revoked".equals(accountStatus);
                    final DialogBuilder dialog = activity.newDialog();
                    dialog.iconName = revoked ? "shield" : "plan";
                    dialog.iconColor = activity.colorWarning;
                    dialog.title = UpdateHelper.getStatusTitle(accountStatus);
                    dialog.message = UpdateHelper.getStatusMessage(accountStatus)
                            .concat(TunnelHelper.useEnglish
                                    ? "\n\nIf your access has already been restored, refresh it while an Internet connection is available."
                                    : "\n\nSi votre accès a déjà été rétabli, actualisez-le avec une connexion Internet disponible.");
                    dialog.positiveText = revoked
                            ? (TunnelHelper.useEnglish
                            ? "Help and support" : "Aide et assistance")
                            : (TunnelHelper.useEnglish
                            ? "Activate a new plan" : "Activer un nouveau forfait");
                    dialog.positiveListener = new DialogClickListener(activity, revoked);
                    dialog.neutralText = TunnelHelper.useEnglish
                            ? "Refresh and retry" : "Actualiser et réessayer";
                    dialog.neutralListener = new DialogClickListener2(activity, 13);
                    dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
                    dialog.negativeListener = null;
                    dialog.show();
                } else {
                    // enabled is set before the update and permission checks. It therefore stays
                    // true even when this tap ends at the update prompt or at the consent screen.
                    MainActivity.tunnelIntent.enabled = true;
                    // A pending update file takes precedence. The tunnel is not started, and the
                    // update prompt is shown instead.
                    if (UpdateHelper.findLatestUpdateFile(activity) != null) {
                        activity.promptUpdate();
                        break;
                    }
                    // VpnService.prepare returns null once this app already holds VPN consent, and
                    // the tunnel then starts at once. Otherwise the system consent screen opens
                    // with request code 11, and awaitingVpnPermission makes the guard above ignore
                    // further toggles until it is cleared.
                    final Intent permission = VpnService.prepare(activity);
                    if (permission != null) {
                        activity.awaitingVpnPermission = true;
                        activity.startActivityForResult(permission, 11);
                        activity.refreshUi();
                    } else {
                        activity.startTunnel();
                    }
                }
                break;
            }
            case 5:
                activity.showPage(4);
                break;
            case 6:
                activity.showActivation();
                break;
            case 7: {
                try {
                    // Any exception from launching the app notification settings screen, such as
                    // no activity handling the intent, falls back to a short message.
                    activity.startActivity(
                            new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(
                                            Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                } catch (Exception exception) {
                    activity.showMessage(TunnelHelper.useEnglish
                            ? "This setting is available in Android settings."
                            : "Ce réglage est accessible dans les paramètres Android.");
                }
                break;
            }
            case 8:
                activity.showPage(4);
                break;
            case 9: {
                // values and the dialog items share the same order, so the saved code maps to its
                // row: fr is 1, en is 2, and system or any unknown value is 0.
                final String[] values = {"system", "fr", "en"};
                final String saved = activity.getSharedPreferences("geny_language", 0).getString("language", "system");
                final int selection = "fr".equals(saved) ? 1 : "en".equals(saved) ? 2 : 0;
                final DialogBuilder dialog = activity.newDialog();
                dialog.iconName = "language";
                dialog.iconColor = activity.colorAccent;
                dialog.title = TunnelHelper.useEnglish ? "Language" : "Langue";
                dialog.items = new String[] {
                        TunnelHelper.useEnglish ? "Follow system" : "Selon le système",
                        "Français",
                        "English"};
                dialog.checkedItem = selection;
                dialog.itemListener = new SettingChoiceListener(activity, values, 0);
                dialog.singleChoice = false;
                dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
                dialog.negativeListener = null;
                dialog.show();
                break;
            }
            case 10: {
                final String[] values = {"system", "light", "dark"};
                // Appearance defaults to dark when nothing is saved, so a fresh install shows row
                // 2 checked. An unrecognised stored value checks row 0.
                final String saved = activity.prefs.getString("appearance", "dark");
                final int selection = "light".equals(saved) ? 1 : "dark".equals(saved) ? 2 : 0;
                final DialogBuilder dialog = activity.newDialog();
                dialog.iconName = "sun";
                dialog.iconColor = activity.colorAccent;
                dialog.title = TunnelHelper.useEnglish ? "Appearance" : "Apparence";
                dialog.items = new String[] {
                        TunnelHelper.useEnglish ? "Follow system" : "Selon le système",
                        TunnelHelper.useEnglish ? "Light" : "Claire",
                        TunnelHelper.useEnglish ? "Dark" : "Sombre"};
                dialog.checkedItem = selection;
                dialog.itemListener = new SettingChoiceListener(activity, values, 1);
                dialog.singleChoice = false;
                dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
                dialog.negativeListener = null;
                dialog.show();
                break;
            }
            case 11: {
                final boolean megabits = activity.usesMegabits();
                final DialogBuilder dialog = activity.newDialog();
                dialog.iconName = "activity";
                dialog.iconColor = activity.colorAccent;
                dialog.title = TunnelHelper.useEnglish ? "Speed unit" : "Unité des débits";
                dialog.items = new String[] {
                        TunnelHelper.useEnglish
                                ? "MB/s · Megabytes per second"
                                : "MB/s · Mégaoctets par seconde",
                        TunnelHelper.useEnglish
                                ? "Mb/s · Megabits per second"
                                : "Mb/s · Mégabits par seconde"};
                // Row 1 is the megabits entry, matching the order of items above.
                dialog.checkedItem = megabits ? 1 : 0;
                dialog.itemListener = new DialogClickListener2(activity, 12);
                dialog.singleChoice = false;
                dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
                dialog.negativeListener = null;
                dialog.show();
                break;
            }
            case 12: {
                activity.showInfo(TunnelHelper.useEnglish ? "Your information" : "Vos informations", TunnelHelper.useEnglish
                        ? "Geny shows the state of your connection and traffic counters. The charts on this screen are kept in memory on your device.\n\nNo history of visited sites is shown or added to the support summary. You can preview this summary before copying it."
                        : "Geny affiche l’état de votre connexion et des compteurs de trafic. Les courbes de cet écran sont conservées en mémoire sur votre appareil.\n\nAucun historique des sites consultés n’est affiché ni ajouté au résumé d’assistance. Vous pouvez prévisualiser ce résumé avant de le copier.");
                break;
            }
            case 13: {
                // This only asks for confirmation. The Clear button passes the work to
                // DialogClickListener2 with action 14.
                final DialogBuilder dialog = activity.newDialog();
                dialog.iconName = "reset";
                dialog.iconColor = activity.colorDanger;
                dialog.accentStart = -770210;
                dialog.accentEnd = -298619;
                dialog.title = TunnelHelper.useEnglish ? "Clear tracking?" : "Effacer le suivi ?";
                dialog.message = TunnelHelper.useEnglish
                        ? "The chart and observed duration will be reset. The counters of the current connection remain available."
                        : "La courbe et la durée observée seront réinitialisées. Les compteurs de la connexion en cours restent disponibles.";
                dialog.negativeText = TunnelHelper.useEnglish ? "Cancel" : "Annuler";
                dialog.negativeListener = null;
                dialog.positiveText = TunnelHelper.useEnglish ? "Clear" : "Effacer";
                dialog.positiveListener = new DialogClickListener2(activity, 14);
                dialog.show();
                break;
            }
            case 14: {
                activity.hapticFeedback(view);
                activity.showActivation();
                break;
            }
            case 15:
                activity.showPage(4);
                break;
            case 16: {
                activity.hapticFeedback(view);
                // The stored list is read under the TunnelHelper class lock, which is also held
                // while marking items read below. Entries that are not JSON objects are skipped.
                final List<Announcement> inbox = new ArrayList<>();
                synchronized (TunnelHelper.class) {
                    final JSONArray stored = TunnelHelper.loadInbox(activity.getApplicationContext().getSharedPreferences("geny_inbox", 0));
                    for (int i = 0; i < stored.length(); i++) {
                        final JSONObject item = stored.optJSONObject(i);
                        if (item != null) {
                            inbox.add(new Announcement(item));
                        }
                    }
                }

                final LinearLayout content = activity.verticalLayout();
                // An empty inbox shows one placeholder line, and the dialog then gets no Clear all
                // button.
                if (inbox.isEmpty()) {
                    content.addView(activity.createText(14, activity.colorTextSecondary, TunnelHelper.useEnglish ? "No notifications yet." : "Aucune notification pour le moment.", false));
                }
                for (int i = 0; i < inbox.size(); i++) {
                    final Announcement item = inbox.get(i);
                    // A gap and a divider go only between rows, never before the first one.
                    if (i > 0) {
                        activity.addSpace(content, 10);
                        activity.addDivider(content);
                    }
                    final LinearLayout row = activity.verticalLayout();
                    row.setPadding(0, activity.dp(10), 0, activity.dp(4));
                    final ViewGroup titleLine = activity.horizontalLayout();
                    // The dot reflects the read flag loaded before the marking step below. Items
                    // that were unread when the inbox opened still show a dot in this dialog.
                    if (!item.read) {
                        final View unread = new View(activity);
                        unread.setBackground(Theme.createOval(-7643914));
                        final LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(activity.dp(8), activity.dp(8));
                        dotLayout.rightMargin = activity.dp(8);
                        titleLine.addView(unread, dotLayout);
                    }
                    // A width of 0 with weight 1 lets the title fill the space left after the
                    // optional dot. -2 is WRAP_CONTENT for the height.
                    titleLine.addView(activity.createText(15, activity.colorText, item.title, true), new LinearLayout.LayoutParams(0, -2, 1));
                    row.addView(titleLine);
                    if (!item.body.isEmpty()) {
                        final TextView body = activity.createText(13, activity.colorTextSecondary, item.body, false);
                        body.setPadding(0, activity.dp(4), 0, 0);
                        row.addView(body);
                    }
                    // The relative time has minute resolution, so an item stored five minutes ago
                    // reads as 5 minutes ago.
                    final TextView time = activity.createText(11, activity.colorTextSecondary,
                            DateUtils.getRelativeTimeSpanString(item.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(), false);
                    time.setPadding(0, activity.dp(4), 0, 0);
                    row.addView(time);
                    if (item.url.startsWith("https://")) {
                        activity.makeClickable(row, item.title, new DispatchClickListener(activity, item, 2));
                    }
                    content.addView(row);
                }
                final ScrollView scroller = new ScrollView(activity);
                scroller.addView(content);
                // Opening the Inbox marks the current announcements as read.
                synchronized (TunnelHelper.class) {
                    // The list is loaded again rather than reusing the copy above. Every object
                    // gets read set to true, and the list is written back under items with apply,
                    // which commits asynchronously. Any failure is swallowed, so the dialog still
                    // opens.
                    try {
                        final SharedPreferences storage = activity.getApplicationContext().getSharedPreferences("geny_inbox", 0);
                        final JSONArray stored = TunnelHelper.loadInbox(storage);
                        for (int i = 0; i < stored.length(); i++) {
                            final JSONObject item = stored.optJSONObject(i);
                            if (item != null) {
                                item.put("read", true);
                            }
                        }
                        storage.edit().putString("items", stored.toString()).apply();
                    } catch (Exception ignored) {
                    }
                }
                // The badge is refreshed after the write is queued, so it reads the new read
                // flags.
                activity.updateInboxBadge();
                final DialogBuilder dialog = activity.newDialog();
                dialog.iconName = "bell";
                dialog.iconColor = activity.colorAccent;
                dialog.title = "Notifications";
                dialog.content = scroller;
                dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
                dialog.negativeListener = null;
                // Clear all is offered only when at least one announcement was loaded.
                if (!inbox.isEmpty()) {
                    dialog.positiveText = TunnelHelper.useEnglish ? "Clear all" : "Tout effacer";
                    dialog.positiveListener = new DialogClickListener2(activity, 15);
                }
                dialog.show();
                break;
            }
            case 17: {
                final JSONObject account = DeviceAuth.getSubscription();
                // A missing subscription or a blank code copies nothing and gives no haptic
                // feedback. The code is trimmed before it is copied.
                final String code = account == null ? "" : account.optString("code").trim();
                if (!code.isEmpty()) {
                    activity.hapticFeedback(view);
                    activity.copyToClipboard(TunnelHelper.useEnglish ? "Geny activation code" : "Code d’activation Geny", code, true);
                }
                break;
            }
            case 18: {
                String title = TunnelHelper.useEnglish ? "My plan" : "Mon forfait";
                String message;
                final JSONObject subscription = DeviceAuth.getSubscription();
                if (subscription == null) {
                    message = TunnelHelper.useEnglish
                            ? "Activate your access or connect to the Internet to load your plan."
                            : "Activez votre accès ou connectez-vous à Internet pour charger votre forfait.";
                } else {
                    final long nowSeconds = System.currentTimeMillis() / 1_000L;
                    // A negative quota means unlimited, and the Remaining line then says so
                    // instead of formatting remaining_bytes. Missing numeric keys read as 0
                    // through optLong.
                    final long quota = UpdateHelper.getQuotaBytes(subscription);
                    final String remaining = quota < 0
                            ? (TunnelHelper.useEnglish ? "Unlimited" : "Illimité")
                            : UpdateHelper.formatBytes(subscription.optLong("remaining_bytes"));
                    // recovered_bytes adds its extra line only when it is above 0.
                    message = subscription.optString("name") + "\n"
                            + UpdateHelper.getPlanStatusText(subscription, nowSeconds)
                            + (TunnelHelper.useEnglish ? "\n\nIncluded data: " : "\n\nVolume inclus : ") + UpdateHelper.formatBytes(quota)
                            + (TunnelHelper.useEnglish ? "\nUsed: " : "\nUtilisé : ") + UpdateHelper.formatBytes(subscription.optLong("used_bytes"))
                            + (TunnelHelper.useEnglish ? "\nRemaining: " : "\nRestant : ") + remaining
                            + (TunnelHelper.useEnglish ? "\nReceived: " : "\nReçu : ") + UpdateHelper.formatBytes(subscription.optLong("download_bytes"))
                            + (TunnelHelper.useEnglish ? "\nSent: " : "\nEnvoyé : ") + UpdateHelper.formatBytes(subscription.optLong("upload_bytes"))
                            + (TunnelHelper.useEnglish ? "\n\nActivated on: " : "\n\nActivé le : ")
                            + UpdateHelper.formatDateTime(subscription.optLong("started_at"))
                            + (TunnelHelper.useEnglish ? "\nPlan ends: " : "\nFin du forfait : ")
                            + UpdateHelper.formatDateTime(subscription.optLong("expires_at"))
                            + "\n" + UpdateHelper.formatTimeLeft(subscription, nowSeconds)
                            + (TunnelHelper.useEnglish ? "\n\nUpdated on: " : "\n\nActualisé le : ")
                            + UpdateHelper.formatDateTime(subscription.optLong("updated_at"))
                            + (TunnelHelper.useEnglish
                            ? "\n\nData sent and received through your connection are added together. 1 MB = 1,000,000 bytes. The quota is kept between sessions. An Internet connection lets you refresh this information."
                            : "\n\nLes données envoyées et reçues dans votre connexion sont additionnées. 1 Mo = 1 000 000 octets. Le quota est conservé entre les sessions. Une connexion Internet permet d’actualiser ces informations.")
                            + (subscription.optLong("recovered_bytes") > 0L
                            ? (TunnelHelper.useEnglish ? "\nIncluding " : "\nDont ")
                            + UpdateHelper.formatBytes(subscription.optLong("recovered_bytes"))
                            + (TunnelHelper.useEnglish
                            ? " reserved during a server interruption."
                            : " réservés lors d’une interruption du serveur.")
                            : "");
                }
                // The dialog is built from the cached subscription before refreshPlan(true) is
                // called, so the figures shown can predate that refresh.
                activity.showInfo(title, message);
                activity.refreshPlan(true);
                break;
            }
            default:
                activity.showPage(4);
                break;
        }
    }
}
