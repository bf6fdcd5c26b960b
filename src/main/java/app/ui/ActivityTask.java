/*
 * Runs one of several main-activity jobs chosen by taskId, so one Runnable type covers each of
 * them. Most cases act on the held MainActivity: auto-starting the tunnel, showing stored
 * announcements, refreshing or switching pages, and fitting the home layout to the screen. Case 6
 * runs a device sync on whatever thread runs it, then posts case 7 with runOnUiThread, so
 * onSyncDone runs on the UI thread. Any taskId outside 0 to 7 shows the installation-failure
 * message.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.view.View;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityTask implements Runnable {
  
  public final MainActivity activity;
  /**
   * Selects the job in run(); 0 to 7 have their own cases and every other value falls to the
   * default message.
   */
  public final int taskId;
  
  public ActivityTask(MainActivity activity, int taskId) {
    this.taskId = taskId;
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    Object obj;
    MainActivity activity;
    boolean active;
    switch (taskId) {
      case 0:
          activity = this.activity;
          active = MainActivity.instanceActive;
          boolean allowed;
          if (!activity.isFinishing()
              && !activity.isDestroyed()) {
              if (!activity.autoStartDisabled) {
                  allowed = true;
              } else {
                  allowed = false;
              }

              // Auto-start needs the flag not disabled, no active tunnel and no update file found
              // by UpdateHelper; if any check fails the tunnel stays off and no message is shown.
              if (allowed
                      && !TunnelService.status().active
                      && UpdateHelper.findLatestUpdateFile(activity) == null) {
                  try {
                      
                      // VpnService.prepare returns null only once the app holds VPN consent, so a
                      // non-null intent or a RuntimeException ends the task before the consent
                      // screen is opened, and startTunnel is reached only with consent.
                      Intent permissionIntent = VpnService.prepare(activity);
                      // VPN permission has not been granted yet
                      if (permissionIntent != null) {
                          return;
                      }
                  } catch (RuntimeException e) {
                      return;
                  }

                  activity.startTunnel();
              }
          }
          break;
      case 1:
        activity = this.activity;
        active = MainActivity.instanceActive;
        // show the pending announcements once and clear them
        if (!activity.isFinishing() && !activity.isDestroyed()) {
          JSONArray pending;
          // Reading and removing happen under the UpdateHelper class lock, so an entry written by
          // code holding the same lock cannot land between the read and the remove and be lost.
          synchronized(UpdateHelper.class) {
            SharedPreferences prefs = activity.getSharedPreferences("geny_announcements", 0);

            try {
              pending = new JSONArray(prefs.getString("pending", "[]"));
            } catch (Exception e) {
              pending = new JSONArray();
            } finally {
              // The finally removes the key even when the stored text is not valid JSON, so bad
              // data is dropped instead of being parsed again on the next run.
              prefs.edit().remove("pending").apply();
            }
          }

          // Walks the array from last to first; entries that are not JSON objects are skipped.
          for (int i = pending.length() - 1; i >= 0; i--) {
            JSONObject announcement = pending.optJSONObject(i);
            if (announcement != null) {
              String url = announcement.optString("url");
              DialogBuilder builder = activity.newDialog();
              builder.iconName = "bell";
              builder.iconColor = activity.colorAccent;
              builder.title = announcement.optString("title");
              builder.message = announcement.optString("body");
              builder.positiveText = "OK";
              builder.positiveListener = null;
              long id = announcement.optLong("id");
              // only https links get a button to open them
              if (url.startsWith("https://")) {
                // The button label follows TunnelHelper.useEnglish, otherwise French; the listener
                // gets both the announcement id and its URL.
                String label = TunnelHelper.useEnglish ? "Open link" : "Ouvrir le lien";
                ConfirmClickListener listener = new ConfirmClickListener(activity, id, url);
                builder.neutralText = label;
                builder.neutralListener = listener;
              }

              builder.show();
            }
          }
        }
        break;
      case 2:
          activity = this.activity;
          active = MainActivity.instanceActive;
          
          activity.refreshUi();
          
          break;
      case 3:
        activity = this.activity;
        active = MainActivity.instanceActive;
        
        activity.showPage(2);
        
        break;
      case 4:
          activity = this.activity;
          active = MainActivity.instanceActive;
          
          activity.handleDeferredAction();
          
          break;
      case 5:
          activity = this.activity;
          
          // fit the content to the screen by stepping the compact level up or down
          if (activity.currentScreen != 0 || activity.contentLayout == null || activity.loadingIndicator == null || activity.contentLayout.getChildCount() == 0) {
              return;
          }

          obj = activity.contentLayout.getChildAt(activity.contentLayout.getChildCount() - 1);
          // Measures only from the last child, and only when it is laid out with no layout pending
          // and the scroll view has a height, since otherwise the numbers would describe a stale
          // layout.
          if (!((View)obj).isLaidOut() || activity.contentLayout.isLayoutRequested() || activity.scrollView.getHeight() == 0) {
              return;
          }

          // overflow is how far the content bottom passes the visible height, negative when there
          // is free space; e.g. bottom 1380 plus padding 20 in a 1600 px scroll view gives -200.
          int contentBottom = ((View)obj).getBottom() + activity.contentLayout.getPaddingBottom();
          int overflow = contentBottom - activity.scrollView.getHeight();
          // The level is rebuilt from the two flags: 0 normal, 1 compact, 2 extra compact.
          int level = activity.extraCompact ? 2 : (activity.compact ? 1 : 0);
          // Example: a step up from level 0 recorded lastContentBottom 1500; if this pass at level
          // 1 measures 1380, gain is 120 px and is stored under layoutKey() + "_gain0". A gain of
          // zero or less, or of 160 dip or more, is ignored.
          int gain = activity.lastContentBottom - contentBottom;
          // remember how much height the last step up saved
          if (activity.pendingGainLevel >= 0 && activity.pendingGainLevel == level - 1 && gain > 0 && gain < activity.dp(160.0F)) {
              activity.prefs.edit().putInt(activity.layoutKey() + "_gain" + activity.pendingGainLevel, gain).apply();
          }

          // Cleared on every pass, so a gain is recorded only on the first pass after a step up.
          activity.pendingGainLevel = -1;
          // Level 0 has nothing below it, so its saved gain is 0.
          int savedGain = level == 0 ? 0 : activity.prefs.getInt(activity.layoutKey() + "_gain" + (level - 1), 0);
          int newLevel = level;
          // step up on overflow, step down when the saved gain fits into the free space
          if (overflow > 0 && level < 2) {
              newLevel = level + 1;
          } else if (level > 0 && savedGain > 0 && savedGain < activity.dp(160.0F) && activity.loadingIndicator.preferredSize >= activity.dp(192.0F) && -overflow >= activity.dp(8.0F) + savedGain) {
              newLevel = level - 1;
          }

          // With no level change the loop settles: the attempt counter resets and only the loading
          // indicator height is tuned.
          if (newLevel == level) {
              int maxHeight;
              activity.fitAttempts = 0;
              if (activity.extraCompact) {
                  // In extra compact mode the indicator shrinks by the overflow, clamped to
                  // between 120 and 192 dip; e.g. at 3 px per dip, preferredSize 576 and overflow
                  // 60 give 516.
                  maxHeight = Math.max(activity.dp(120.0F), Math.min(activity.dp(192.0F), activity.loadingIndicator.preferredSize - overflow));
              } else {
                  maxHeight = activity.dp(192.0F);
              }

              obj = activity.loadingIndicator;
              // Returning when the size is unchanged skips a needless requestLayout.
              if (maxHeight == ((LoadingIndicatorView)obj).preferredSize) {
                  return;
              }

              ((LoadingIndicatorView)obj).preferredSize = maxHeight;
              ((LoadingIndicatorView)obj).requestLayout();
          } else {
              // at most three level changes in a row
              if (activity.fitAttempts >= 3) {
                  return;
              }

              activity.fitAttempts = activity.fitAttempts + 1;
              // A step up records the starting level and content bottom so the next pass can work
              // out the gain above.
              if (newLevel > level) {
                  activity.pendingGainLevel = level;
                  activity.lastContentBottom = contentBottom;
              }

              activity.compact = newLevel >= 1;
              activity.extraCompact = newLevel >= 2;
              // The level is saved under layoutKey(), the same prefix the gain entries use, and
              // showPage(0) rebuilds the page at that level.
              activity.prefs.edit().putInt(activity.layoutKey(), newLevel).apply();
              activity.fitChanged = true;
              activity.showPage(0);
          }
          break;
      case 6:
        activity = this.activity;
        active = MainActivity.instanceActive;

        // report back on the UI thread whatever the outcome
        try {
          // An Exception from the sync is swallowed after case 7 is posted; any other Throwable
          // also posts case 7 first and is then rethrown on the calling thread.
          new DeviceAuth(activity).syncDevice();
        } catch (Exception e) {
          obj = new ActivityTask(activity, 7);
          activity.runOnUiThread((Runnable)obj);
          break;
        } catch (Throwable t) {
          obj = new ActivityTask(activity, 7);
          activity.runOnUiThread((Runnable)obj);
          throw t;
        }

        obj = new ActivityTask(activity, 7);
        activity.runOnUiThread((Runnable)obj);
        break;
      case 7:
        MainActivity.onSyncDone(this.activity);
        break;
      default:
        activity = this.activity;
        active = MainActivity.instanceActive;
        
        // The message is skipped once the activity is finishing; its language follows
        // TunnelHelper.useEnglish.
        if (!activity.isFinishing()) {
          obj = TunnelHelper.useEnglish ? "The installation could not start. Try again." : "L’installation n’a pas pu démarrer. Réessayez.";
          activity.showMessage((String)obj);
        }
    }
  }
}
