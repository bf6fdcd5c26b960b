/*
 * Runs one of three flag-driven actions chosen by kind, so that a boolean can be handed to another
 * thread's queue as a Runnable. Kind 0 updates a player flag, kind 1 may reload a pathway
 * controller, and every other kind pauses or resumes an image loader.
 */
package app.compat;

import java.io.IOException;

import app.pathway.PathwayController;
import app.player.FlagEvent;
import app.steering.SteeringLoader;
import app.ui.ImageLoader;

public final class FlagTask implements Runnable {
   public final int kind;
   public final Object target;
   public final boolean flag;

   /**
    * Always builds a kind 1 task around the holder; the error argument is not stored.
    */
   public FlagTask(ValueBox holder, IOException error, boolean flag) {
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
            y.t_2 callbacks = ((HandlerDispatcher)target).owner;
            y.w_2 player = callbacks.a;
            // The flag is written and announced only on a real change, so posting the same value
            // twice sends event 23 once.
            if (player.flagEnabled != flag) {
               player.flagEnabled = flag;
               player.m.d(23, new FlagEvent(1, flag));
            }
            break;
         }
         case 1: {
            ValueBox controllerHolder = ((SteeringLoader)((ValueBox)target).value).controllerHolder;
            controllerHolder.getClass();
            PathwayController controller = (PathwayController)controllerHolder.value;
            s2.a_2.t(controller.ready);
            // Reload happens only when the flag is set and no steering data exists yet; a false
            // flag leaves the controller untouched.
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
