package app.ui;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Only hands out TLS sockets whose connected peer address is accepted by
 * UrlGuard.isPrivateAddress.
 */
public final class PeerCheckedSocketFactory extends SSLSocketFactory {
  public final SSLSocketFactory delegate;

  public PeerCheckedSocketFactory(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  public static void checkPeer(Socket socket) throws PeerRefusedException {
    if (!UrlGuard.isPrivateAddress(
        socket != null && socket.isConnected() ? socket.getInetAddress() : null)) {
      if (socket != null)
        try {
          // The refused socket is closed before throwing, so it does not stay open.
          socket.close();
        } catch (IOException ignored) {
          // Ignoré.
        }
      throw new PeerRefusedException("Peer refused");
    }
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException {
    // The socket being layered is already connected, so it is checked before TLS is put on top.
    checkPeer(socket);
    return delegate.createSocket(socket, host, port, autoClose);
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    Socket socket = delegate.createSocket(host, port);
    // The delegate connects while creating the socket, so the actual peer is checked after
    // creation.
    checkPeer(socket);
    return socket;
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress local, int localPort)
      throws IOException {
    Socket socket = delegate.createSocket(host, port, local, localPort);
    checkPeer(socket);
    return socket;
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    // Refuse l'adresse avant même de se connecter.
    if (!UrlGuard.isPrivateAddress(host)) throw new PeerRefusedException("Peer refused");
    Socket socket = delegate.createSocket(host, port);
    checkPeer(socket);
    return socket;
  }

  @Override
  public Socket createSocket(
      InetAddress host, int port, InetAddress local, int localPort) throws IOException {
    if (!UrlGuard.isPrivateAddress(host)) throw new PeerRefusedException("Peer refused");
    Socket socket = delegate.createSocket(host, port, local, localPort);
    checkPeer(socket);
    return socket;
  }

  @Override
  public Socket createSocket() throws PeerRefusedException {
    // Un socket non connecté ne peut pas être vérifié.
    throw new PeerRefusedException("Unconnected TLS socket refused");
  }
}
