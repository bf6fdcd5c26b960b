package app.compat;

import java.io.IOException;

import app.check.Checks;
import app.pathway.PathwayController;
import app.player.FlagEvent;
import app.player.PlaybackEngine;
import app.player.PlayerCallbacks;
import app.steering.SteeringLoader;
import app.ui.ImageLoader;

/**
 * Runs a job that takes one boolean. The target's type depends on kind.
 */
public final class FlagTask implements Runnable {
   public final int kind;
   public final Object target;
   public final boolean flag;

   /**
    * Always kind 1. The error is not kept.
    */
   public FlagTask(PositionListener holder, IOException error, boolean flag) {
      this.kind = 1;
      this.target = holder;
      this.flag = flag;
   }

   public FlagTask(Object target, boolean flag, int kind) {
      this.kind = kind;
      this.target = target;
      this.flag = flag;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      boolean flag = this.flag;
      Object target = this.target;
      switch (kind) {
         case 0: {
            PlayerCallbacks callbacks = ((MediaItem)target).callbacks;
            PlaybackEngine player = callbacks.player;
            // The field is written and the event sent only when the value actually changes.
            if (player.flagEnabled != flag) {
               player.flagEnabled = flag;
               player.listeners.send(23, new FlagEvent(1, flag));
            }
            break;
         }
         case 1: {
            PositionListener controllerHolder = ((SteeringLoader)((PositionListener)target).value).controllerHolder;
            controllerHolder.getClass();
            PathwayController controller = (PathwayController)controllerHolder.value;
            Checks.checkState(controller.ready);
            // Reloads only when the flag is set and no steering manifest has been applied yet.
            if (flag && controller.steering == null) {
               controller.reload();
            }
            break;
         }
         default: {
            ImageLoader loader = (ImageLoader)target;
            loader.setPaused(flag);
         }
      }
   }
}
