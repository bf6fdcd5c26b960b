/*
 * Runs one of three jobs, chosen by kind, and reads flag, arg1 and arg2 differently in each case.
 * Kind 0 finishes the save-number dialog: it dismisses the dialog on success, or re-enables it and
 * shows an error. Kind 1 is the job TrialManager.refreshAsync queues. It loads the trial state and
 * may start the trial locally. Unless forced, it asks the server for a fresh plan at most once per
 * 60 s. Every path posts the callback through the handler. Other kinds create a media-metrics
 * playback session and store its id under the second argument's lock.
 */
package app.ui;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import net.calnorix.geny.MainActivity;

import org.json.JSONObject;

public final class BackgroundAction implements Runnable {
  public final Context context;
  /**
   * Means success for kind 0, force for kind 1 and isList otherwise.
   */
  public final boolean flag;
  // 0 : résultat de l'enregistrement du numéro, 1 : synchronisation de l'essai, autre : session
  // de métriques du lecteur.
  public final int kind;
  public final Object arg1;
  public final Object arg2;

  public BackgroundAction(Context context, boolean flag, Object arg1, Object arg2, int kind) {
    this.kind = kind;
    this.context = context;
    this.flag = flag;
    this.arg1 = arg1;
    this.arg2 = arg2;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        MainActivity activity = (MainActivity) context;
        boolean success = flag;
        StyledDialog dialog = (StyledDialog) arg1;
        EditText input = (EditText) arg2;
        // Nothing is touched once the activity is tearing down, so the dialog and field are left
        // alone after teardown.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (success) {
          dialog.dismiss();
          activity.showMessage(TunnelHelper.useEnglish ? "Number saved" : "Numéro enregistré");
        } else {
          // On failure the dialog stays open and its button and field are re-enabled, so the user
          // can retry.
          dialog.positiveButton.setEnabled(true);
          input.setEnabled(true);
          input.setError(TunnelHelper.useEnglish
              ? "Could not save right now. Try again."
              : "Enregistrement impossible pour le moment. Réessayez.");
        }
        return;

      case 1:
        Context ctx = context;
        boolean force = flag;
        Callback callback = (Callback) arg1;
        Handler handler = (Handler) arg2;
        boolean refreshed = false;
        boolean active = false;
        try {
          SessionState record = TrialManager.loadState(ctx);
          // Forcé sans limite en cours : démarre localement l'essai à l'heure estimée.
          if (force && ErrorMessages.getEffectiveLimit(record) <= 0) {
            // The record is copied through a JSON round trip, so the cached record is not edited
            // in place. saveState then makes the copy the cached record.
            SessionState snapshot = SessionState.fromJson(record.toJson());
            snapshot.localStart = TrialManager.currentTime(ctx);
            TrialManager.saveState(ctx, snapshot);
            record = snapshot;
          }
          // Example: when not forced, with localStart 5 and answered false, this is true. With
          // answered true and started 10, it is false.
          boolean pingOne = force || (record.localStart > 0 && (!record.answered || record.started <= 0));
          // lastRefresh starts at Long.MIN_VALUE / 2, so the first check passes without the
          // subtraction overflowing. Example: a refresh at 100000 ms followed by a call at 130000
          // ms gives 30000, so the fetch is skipped.
          if (force || SystemClock.elapsedRealtime() - TrialManager.lastRefresh >= 60_000) {
            // The time is stamped before the fetch, so a failing fetch still counts toward the 60
            // s window.
            TrialManager.lastRefresh = SystemClock.elapsedRealtime();
            JSONObject plan = new DeviceAuth(ctx).fetchPlay(pingOne);
            // The state is reloaded after the fetch, so the plan is merged into whatever is cached
            // by then rather than into the earlier record.
            SessionState latest = TrialManager.loadState(ctx);
            long elapsed = SystemClock.elapsedRealtime();
            long bootCount = 0;
            try {
              bootCount = Settings.Global.getInt(ctx.getContentResolver(), "boot_count", 0);
            } catch (Exception ignored) {
              // Valeur par défaut 0 si l'API est restreinte.
            }
            TrialManager.saveState(
                ctx,
                ErrorMessages.applyPlanState(latest, plan, elapsed, bootCount));
            refreshed = true;
          } else {
            active = record.answered;
          }
        } catch (Exception ignored) {
          handler.post(new DelegatingRunnable(callback));
          return;
        } catch (Throwable t) {
          handler.post(new DelegatingRunnable(callback));
          throw t;
        }
        // After a refresh the one-argument form is posted. After a skip the cached answered flag
        // is passed along.
        handler.post(refreshed ? new DelegatingRunnable(callback) : new DelegatingRunnable(callback, active));
        return;

      default:
        Context ctx2 = context;
        boolean isList = flag;
        y.w_2 session = (y.w_2) arg1;
        z.l_2 callback2 = (z.l_2) arg2;
        MediaMetricsManager manager =
            (MediaMetricsManager) ctx2.getSystemService("media_metrics");
        // With no manager there is no session, so the job logs and ends.
        z.k_2 playbackSession = manager == null ? null : new z.k_2(ctx2, manager.createPlaybackSession());
        if (playbackSession == null) {
          u.a_2.t("ExoPlayerImpl", "MediaMetricsService unavailable.");
          return;
        }
        if (isList) {
          z.f_2 state = session.r_3;
          state.f.a(playbackSession);
        }
        LogSessionId sessionId = playbackSession.d.getSessionId();
        // The stored id is replaced while holding callback2's lock.
        synchronized (callback2) {
          v.v_2 b = callback2.b;
          LogSessionId previous = (LogSessionId) b.a;
          LogSessionId none = LogSessionId.LOG_SESSION_ID_NONE;
          s2.a_2.t(z.j.t(previous));
          b.a = sessionId;
        }
    }
  }
}
