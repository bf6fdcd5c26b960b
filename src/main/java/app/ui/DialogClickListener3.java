/*
 * Handles a click on a dialog row by passing the row position to a listener and then deciding
 * whether to close. Kind 0 calls the select listener, then either the supplied follow-up or the
 * controller's sheet dismissal. Kind 1 updates the radio rings of single-choice lists before
 * notifying and closes only lists that are not single-choice. Kind 2 calls the action listener and
 * closes when the builder is set to cancel on touch outside.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Click listener of dialog rows: {@code kind} 0 = option of the {@link PlayerController} menu,
 * 1 = choice row of a {@link DialogBuilder} dialog, 2 = action row of such a dialog.
 */
public final class DialogClickListener3 implements View.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object target;
    public final int position;
    /**
     * Holds the follow-up Runnable for kind 0 and the StyledDialog for kinds 1 and 2.
     */
    public final Object payload;

    public DialogClickListener3(Object host, Object target, int position, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.target = target;
        this.position = position;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                PlayerController self = (PlayerController) host;
                OnSelectListener list = (OnSelectListener) target;
                Runnable after = (Runnable) payload;
                self.getClass();
                list.onSelect(position);
                // A supplied follow-up replaces the dismissal; with neither a follow-up nor a
                // sheet, nothing closes.
                if (after != null) after.run(); else if (self.sheet != null) self.sheet.dismiss();
                break;
            }
            case 1: {
                DialogBuilder self = (DialogBuilder) host;
                ProgressRing[] row = (ProgressRing[]) target;
                Dialog dialog = (StyledDialog) payload;
                if (self.singleChoice) {
                    // check the clicked row, uncheck the others
                    for (int i = 0; i < row.length; i++) {
                        ProgressRing radioView = row[i];
                        boolean checked = i == position;
                        // Only rings whose checked state changes are touched, so clicking the row
                        // that is already checked leaves it as it is.
                        if (checked != radioView.checked) {
                            radioView.checked = checked;
                            // With system animations off the ring jumps straight to 0 or 1;
                            // otherwise it animates over 180 ms from its current fraction, so a
                            // reversal starts where the previous animation stopped.
                            boolean animation = ValueAnimator.areAnimatorsEnabled();
                            if (!animation) {
                                radioView.fraction = radioView.checked ? 1f : 0f;
                                radioView.invalidate();
                            } else {
                                ValueAnimator anim = ValueAnimator.ofFloat(radioView.fraction,
                                        radioView.checked ? 1f : 0f).setDuration(180);
                                anim.addUpdateListener(animation2 -> {
                                    radioView.fraction = (float) animation2.getAnimatedValue();
                                    radioView.invalidate();
                                });
                                anim.start();
                            }
                        }
                    }
                }
                if (self.itemListener != null) self.itemListener.onClick(dialog, position);
                // Single-choice dialogs stay open after a pick.
                if (!self.singleChoice) dialog.dismiss();
                break;
            }
            default: {
                DialogBuilder self = (DialogBuilder) host;
                DialogInterface.OnClickListener right = (DialogInterface.OnClickListener) target;
                Dialog dialog = (StyledDialog) payload;
                if (right != null) right.onClick(dialog, position);
                if (self.canceledOnTouchOutside) dialog.dismiss();
            }
        }
    }

    /**
     * Shortcut for kind 2; note that the dialog comes before the position in this argument order.
     */
    public DialogClickListener3(DialogBuilder host, DialogInterface.OnClickListener target,
                                StyledDialog payload, int position) {
        this.kind = 2;
        this.host = host;
        this.target = target;
        this.payload = payload;
        this.position = position;
    }

}
