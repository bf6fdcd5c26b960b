package app.ui;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Only hands out TLS sockets whose connected peer address is not refused by
 * UrlGuard.isPrivateAddress.
 */
public final class PeerCheckedSocketFactory extends SSLSocketFactory {
  public final SSLSocketFactory delegate;

  public PeerCheckedSocketFactory(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  public static void checkPeer(Socket socket) throws PeerRefusedException {
    if (socket == null || !socket.isConnected()
        || UrlGuard.isPrivateAddress(socket.getInetAddress())) {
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
    if (UrlGuard.isPrivateAddress(host)) throw new PeerRefusedException("Peer refused");
    Socket socket = delegate.createSocket(host, port);
    checkPeer(socket);
    return socket;
  }

  @Override
  public Socket createSocket(
      InetAddress host, int port, InetAddress local, int localPort) throws IOException {
    if (UrlGuard.isPrivateAddress(host)) throw new PeerRefusedException("Peer refused");
    Socket socket = delegate.createSocket(host, port, local, localPort);
    checkPeer(socket);
    return socket;
  }

  @Override
  public Socket createSocket() throws java.net.SocketException {
    // Un socket non connecté ne peut pas être vérifié. Refused the way SocketFactory itself does,
    // so HTTPS clients fall back to a connected socket layered through the checked method above.
    java.net.SocketException refused = new java.net.SocketException("Unconnected TLS socket refused");
    refused.initCause(new UnsupportedOperationException());
    throw refused;
  }
}
