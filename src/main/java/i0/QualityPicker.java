/*
 * Maps a chosen quality index to a url and a mime type, then asks the controller to save progress
 * and restart playback at the current position. The options list holds LinkEntry objects, and
 * their description field is used as the mime type.
 */
package i0;

import java.util.ArrayList;

import app.ui.EditableItem;
import app.ui.LinkEntry;
import app.ui.OnSelectListener;
import app.ui.PlayerController;

/**
 * Quality picker over the source's own variants: 0 is Automatic (the url pickStream chooses),
 * n is options[n - 1]. The choice reloads at the current position.
 */
public final class QualityPicker implements OnSelectListener {
    public final PlayerController controller;
    public final EditableItem stream;
    public final ArrayList options;

    public QualityPicker(PlayerController controller, EditableItem stream, ArrayList options) {
        this.controller = controller;
        this.stream = stream;
        this.options = options;
    }

    @Override
    public void onSelect(int which) {
        String url;
        String mime;
        // Indices out of range, negative or past the list, also fall back to Automatic. With 3
        // options, which 4 gives the pickStream result and which 2 gives options[1].
        if (which <= 0 || which > options.size()) {
            // pickStream returns a two-element array: the url at index 0 and the mime type at
            // index 1.
            String[] picked = controller.pickStream(stream);
            url = picked[0];
            mime = picked[1];
        } else {
            LinkEntry option = (LinkEntry) options.get(which - 1);
            url = option.url;
            mime = option.description;
        }
        // Only a stream that is still the current one is reloaded.
        if (controller.stream == stream) {
            // Progress is saved first, and the reload then starts from controller.positionMs, the
            // position at the moment of the choice.
            controller.saveProgress(true);
            controller.loadStream(url, mime, controller.positionMs);
        }
    }
}
