/*
 * Runs the connection lifecycle of a TunnelService through fields shared with it, such as
 * stopping, connecting, underlyingNetwork, wireGuardProcess and retryCount. A failed connect
 * schedules the default mode, which takes the wake lock and submits mode 0, and mode 0 releases
 * that lock when it finds no network, finds nothing changed, or connects. Modes 1 and 2 stop the
 * service when renewal or a health check fails, and mode 3 loops on the protect socket until
 * stopping is set.
 */
package app.ui;

import android.net.LocalSocket;
import android.net.Network;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.system.Os;

import hev.htproxy.TProxyService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.calnorix.geny.TunnelService;

import org.json.JSONObject;

// Worker of the tunnel service: mode 0 connects, 1 renews the session, 2 checks the running tunnel,
// 3 serves socket requests from local clients, any other mode starts a new connect attempt.
public final class TunnelTask implements Runnable {
  public final int mode;
  public final TunnelService service;

  public TunnelTask(TunnelService service, int mode) {
    this.mode = mode;
    this.service = service;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0: {
        TunnelService tunnel = this.service;
        if (!tunnel.stopping.get()) {
          if (!tunnel.established) break;
          ArrayList<Network> arrayList = tunnel.candidateNetworks();
          int count = arrayList.size();
          String string = null;
          Network network = null;
          // Takes the first candidate whose IPv4 lookup succeeds; a failed lookup resets network,
          // so it ends null if every candidate fails.
          for (int i = 0; i < count; i++) {
            network = (Network) arrayList.get(i);
            try {
              string = tunnel.ipv4Address(network);
              break;
            } catch (IOException iOException) {
              network = null;
            }
          }

          Process process = tunnel.wireGuardProcess;
          if (network == null) {
            // Teardown is skipped only while already connecting with no WireGuard process, so
            // later passes without a network do not repeat it.
            if (!tunnel.connecting || process != null) {
              tunnel.connecting = true;
              tunnel.underlyingNetwork = null;
              tunnel.localAddress = null;
              TunnelService.stopSharing(0L);
              tunnel.stopWireGuard();
              try {
                tunnel.setUnderlyingNetworks(null);
              } catch (RuntimeException e) {
              }

              if (!tunnel.stopping.get()) tunnel.setState("waiting");
            }
            tunnel.setWakeLock(false);
            break;
          }

          // The same network, the same address and a live process mean nothing changed, so no
          // reconnect is made.
          if (!tunnel.connecting && network.equals(tunnel.underlyingNetwork) && string.equals(tunnel.localAddress) && process != null && process.isAlive()) {
            tunnel.setWakeLock(false);
            break;
          }
          Throwable failure;
          try {
            // This is cleared first so the check after the catches reflects only this attempt.
            DeviceAuth.signingKeyInvalid = false;
            tunnel.connect(network, string);
            tunnel.retryCount = 0;
            tunnel.setWakeLock(false);
            break;
          } catch (CancellationException e) {
            // No retry, no error notification
            break;
          } catch (HotspotException | NetworkIoException e) {
            // No retry
            tunnel.stop(true);
            break;
          } catch (PositionException e) {
            TunnelHelper.recordError(e);
            tunnel.stop(true);
            break;
          } catch (Exception e) {
            failure = e;
          } catch (LinkageError e) {
            failure = e;
          }

          // An IoWrapperException, or an exact IOException while the signing key is flagged
          // invalid, is recorded as a new IoWrapperException and stops the service without a
          // retry.
          if (failure instanceof IoWrapperException || DeviceAuth.signingKeyInvalid && failure.getClass() == IOException.class) {
            TunnelHelper.recordError(new IoWrapperException(null));
            tunnel.stop(true);
            break;
          }
          tunnel.stopWireGuard();
          if (tunnel.stopping.get()) break;
          // The shift clamps retryCount to 1..5: a count of 1 waits 2000 ms, 4 waits 16000, and 5
          // or more gives 32000, capped to 30000. The retry runs the default mode, and a rejected
          // schedule is dropped.
          try {
            // Retry with exponential backoff, capped at 30 seconds
            tunnel.scheduler.schedule(new TunnelTask(tunnel, 4),
                Math.min(30000L, 1000L << Math.min(Math.max(++tunnel.retryCount, 1), 5)),
                TimeUnit.MILLISECONDS);
          } catch (RejectedExecutionException e) {
          }
        }
        break;
      }
      case 1:
        if (!this.service.stopping.get()) {
          // Only a BaseIOException ends the session, after a best-effort device sync; other
          // exceptions leave it running.
          try {
            new DeviceAuth(this.service).renewSession(this.service.wifiRequested);
          } catch (BaseIOException e) {
            TunnelHelper.recordError(e);
            try {
              DeviceAuth auth = new DeviceAuth(this.service);
              auth.syncDevice();
            } catch (Exception syncE) {
            }

            this.service.stop(true);
          } catch (Exception ignored) {
          }
        }
        break;
      case 2:
        if (!this.service.stopping.get()) {
          boolean screenOn = true;
          try {
            PowerManager pm = this.service.powerManager;
            if (pm != null && !pm.isInteractive()) {
              // While the screen is off, only every tenth check runs
              int count = this.service.failureCount++;
              if (count % 10 != 0) break;
              screenOn = false;
            }
          } catch (RuntimeException e) {
          }

          if (screenOn) this.service.failureCount = 0;
          try {
            boolean connecting = this.service.connecting;
            Process process = this.service.wireGuardProcess;
            // The check passes only while the native proxy runs and the service is either
            // connecting or has a live WireGuard process.
            if (TProxyService.TProxyIsRunning() && (connecting || process != null && process.isAlive())) {
              if (UpdateHelper.isDebuggerAttached()) {
                TunnelHelper.running = true;
                this.service.stop(true);
              } else {
                // The /ready probe runs only once connecting is over; NetworkIoException and
                // PositionException stop the service, and other IOExceptions are ignored.
                if (!connecting) {
                  try {
                    this.service.verify_secrets(TunnelHelper.fetchLocalJson("/ready", 1000));
                  } catch (NetworkIoException e) {
                    this.service.stop(true);
                    break;
                  } catch (PositionException e) {
                    TunnelHelper.recordError(e);
                    this.service.stop(true);
                    break;
                  } catch (IOException ignored) {
                  }
                }

                long[] stats = TProxyService.TProxyGetStats();
                synchronized (TunnelService.GENY_STATE_LOCK) {
                  // Only a four-entry array is used, taking entries 1 and 3; max keeps each total
                  // from dropping when a reading is lower.
                  if (stats != null && stats.length == 4) {
                    // Monotonically increasing totals, NOT a moving rate.
                    TunnelService.tunnelRxTotal = Math.max(TunnelService.tunnelRxTotal, stats[1]);
                    TunnelService.tunnelTxTotal = Math.max(TunnelService.tunnelTxTotal, stats[3]);
                  }
                }

                HotspotSession session = TunnelService.shareManager;
                if (session != null) {
                  session.pollStatus();
                }
                this.service.updateShareNotification();
              }
            } else {
              this.service.stop(true);
            }
          } catch (Exception e) {
            this.service.stop(true);
          } catch (LinkageError e) {
            this.service.stop(true);
          }
        }
        break;
      case 3: {
        TunnelService tunnel = this.service;
        while (true) {
          if (tunnel.stopping.get()) break;
          // Try-with-resources closes each accepted socket, the 3000 ms timeout bounds its reads,
          // and stopping is rechecked only between connections.
          try (LocalSocket sock = tunnel.protectServer.accept()) {
            sock.setSoTimeout(3000);
            android.net.Credentials creds = sock.getPeerCredentials();
            // Only clients running under this app's uid are served
            if (creds.getUid() != android.os.Process.myUid()) {
              continue;
            }

            // One action byte comes first, and LocalSocket exposes the descriptors sent with it
            // only after this read. End of stream (-1) falls into the descriptor branch and is
            // answered 0.
            int action = sock.getInputStream().read();
            if (action == 2) {
              DataInputStream ds = new DataInputStream(sock.getInputStream());
              // A request is a big-endian int length of 1..2048 bytes followed by UTF-8 JSON; any
              // other length throws before a reply. The reply is the signature length followed by
              // its bytes.
              int len = ds.readInt();
              if (len < 1 || len > 2048) {
                throw new IOException();
              }
              byte[] payload = new byte[len];
              ds.readFully(payload);
              JSONObject payloadObj = new JSONObject(new String(payload, StandardCharsets.UTF_8));
              DeviceAuth relayAuth = new DeviceAuth(tunnel);
              byte[] sig = relayAuth.signRelayRequest(payloadObj);
              DataOutputStream out = new DataOutputStream(sock.getOutputStream());
              out.writeInt(sig.length);
              out.write(sig);
              out.flush();
            } else {
              FileDescriptor[] fds = sock.getAncillaryFileDescriptors();
              boolean safe = false;

              try {
                Network bound = tunnel.underlyingNetwork;
                // Action 1 needs an underlying network and action 3 does not; both need exactly
                // one descriptor and a running service, otherwise the reply is 0.
                if ((action == 1 && bound != null || action == 3) && fds != null && fds.length == 1 && !tunnel.stopping.get()) {
                  // The duplicate gives protect its own int descriptor. It is closed afterwards,
                  // and on failure it is closed before the rethrow, with any close error
                  // suppressed.
                  ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fds[0]);

                  try {
                    if (tunnel.protect(pfd.getFd())) {
                      if (action == 1) {
                        bound.bindSocket(fds[0]);
                      }

                      safe = true;
                    } else {
                      tunnel.abortConnection();
                    }
                  } catch (Throwable error) {
                    if (pfd != null) {
                      try {
                        pfd.close();
                      } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                      }
                    }

                    throw error;
                  }

                  pfd.close();
                }
              } finally {
                // Received descriptors are closed on every path; these are this process's copies,
                // not the peer's.
                if (fds != null) {
                  for (FileDescriptor jfd : fds) {
                    try {
                      Os.close(jfd);
                    } catch (Exception ignored) {
                    }
                  }
                }
              }

              sock.getOutputStream().write(safe ? 1 : 0);
            }
          } catch (Exception e) {
            // An error ends the loop only once stopping is set; otherwise the next client is
            // accepted.
            if (tunnel.stopping.get()) break;
          }
        }

        return;
      }
      default: {
        TunnelService tunnel = this.service;
        // Clears switchScheduled and takes the wake lock before handing a connect pass to the
        // executor; a rejected submit is ignored.
        tunnel.switchScheduled.set(false);
        tunnel.setWakeLock(true);
        try {
          tunnel.executor.execute(new TunnelTask(tunnel, 0));
        } catch (RejectedExecutionException ignored) {
        }
        break;
      }
    }
  }
}
