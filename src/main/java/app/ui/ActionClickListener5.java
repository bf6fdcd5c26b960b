/*
 * A click handler whose action depends on kind: kind 0 shares the owner's selected series as a
 * plain-text message through the system chooser, and any other kind starts playback. Both actions
 * do nothing once the owning CatalogueView is released.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

public final class ActionClickListener5 implements View.OnClickListener {
    public final int kind;
    public final CatalogueView owner;

    public ActionClickListener5(CatalogueView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View clicked) {
        switch (kind) {
            case 0: {
                CatalogueView view = owner;
                // Sharing needs a live view and a selection; otherwise the click is ignored.
                if (!view.released && view.selectedItem != null) {
                    String shareUrl = DramaUrls.toCanonicalUrl(view.selectedItem.url);
                    // No share is offered when the canonical URL comes back empty, so a message
                    // never goes out without a link.
                    if (shareUrl.isEmpty()) return;
                    String title = CatalogueView.displayTitle(view.selectedItem);
                    // An empty display title switches to a generic invitation; otherwise the title
                    // is quoted in the text. In both cases the URL goes last and the language
                    // follows TunnelHelper.useEnglish.
                    String message = title.isEmpty()
                            ? (TunnelHelper.useEnglish ? "Come and watch this series with me on Geny Play, in the Geny app: " :
                            "Viens regarder cette série avec moi sur Geny Play, dans l’appli Geny : ") + shareUrl
                            : (TunnelHelper.useEnglish ? "I’m watching “" + title + "” on Geny Play. Come and watch it too in the Geny app: " :
                            "Je regarde « " + title + " » sur Geny Play. Viens la regarder toi aussi dans l’appli Geny : ") + shareUrl;
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, message)
                            .putExtra(Intent.EXTRA_TITLE, title);
                    try {
                        // The chooser shows the user a list of targets instead of launching a
                        // default app silently.
                        view.activity.startActivity(Intent.createChooser(intent,
                                TunnelHelper.useEnglish ? "Share the series" : "Partager la série"));
                    } catch (ActivityNotFoundException noShareTarget) {
                        // If no activity can take the share intent, a short toast is shown instead
                        // of letting the exception escape the click.
                        Toast.makeText(view.activity,
                                TunnelHelper.useEnglish ? "No sharing app is available." : "Aucune application de partage n’est disponible.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            default: {
                CatalogueView view = owner;
                // Every kind other than 0 lands here, so a mistyped kind plays instead of failing.
                if (!view.released) view.play();
            }
        }
    }
}
