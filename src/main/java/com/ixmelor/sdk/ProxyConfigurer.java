package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

public class ProxyConfigurer implements Callable<Boolean> {

  public static final String TAG = ProxyConfigurer.class.getSimpleName();

  private Proxy proxy;

  private int mode;

  private List<String> proxyHosts;

  public ProxyConfigurer(int proxyPort, int mode, List<String> proxyHosts) {
    proxy = createProxy(proxyPort);
    this.mode = mode;
    this.proxyHosts = proxyHosts;
  }

  public static Proxy createProxy(int port) {
    // Port 0 means no proxy is available; configure() then returns false.
    if (port == 0) {
      return null;
    }
    InetSocketAddress isa = InetSocketAddress.createUnresolved("127.0.0.1", port);
    return new Proxy(Proxy.Type.HTTP, isa);
  }

  public final Boolean configure() {

    if ( proxy != null ) {
      // Installs the selector only once; later calls keep the existing chain but still return
      // true.
      if ( !(ProxySelector.getDefault() instanceof CProxySelector) ) {
        ProxySelector proxySelector = new CProxySelector(ProxySelector.getDefault(), mode, proxyHosts);
        // The proxy list is static, so it is set before the new selector becomes the default.
        CProxySelector.setProxies(proxy);
        ProxySelector.setDefault(proxySelector);
      }
      return true;
    }

    return false;
  }

  @Override
  public Boolean call() {
    return configure();
  }
  
}
