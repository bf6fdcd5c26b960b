/*
 * Carries a target, an argument and a kind code, so one Runnable class can post many small jobs to
 * a handler, executor or thread. run() switches on the kind and casts target and argument to the
 * types that kind expects; a mismatched pair fails with a ClassCastException. The jobs cover
 * player events and analytics, audio routing, content steering of playlist pathways, surface
 * swaps, network type detection, wake lock release, and image and catalogue loading. Some kinds
 * chain into others: kind 2 posts kind 3 to a handler, and kind 21 starts a thread running kind
 * 22.
 */
package app.compat;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.audio.AudioManagerHolder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableListIterator;
import app.pathway.PathwayController;
import app.pathway.PathwayState;
import app.pathway.PlaylistEntry;
import app.pathway.PlaylistRefresher;
import app.player.FrameSizeEvent;
import app.player.ListenerCall;
import app.player.ListenerToken;
import app.playlist.PathwayPlaylists;
import app.playlist.PlaylistLoader;
import app.playlist.PlaylistTracker;
import app.playlist.VariantEntry;
import app.render.FrameRenderer;
import app.source.PeriodId;
import app.source.SourceNode;
import app.steering.PathwayClone;
import app.steering.SteeringLoader;
import app.steering.SteeringManifest;
import app.steering.UriReplacement;
import app.track.TrackUpdate;
import app.ui.BitmapEntry;
import app.ui.CatalogFetchTask;
import app.ui.CatalogStore;
import app.ui.CatalogView;
import app.ui.CatalogueView;
import app.ui.ImageLoadTask;
import app.ui.ImageLoader;
import app.ui.LoadRequest;
import app.ui.PageState;
import app.util.Latch;
import app.util.NetworkTypeObserver;
import app.util.TelephonyListener;
import app.util.ValueConsumer;
import app.util.ValueTask;
import app.util.WakeLockRelease;
import app.video.TextureSurface;
import app.widget.VideoPlayerView;

public final class PlayerEventTask implements Runnable {
   public final int kind;
   public final Object target;
   public final Object argument;

   /**
    * Shortcut for a kind 13 task; the token is not stored.
    */
   public PlayerEventTask(HandlerDispatcher item, r.s_2 format, ListenerToken token) {
      this(item, format, 13);
   }

   public PlayerEventTask(Object target, Object argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      switch (kind) {
         case 0: {
            HandlerDispatcher item = (HandlerDispatcher)this.target;
            synchronized ((y.c_2)this.argument) {
            }
            y.t_2 callbacks = item.owner;
            z.f_2 analytics = callbacks.a.r_3;
            analytics.O(analytics.eventTimeFor((PeriodId)analytics.periodTracker.readingPeriod), 1013, new w0.c_2(14));
            break;
         }
         case 1: {
            HandlerDispatcher item = (HandlerDispatcher)this.target;
            ListenerCall call = (ListenerCall)this.argument;
            y.t_2 callbacks = item.owner;
            // The call goes to ValueBox.dispatch with the primary listener set; kind 15 does the
            // same with the secondary set.
            ValueBox.dispatch(callbacks.a.primaryListeners, call);
            break;
         }
         case 2: {
            SubtitleDecoder decoder = (SubtitleDecoder)this.target;
            // The routed device is read on the current thread, and a kind 3 task is posted to the
            // decoder's handler only when one exists, so the capability update runs on that
            // handler.
            AudioDeviceInfo routedDevice = ((AudioRouting)this.argument).getRoutedDevice();
            if (routedDevice != null) {
               ((Handler)decoder.buffer).post(new PlayerEventTask(decoder, routedDevice, 3));
            }
            break;
         }
         case 3: {
            SubtitleDecoder decoder = (SubtitleDecoder)this.target;
            AudioDeviceInfo device = (AudioDeviceInfo)this.argument;
            // Nothing happens unless a routing listener is attached and a receiver exists; an
            // equal device is ignored, so repeated routing callbacks do not rebuild capabilities.
            if ((RoutingChangeListener)decoder.data != null) {
               CapabilitiesReceiver receiver = ((AudioTrackHolder)((ValueBox)decoder.state).value).capabilitiesReceiver;
               if (receiver != null && !device.equals(receiver.routedDevice)) {
                  receiver.routedDevice = device;
                  Context context = receiver.context;
                  r.e_2 attributes = receiver.attributes;
                  List devices = receiver.connectedDevices();
                  ImmutableList defaults = ErrorCodeException.defaultDevices;
                  // Registering a null receiver for the HDMI plug action returns the last sticky
                  // broadcast, if any; fromBroadcast combines it with the attributes, the device
                  // and the connected device list.
                  receiver.onCapabilitiesChanged(ErrorCodeException.fromBroadcast(context, context.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")), attributes, device, devices));
               }
            }
            break;
         }
         case 4: {
            VideoPlayerView.onArtworkLoaded((VideoPlayerView)this.target, (Bitmap)this.argument);
            break;
         }
         case 5: {
            PathwayController controller = (PathwayController)this.target;
            String id = (String)this.argument;
            s2.a_2.t(controller.ready);
            // The id leaves pendingIds in every case, but an update is scheduled only when
            // steering data already exists.
            controller.pendingIds.remove(id);
            if (controller.steering != null) {
               controller.scheduleUpdate(-9223372036854775807L);
            }
            break;
         }
         case 6: {
            PlaylistRefresher refresher = (PlaylistRefresher)this.target;
            PlaylistEntry entry = (PlaylistEntry)this.argument;
            ValueBox holder = refresher.holder;
            Uri uri = entry.uri;
            // An entry whose URI the tracker has no bundle for is skipped instead of loaded.
            PathwayPlaylists playlists = (PathwayPlaylists)((PathwayState)holder.value).tracker.bundlesByUri.get(uri);
            if (playlists != null) {
               PathwayPlaylists.load(playlists, uri, true);
            }
            break;
         }
         case 7: {
            PlaylistLoader loader = (PlaylistLoader)this.target;
            Uri uri = (Uri)this.argument;
            // loadPending is cleared first so a later request can schedule again; the load runs
            // only for the tracker's primary URI or when forced.
            loader.loadPending = false;
            if (loader.uri.equals(loader.tracker.primaryUri) || loader.forced) {
               loader.loadUri(uri);
            }
            break;
         }
         case 8: {
            ((ValueConsumer)this.target).accept(this.argument);
            break;
         }
         case 9: {
            ((SourceNode)this.target).onTrackUpdate((TrackUpdate)this.argument);
            break;
         }
         case 10: {
            ValueBox loaderHolder = (ValueBox)this.target;
            SteeringManifest manifest = (SteeringManifest)this.argument;
            ValueBox controllerHolder = ((SteeringLoader)loaderHolder.value).controllerHolder;
            controllerHolder.getClass();
            PathwayController controller = (PathwayController)controllerHolder.value;
            s2.a_2.t(controller.ready);
            // Merges clone pathways from a steering manifest. A clone is added only if its base
            // pathway is known and its own id is not, so a repeated manifest adds nothing twice.
            ImmutableList clones = manifest.clones;
            HashSet knownPathways = controller.knownPathways;
            UnmodifiableListIterator iterator = clones.listIterator(0);

            while (iterator.hasNext()) {
               PathwayClone clone = (PathwayClone)iterator.next();
               String baseId = clone.baseId;
               UriReplacement replacement = clone.replacement;
               String cloneId = clone.id;
               if (knownPathways.contains(baseId) && !knownPathways.contains(cloneId)) {
                  ImmutableList.Builder cloneUris = ImmutableList.builderWithExpectedSize(4);
                  ImmutableList.Builder baseUris = ImmutableList.builderWithExpectedSize(4);
                  ImmutableList variants = controller.variants;
                  ImmutableMap perVariantUris = replacement.perVariantUris;
                  // For each variant the base pathway's URI is paired with a clone URI; cloneUris
                  // and baseUris grow in step, so index i of one matches index i of the other.
                  int size = variants.size();
                  int index = 0;

                  while (index < size) {
                     VariantEntry variant = (VariantEntry)variants.get(index);
                     index++;
                     Uri baseUri = (Uri)variant.pathwayUris.get(baseId);
                     String variantId = variant.format.id;
                     // A variant with no URI for the base pathway fails here with a
                     // NullPointerException.
                     baseUri.getClass();
                     Uri cloneUri;
                     // A per-variant URI from the manifest wins over the derived one.
                     if (perVariantUris.containsKey(variantId)) {
                        cloneUri = (Uri)perVariantUris.get(variantId);
                        cloneUri.getClass();
                     } else {
                        cloneUri = PathwayController.uriBuilder(baseUri, replacement).build();
                     }

                     if (cloneUri != null) {
                        cloneUris.add(cloneUri);
                        baseUris.add(baseUri);
                     }
                  }

                  // The same clone and URI lists are applied to all three rendition lists.
                  PathwayController.addClones(clone, controller.firstRenditions, cloneUris, baseUris);
                  PathwayController.addClones(clone, controller.secondRenditions, cloneUris, baseUris);
                  PathwayController.addClones(clone, controller.thirdRenditions, cloneUris, baseUris);
                  // Marking the clone known here is what keeps a later manifest from adding it
                  // again.
                  knownPathways.add(cloneId);
                  ValueBox trackerHolder = controller.trackerHolder;
                  if (trackerHolder != null) {
                     ImmutableList builtCloneUris = cloneUris.build();
                     ImmutableList builtBaseUris = baseUris.build();
                     HashMap bundlesByUri = ((PlaylistTracker)trackerHolder.value).bundlesByUri;
                     // This check relies on the paired adds in the variant loop.
                     s2.a_2.t(builtCloneUris.size() == builtBaseUris.size());

                     for (int i = 0; i < builtCloneUris.size(); i++) {
                        // Each clone URI joins its base URI's bundle: the variant maps the clone
                        // id to the URI, a new loader is made for an unseen URI or an existing one
                        // gains the id, and the bundle is also indexed by the clone URI. Example:
                        // base u with clone u2 leaves bundlesByUri mapping both u and u2 to one
                        // bundle.
                        PathwayPlaylists playlists = (PathwayPlaylists)bundlesByUri.get(builtBaseUris.get(i));
                        playlists.getClass();
                        Uri uri = (Uri)builtCloneUris.get(i);
                        playlists.variant.pathwayUris.put(cloneId, uri);
                        HashMap loaders = playlists.loaders;
                        PlaylistLoader loader = (PlaylistLoader)loaders.get(uri);
                        if (loader == null) {
                           loaders.put(uri, new PlaylistLoader(playlists.owner, uri, cloneId));
                        } else {
                           loader.pathwayIds.add(cloneId);
                        }

                        bundlesByUri.put(uri, playlists);
                     }
                  }
               }
            }

            // Steering is stored after every clone is merged, and an update is scheduled even when
            // no clone was new.
            controller.steering = manifest.steering;
            controller.scheduleUpdate(-9223372036854775807L);
            break;
         }
         case 11: {
            ValueBox box = (ValueBox)this.target;
            r.k1_2 size = (r.k1_2)this.argument;
            ((FrameRenderer)box.value).sizeListener.onFrameSize(size);
            break;
         }
         case 12: {
            HandlerDispatcher item = (HandlerDispatcher)this.target;
            r.k1_2 size = (r.k1_2)this.argument;
            y.w_2 player = item.owner.a;
            // The size is stored before event 25 is sent, so listeners that read the player see
            // the new value.
            player.frameSize = size;
            player.m.d(25, new FrameSizeEvent(size));
            break;
         }
         case 13: {
            HandlerDispatcher item = (HandlerDispatcher)this.target;
            r.s_2 format = (r.s_2)this.argument;
            y.w_2 player = item.owner.a;
            // Stores the format, then reports analytics event 1017.
            player.streamFormat = format;
            z.f_2 analytics = player.r_3;
            analytics.O(analytics.N(), 1017, new w0.c_2(16));
            break;
         }
         case 14: {
            HandlerDispatcher item = (HandlerDispatcher)this.target;
            y.c_2 counters = (y.c_2)this.argument;
            synchronized (counters) {
            }
            y.w_2 player = item.owner.a;
            z.f_2 analytics = player.r_3;
            z.a_2 eventTime = analytics.eventTimeFor((PeriodId)analytics.periodTracker.readingPeriod);
            analytics.O(eventTime, 1020, new EventAction(eventTime, counters, 24));
            // The stored format is cleared only after event 1020 is reported with the counters.
            player.streamFormat = null;
            break;
         }
         case 15: {
            HandlerDispatcher item = (HandlerDispatcher)this.target;
            ListenerCall call = (ListenerCall)this.argument;
            y.t_2 callbacks = item.owner;
            ValueBox.dispatch(callbacks.a.secondaryListeners, call);
            break;
         }
         case 16: {
            TextureSurface textureSurface = (TextureSurface)this.target;
            SurfaceTexture texture = (SurfaceTexture)this.argument;
            SurfaceTexture oldTexture = textureSurface.texture;
            Surface oldSurface = textureSurface.surface;
            // The new surface is built and handed to every listener before the old texture and
            // surface are released, so listeners move off the old surface before it goes.
            Surface surface = new Surface(texture);
            textureSurface.texture = texture;
            textureSurface.surface = surface;

            // CopyOnWriteArrayList iterates a snapshot, so listeners added or removed during the
            // loop do not disturb it.
            for (y.t_2 callbacks : (CopyOnWriteArrayList<y.t_2>)textureSurface.listeners) {
               callbacks.a.setSurface(surface);
            }

            if (oldTexture != null) {
               oldTexture.release();
            }

            if (oldSurface != null) {
               oldSurface.release();
            }
            break;
         }
         case 17: {
            Context context = (Context)this.target;
            Latch latch = (Latch)this.argument;
            // The audio service goes into a static field before the latch opens, so threads
            // waiting on the latch find it set.
            AudioManagerHolder.audioManager = (AudioManager)context.getSystemService("audio");
            latch.open();
            break;
         }
         case 18: {
            d2.b_2 store = (d2.b_2)this.target;
            // store.e is replaced by the function's result and a task carrying that state is
            // built; if the handler's looper thread is no longer alive, the state is still updated
            // but nothing is posted.
            Object state = store.e = ((y.q_2)this.argument).apply(store.e);
            ValueTask task = new ValueTask(store, state, 1);
            u.f0_2 handlerWrapper = (u.f0_2)store.c;
            if (handlerWrapper.a.getLooper().getThread().isAlive()) {
               handlerWrapper.post(task);
            }
            break;
         }
         case 19: {
            NetworkTypeObserver observer = (NetworkTypeObserver)this.target;
            Context context = (Context)this.argument;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // Registers a receiver wrapping this observer for connectivity changes; kind 20
            // handles the filter and context it delivers.
            context.registerReceiver(new CodePointFilter(1, observer), intentFilter);
            break;
         }
         case 20: {
            CodePointFilter filter = (CodePointFilter)this.target;
            Context context = (Context)this.argument;
            NetworkTypeObserver observer = (NetworkTypeObserver)filter.owner;
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
            // Maps the active network to a network type code; 0 when it cannot be read.
            int networkType = 0;
            // A missing manager leaves networkType at 0.
            if (connectivityManager != null) {
               NetworkInfo networkInfo = null;
               boolean readable = true;
               // A SecurityException clears readable, which also leaves the result at 0.
               try {
                  networkInfo = connectivityManager.getActiveNetworkInfo();
               } catch (SecurityException e) {
                  readable = false;
               }

               if (readable) {
                  // With no active network, or one not connected, the result is 1.
                  if (networkInfo == null || !networkInfo.isConnected()) {
                     networkType = 1;
                  } else {
                     int type = networkInfo.getType();
                     if (type == 1) {
                        networkType = 2;
                     } else if (type == 6) {
                        networkType = 5;
                     } else if (type == 9) {
                        networkType = 7;
                     } else if (type != 0 && type != 4 && type != 5) {
                        networkType = 8;
                     } else {
                        // Examples: subtype 13 gives 5, subtype 2 gives 3, an unlisted subtype
                        // such as 16 gives 6, and 20 gives 9 only on SDK 29 or later, else 0.
                        switch (networkInfo.getSubtype()) {
                           case 1:
                           case 2:
                              networkType = 3;
                              break;
                           case 3:
                           case 4:
                           case 5:
                           case 6:
                           case 7:
                           case 8:
                           case 9:
                           case 10:
                           case 11:
                           case 12:
                           case 14:
                           case 15:
                           case 17:
                              networkType = 4;
                              break;
                           case 13:
                              networkType = 5;
                              break;
                           case 18:
                              networkType = 2;
                              break;
                           case 20:
                              networkType = Build.VERSION.SDK_INT >= 29 ? 9 : 0;
                              break;
                           default:
                              networkType = 6;
                              break;
                        }
                     }
                  }
               }
            }

            // On SDK 31 or later a result of 5 is not reported directly: a telephony callback is
            // registered and at once unregistered, and only if that throws does the observer get
            // 5; on success this case makes no updateType call.
            if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
               try {
                  TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
                  telephonyManager.getClass();
                  TelephonyListener listener = new TelephonyListener(observer);
                  telephonyManager.registerTelephonyCallback(observer.executor, listener);
                  telephonyManager.unregisterTelephonyCallback(listener);
               } catch (RuntimeException e) {
                  observer.updateType(5);
               }
            } else {
               observer.updateType(networkType);
            }
            break;
         }
         case 21: {
            WakeLockRelease release = (WakeLockRelease)this.target;
            AtomicBoolean pending = (AtomicBoolean)this.argument;
            ValueBox lockBox = release.holder;
            lockBox.getClass();
            // A thread is started only while release is still pending; kind 22 checks the flag
            // again under the lock box's monitor, so a flag cleared in between means no release.
            if (pending.get()) {
               (new Thread(new PlayerEventTask(lockBox, pending, 22), "ExoPlayer:WakeLockManager")).start();
            }
            break;
         }
         case 22: {
            ValueBox lockBox = (ValueBox)this.target;
            AtomicBoolean pending = (AtomicBoolean)this.argument;
            synchronized (lockBox) {
               if (pending.get()) {
                  PowerManager.WakeLock wakeLock = (PowerManager.WakeLock)lockBox.value;
                  // A box holding no wake lock is skipped.
                  if (wakeLock != null) {
                     wakeLock.release();
                  }
               }
            }
            break;
         }
         case 23: {
            CatalogStore ps = (CatalogStore) this.target;
            CatalogFetchTask tk = (CatalogFetchTask) this.argument;
            // The fetch starts only when the store is open and the task has not been cancelled.
            if (ps.closed == false && tk.cancelled == false) {
               ps.start((CatalogFetchTask)tk);
            }
            break;
         }
         case 24: {
            ImageLoader loader = (ImageLoader)this.target;
            Reference<?> viewRef = (WeakReference<?>)this.argument;
            // The view is held weakly; if it has been collected, nothing is cleared.
            ImageView view = (ImageView)viewRef.get();
            if (view != null) {
               loader.clearImage(view);
            }
            break;
         }
         case 25: {
            ImageLoader loader = (ImageLoader)this.target;
            ImageLoadTask task = (ImageLoadTask)this.argument;
            ArrayList views = task.waiters;
            int size = views.size();
            int index = 0;

            while (index < size) {
               Object ref = views.get(index);
               index++;
               // Any waiter view still alive keeps the task, and run returns at once.
               if (((WeakReference)ref).get() != null) {
                  return;
               }
            }

            // Only a task that has not started, is still the current one for its URL, and is
            // removed from pendingTasks or the executor is cancelled; the executor is tried only
            // when pendingTasks did not hold it.
            if (!task.started && loader.urlTasks.get(task.url) == task && (loader.pendingTasks.remove(task) || loader.executor.remove(task))) {
               loader.urlTasks.remove(task.url);
               task.cancelled.set(true);
            }
            break;
         }
         case 26: {
            ImageLoadTask task = (ImageLoadTask)this.target;
            BitmapEntry entry = (BitmapEntry)this.argument;
            ImageLoader loader = task.loader;
            if (loader.urlTasks.get(task.url) == task) {
               loader.urlTasks.remove(task.url);
            }

            // When task.finished is set, the URL's current elapsed time goes into failureTimes.
            if (task.finished) {
               loader.failureTimes.put(task.url, SystemClock.elapsedRealtime());
            }

            Activity activity = (Activity)loader.activityRef.get();
            boolean canShow;
            // The bitmap is shown only with an entry, an open loader, a live activity and an
            // unrecycled bitmap; otherwise views are still unlinked from the task but left
            // unchanged.
            if (entry != null && !loader.closed.get() && activity != null && !activity.isFinishing() && !activity.isDestroyed() && !entry.bitmap.isRecycled()) {
               canShow = true;
            } else {
               canShow = false;
            }

            ArrayList views = task.waiters;
            int size = views.size();
            int index = 0;

            while (index < size) {
               Object ref = views.get(index);
               index++;
               ImageView view = (ImageView)((WeakReference)ref).get();
               // A view now bound to another task is left alone, so this result cannot overwrite a
               // newer request.
               if (view != null && loader.viewTasks.get(view) == task) {
                  loader.viewTasks.remove(view);
                  if (canShow) {
                     // Animation is requested only when the view has no drawable yet and is shown.
                     ImageLoader.setBitmapAnimated(view, entry.bitmap, view.getDrawable() == null && view.isShown());
                  }
               }
            }

            // Clearing waiters drops the view references once delivery is done.
            task.waiters.clear();
            break;
         }
         case 27: {
            CatalogueView cv = (CatalogueView) this.target;
            View gr = (View) this.argument;
            cv.rootFrame.removeView(gr);
            break;
         }
         case 28: {
            CatalogueView cv = (CatalogueView) this.target;
            CatalogView view = (CatalogView) this.argument;
            // With more pages the page count resets to 0 and loading restarts; otherwise language
            // mode is turned off.
            if(view.hasMore) {
               view.pageCount = 0;
               view.load(false);
            } else {
               cv.setLanguageMode(false);
            }

            break;
         }
         // Every kind above 28 runs here, so the target must be a LoadRequest whose target is a
         // CatalogueView.
         default: {
            LoadRequest req = (LoadRequest) this.target;
            PageState state = (PageState) this.argument;
            ((CatalogueView) req.target).loadDubbedRail(state);
         }
      }
   }
}
