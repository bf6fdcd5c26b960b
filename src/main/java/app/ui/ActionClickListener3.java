/*
 * Routes a click to one PlayerController call, picked by the integer action code fixed at
 * construction, so one listener class can serve many player buttons.
 */
package app.ui;

import android.view.View;

public final class ActionClickListener3 implements View.OnClickListener {
    public final PlayerController target; public final int action;
    public ActionClickListener3(PlayerController target, int action) { this.target=target; this.action=action; }
    @Override public void onClick(View v) {
        switch(action){
            case 0: target.retryPlayback(false); break;
            case 1: target.restartEpisode(); break;
            case 2: target.release(); break;
            case 3: target.switchEpisode(1); break;
            case 4: target.restartEpisode(); break;
            case 5: target.setScreenLocked(false); break;
            case 6: target.restartEpisode(); break;
            case 7: target.release(); break;
            // Sets the dismissed flag first, then drops the preload and hides the next-episode
            // card, and finally shows a toast in English or French depending on
            // TunnelHelper.useEnglish.
            case 8: target.nextCardDismissed=true; target.dropPreload(false); target.hideNextCard(); target.showToast(TunnelHelper.useEnglish?"Automatic next episode cancelled":"Épisode suivant automatique annulé"); break;
            case 9: target.hideNextCard(); target.switchEpisode(1); break;
            case 10: target.release(); break;
            case 11: target.showSettings(); break;
            case 12: target.togglePlayPause(); break;
            // Passes the negation of the controller's current fullscreen flag, so each click flips
            // the mode.
            case 13: target.setFullscreen(!target.fullscreen); break;
            case 14: target.showEpisodePicker(-1); break;
            case 15: target.showSpeedPicker(null); break;
            case 16: target.showQualityPicker(null); break;
            case 17: target.showSubtitleSettings(null); break;
            case 18: target.setScreenLocked(true); break;
            case 19: target.retryPlayback(false); break;
            // Any code outside 0 to 19 falls back to the same call as code 14.
            default: target.showEpisodePicker(-1); break;
        }
    }
}
