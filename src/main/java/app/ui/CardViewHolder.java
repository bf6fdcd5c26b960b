/*
 * Passes the item view unchanged to the d2.i1_2 superclass constructor.
 */
package app.ui;

import android.view.View;

public final class CardViewHolder extends d2.i1_2 {
    public CardViewHolder(View itemView) {
        super(itemView);
    }
}
