/*
 * Routes every switch change through kind and casts target to match. The target is a PlayerOption
 * whose own kind selects captions, auto-next, data saver or mute; the activity for haptics; or a
 * SharingSection for sharing. A mismatched pair fails with ClassCastException on the first change.
 * Auto-next, data saver and haptics are written to preferences with apply, while captions and mute
 * are not saved here.
 */
package app.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.CompoundButton;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;

/** Écouteur commun des interrupteurs : options du lecteur, retour haptique
 *  et partage. */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    /** 0 = option du lecteur (sous-titres, lecture auto, économie de données,
     *  muet) ; 1 = retour haptique ; autre = partage. */
    public final int kind;
    /** 0 : PlayerOption ; 1 : MainActivity ; autre : SharingSection. */
    public final Object target;

    public ToggleListener(int kind, Object target) { this.kind = kind; this.target = target; }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0: {
                PlayerOption option = (PlayerOption) target;
                switch (option.kind) {
                    case 0: {
                        // Sous-titres : la piste texte (type 3) est désactivée quand l'option est coupée.
                        PlayerController t = option.player;
                        // The controller flag is set even with no player; the track setting is
                        // only rebuilt when a player exists.
                        t.setCaptionsEnabled(checked);
                        if (t.player != null) {
                            l0.k_2 params = (l0.k_2) t.player.H();
                            l0.j builder = new l0.j(params);
                            builder.o(3, !checked);
                            t.player.X(builder.a());
                        }
                        break;
                    }
                    case 1: {
                        PlayerController t = option.player;
                        // The field is set before the preference is written, so the controller
                        // sees the new value immediately.
                        t.autoNext = checked;
                        t.prefs.edit().putBoolean("autoNext", checked).apply();
                        // Turning it off drops any preload and hides the next card; turning it on
                        // only clears resumePending.
                        if (!checked) {
                            t.dropPreload(false);
                            t.hideNextCard();
                        } else {
                            t.resumePending = false;
                        }
                        break;
                    }
                    case 2: {
                        PlayerController t = option.player;
                        t.dataSaver = checked;
                        t.prefs.edit().putBoolean("dataSaver", checked).apply();
                        // Les choix de piste vidéo (type 2) sont réinitialisés puis les préférences réappliquées.
                        if (t.player != null) {
                            l0.k_2 params = (l0.k_2) t.player.H();
                            l0.j builder = new l0.j(params);
                            builder.b(2);
                            t.player.X(builder.a());
                            t.applyTrackParameters(t.player);
                        }
                        // Enabling data saver drops any preload; disabling it clears
                        // resumePending, as auto-next does when it is enabled.
                        if (checked) t.dropPreload(false);
                        else t.resumePending = false;
                        break;
                    }
                    default: {
                        PlayerController t = option.player;
                        t.muted = checked;
                        // Muting passes 0f and unmuting passes 1f; the mute state is not saved to
                        // preferences.
                        if (t.player != null) t.player.Z(checked ? 0f : 1f);
                        break;
                    }
                }
                break;
            }
            // The preference is saved before hapticFeedback is called on the switch.
            case 1: {
                ((MainActivity) target).prefs.edit().putBoolean("haptics", checked).apply();
                ((MainActivity) target).hapticFeedback(button);
                break;
            }
            default: {
                // Ignoré quand l'interrupteur est mis à jour par le code.
                SharingSection t = (SharingSection) target;
                MainActivity ma = t.activity;
                if (!t.updatingSwitch) {
                    // After the feedback, switching on hands the current shareConfig to
                    // startShare. Switching off marks sharing disabled and asks the service to
                    // turn sharing off.
                    ma.hapticFeedback(button);
                    if (checked) ma.startShare(ma.shareConfig());
                    else {
                        ma.shareEnabled = false;
                        // elapsedRealtime is monotonic, so wall-clock changes do not affect the
                        // guard.
                        ma.shareGuardUntil = SystemClock.elapsedRealtime() + 1500; // garde de 1,5 s après l'arrêt
                        // If starting the service throws, the guard is reset to 0 while
                        // shareEnabled stays false.
                        try {
                            ma.startService(new Intent(ma, TunnelService.class)
                                    .setAction("net.calnorix.geny.SHARE_OFF"));
                        } catch (Exception ignored) { ma.shareGuardUntil = 0; }
                        // Runs after either outcome, so the section reflects the new state.
                        ma.refreshSharing();
                    }
                }
                break;
            }
        }
    }
}
