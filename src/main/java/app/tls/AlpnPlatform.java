/*
 * Gives OkHttp ALPN support by calling SSLParameters.setApplicationProtocols and
 * SSLSocket.getApplicationProtocol through reflection, so the class loads even where those methods
 * are absent. create looks both methods up once. The instance then sets the protocol list on each
 * socket before the handshake and reads the negotiated choice after it.
 */
package app.tls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;

/**
 * Platform that uses SSLParameters.setApplicationProtocols and SSLSocket.getApplicationProtocol
 * through reflection.
 */
final class AlpnPlatform extends Platform {
  final Method setApplicationProtocolsMethod;
  final Method getApplicationProtocolMethod;

  public AlpnPlatform(Method setApplicationProtocolsMethod, Method getApplicationProtocolMethod) {
    this.setApplicationProtocolsMethod = setApplicationProtocolsMethod;
    this.getApplicationProtocolMethod = getApplicationProtocolMethod;
  }

  /**
   * Returns null when either method is missing, leaving the caller to pick another platform.
   */
  public static AlpnPlatform create() {
    try {
      Method setApplicationProtocols =
          SSLParameters.class.getMethod("setApplicationProtocols", String[].class);
      Method getApplicationProtocol = SSLSocket.class.getMethod("getApplicationProtocol");
      return new AlpnPlatform(setApplicationProtocols, getApplicationProtocol);
    } catch (NoSuchMethodException ignored) {
      return null;
    }
  }

  @Override public void configureTlsExtensions(
      SSLSocket sslSocket, String hostname, List<Protocol> protocols) {
    try {
      SSLParameters parameters = sslSocket.getSSLParameters();
      List<String> names = alpnProtocolNames(protocols);
      // getSSLParameters hands back a separate object, so the list takes effect only after
      // setSSLParameters writes it back.
      setApplicationProtocolsMethod.invoke(
          parameters, new Object[] { names.toArray(new String[names.size()]) });
      sslSocket.setSSLParameters(parameters);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new AssertionError();
    }
  }

  @Override public String getSelectedProtocol(SSLSocket socket) {
    try {
      String protocol = (String) getApplicationProtocolMethod.invoke(socket);

      // JSSE returns an empty string when ALPN was not used and null before negotiation; both map
      // to null here.
      return protocol != null && !protocol.equals("")
          ? protocol
          : null;
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new AssertionError();
    }
  }
}
