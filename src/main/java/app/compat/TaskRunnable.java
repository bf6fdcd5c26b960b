/*
 * Runnable that runs one of seven jobs, chosen by kind, on three untyped slots whose meaning
 * depends on kind. The jobs release an AudioTrack, sync a SurfaceView draw, deliver a catalogue
 * result or localized error, hide a view, fetch an invite link, pipe socket bytes, or publish a
 * built item list. The constructor takes the slots first and kind last, and the slot objects must
 * match the kind or run() throws ClassCastException.
 */
package app.compat;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.AtomicFile;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.view.SurfaceView;
import android.view.View;
import android.window.SurfaceSyncGroup;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

import com.google.common.collect.ImmutableList;

import app.core.support.ResultBuilder;
import app.items.Item;
import b2.SpeedTestTask;
import app.render.Options;
import app.render.RenderState;
import app.renderer.Renderer;
import app.renderer.SessionHolder;
import app.state.SessionState;
import app.ui.ActivityTask2;
import app.ui.ApiException;
import app.ui.BackgroundTask;
import app.ui.CallbackDispatcher;
import app.ui.CatalogueView;
import app.ui.DeviceAuth;
import app.ui.ProxyServer;
import app.ui.ResultListener;
import app.ui.SocketConnection;
import app.ui.TunnelHelper;
import app.ui.DramaUrls;
import app.util.ReleaseCallback;

public final class TaskRunnable
        implements Runnable
{
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.first = a;
        this.second = b;
        this.third = c;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AudioTrack audioTrack = (AudioTrack) first;
                Handler handler = (Handler) second;
                ReleaseCallback callback = (ReleaseCallback) third;
                try {
                    // Flush comes before release, and the finally block runs even if either call
                    // throws.
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    // The kind-1 SaveTask with the release callback is posted only while the
                    // handler's looper thread is still alive.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new SaveTask(1, callback));
                    }
                    synchronized (ExecutorPool.lock) {
                        // Shared executor reference count: the release that brings it to zero
                        // shuts the executor down and clears the static field, all under the pool
                        // lock so concurrent releases cannot both reach zero.
                        if (--ExecutorPool.refCount == 0) {
                            ExecutorService svc = ExecutorPool.executor;
                            // Throws NullPointerException if no executor is set when the count
                            // reaches zero.
                            svc.getClass();
                            svc.shutdown();
                            ExecutorPool.executor = null;
                        }
                    }
                }
                return;
            }
            case 1: {
                ValueBox collector = (ValueBox) first;
                SurfaceView view = (SurfaceView) second;
                SaveTask task = (SaveTask) third;
                // Fails fast with NullPointerException if no collector was supplied.
                collector.getClass();
                AttachedSurfaceControl sc = view.getRootSurfaceControl();
                // With no attached root surface control, nothing runs, including the task.
                if (sc != null) {
                    SurfaceSyncGroup group = SyncGroupFactory.create();
                    // The sync group is stored in the collector so that its holder can reach it
                    // after this runnable returns.
                    collector.target = group;
                    s2.a_2.t(group.add(sc, new SpeedTestTask(0)));
                    // The task runs after the root surface has been added to the group, and a new
                    // transaction is then applied on the next draw.
                    task.run();
                    SurfaceControl.Transaction txn = BuilderHelpers.newSurfaceTransaction();
                    PlatformApiHelpers.applyTransactionOnDraw(sc, txn);
                }
                return;
            }
            case 2: {
                CallbackDispatcher wrapper = (CallbackDispatcher) first;
                ApiException error = (ApiException) second;
                Object result = third;
                // Delivers at most once: done is set before the callback, so a later run for the
                // same dispatcher, or a run after cancellation, does nothing.
                boolean shouldDeliver = !wrapper.cancelled && !wrapper.done;
                if (shouldDeliver) {
                    wrapper.done = true;
                    if (error == null) {
                        wrapper.callback.onResult(result);
                    } else {
                        ResultListener inner = wrapper.callback;
                        String msg;
                        int kind2 = error.code;
                        // Maps the error code to a French message, or to the English one when
                        // TunnelHelper.useEnglish is set; codes other than 1, 2 and 3 get the
                        // connection message.
                        switch (kind2) {
                            case 1: {
                                msg = "Le catalogue met trop de temps \u00e0 r\u00e9pondre. "
                                        + "V\u00e9rifiez votre connexion, puis r\u00e9essayez.";
                                String en1 = "The catalogue is taking too long to respond. "
                                        + "Check your connection, then try again.";
                                if (TunnelHelper.useEnglish) {
                                    msg = en1;
                                }
                                break;
                            }
                            case 2: {
                                int code2 = error.httpStatus;
                                // HTTP status 404 or 410 means the content is gone; any other
                                // status, such as 503, gets the temporarily unavailable message.
                                if (code2 != 404 && code2 != 410) {
                                    msg = "Le service vid\u00e9o est momentan\u00e9ment indisponible. "
                                            + "R\u00e9essayez dans quelques minutes.";
                                    String en3 = "The video service is temporarily unavailable. "
                                            + "Please try again in a few minutes.";
                                    if (TunnelHelper.useEnglish) {
                                        msg = en3;
                                    }
                                    break;
                                }
                                msg = "Ce contenu n'est plus disponible.";
                                String en2 = "This content is no longer available.";
                                if (TunnelHelper.useEnglish) {
                                    msg = en2;
                                }
                                break;
                            }
                            case 3: {
                                msg = "Ce contenu n'est pas pris en charge pour le moment.";
                                String en4 = "This content isn't supported right now.";
                                if (TunnelHelper.useEnglish) {
                                    msg = en4;
                                }
                                break;
                            }
                            default: {
                                msg = "Connexion au catalogue impossible. "
                                        + "V\u00e9rifiez votre connexion, puis r\u00e9essayez.";
                                String en0 = "Can't reach the catalogue. Check your connection, then try again.";
                                if (TunnelHelper.useEnglish) {
                                    msg = en0;
                                }
                                break;
                            }
                        }
                        inner.onError(msg);
                    }
                }
                return;
            }
            case 3: {
                CatalogueView cv = (CatalogueView) first;
                View root = (View) second;
                View activeOverlay = (View) third;
                // Hides only if the view is not released, root exists, and the overlay is still a
                // direct, visible child of rootFrame; the overlay is dereferenced only after root
                // passes its null check.
                boolean toHide =
                        !cv.released
                        && root != null
                        && activeOverlay.getParent() == cv.rootFrame
                        && activeOverlay.getVisibility() == View.VISIBLE;
                if (toHide) {
                    // Only the detail container or the search root counts; any other overlay
                    // leaves root visible.
                    boolean isTopLevel =
                            activeOverlay == cv.detailContainer
                            || (cv.search != null
                                    && activeOverlay == cv.search.root);
                    if (isTopLevel) {
                        root.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 4: {
                Context context = (Context) first;
                Handler handler2 = (Handler) second;
                ActivityTask2 a = (ActivityTask2) third;
                try {
                    Context app = context.getApplicationContext();
                    File backupFile2 = new File(app.getNoBackupFilesDir(), "access.bin");
                    new AtomicFile(backupFile2);
                    // Posts an empty JSON object to the play/invite endpoint under the API base
                    // for this context.
                    JSONObject resp = DeviceAuth.postJson(
                            DeviceAuth.getApiBase(app), "play/invite", new JSONObject());
                    String slug = resp.optString("series", "");
                    String worker = null;
                    // org.json's optString returns the text "null" for a JSON null, so that text
                    // is treated like an empty slug and no URL is built.
                    if (!slug.isEmpty() && !"null".equals(slug)) {
                        worker = DramaUrls.toDrameniaUrl(
                                "https://" + DramaUrls.host + "/" + slug);
                    }
                    if (worker != null) {
                        // The URL is posted on the given handler as a kind-7 BackgroundTask;
                        // without a series nothing is posted.
                        handler2.post(new BackgroundTask(a, worker, 7));
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            case 5: {
                ProxyServer server = (ProxyServer) first;
                SocketConnection conn = (SocketConnection) second;
                Socket dst = (Socket) third;
                try {
                    // Copies the client's input to the destination socket, counting bytes in
                    // server.uploadBytes.
                    ProxyServer.copyBytes(conn.input, dst.getOutputStream(), -1L, server.uploadBytes);
                    server.markIdle(conn);
                    // After marking the connection idle, half-closes the destination's output so
                    // the far end sees end of stream while its replies can still arrive.
                    dst.shutdownOutput();
                } catch (IOException | RuntimeException ignored2) {
                    // An I/O or runtime failure while copying closes the client connection.
                    conn.close();
                }
                return;
            }
            default: {
                SessionHolder cop = (SessionHolder) first;
                ImmutableList.Builder xs = (ImmutableList.Builder) second;
                Item xPos = (Item) third;
                SessionState holder = cop.session;
                ImmutableList ordered = xs.build();
                ResultBuilder sync = holder.builder;
                RenderState scope = holder.store;
                scope.getClass();
                sync.getClass();
                // The session builder gets its own copy of the built list.
                sync.items = ImmutableList.copyOf(ordered);
                if (!ordered.isEmpty()) {
                    // first and last are set only for a non-empty list, with last taken from the
                    // third slot, which must then be non-null.
                    sync.first = (Item) ordered.get(0);
                    xPos.getClass();
                    sync.last = xPos;
                }
                // The cached result is built only once; later runs keep it even though items,
                // first and last have changed.
                if ((Item) sync.cached == null) {
                    sync.cached =
                            ResultBuilder.build(scope, (ImmutableList) sync.items,
                                    (Item) sync.first, (Options) sync.options);
                }
                // The session store must also be a Renderer; its flush result is what gets
                // published.
                sync.publish(((Renderer) scope).flush());
                return;
            }
        }
    }
}
