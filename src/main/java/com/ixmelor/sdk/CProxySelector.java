/*
 * Routes each URI directly, through one local HTTP proxy, or to a wrapped fallback selector. The
 * choice depends on a static enabled flag, the SDK's own hosts, a health-probe URL and a
 * host-pattern mode. The proxy list and the enabled flag are static, so setProxies and setEnabled
 * affect every instance, and constructing an instance turns enabled on. In modes other than ALL,
 * the constructor compiles the wildcard host patterns once, and select tests the lowercased host
 * against them in list order, where the first match decides.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CProxySelector extends ProxySelector {

  private static final String TAG = CProxySelector.class.getSimpleName();
  
  private static String probeUrl = "http://127.0.0.1:2";
  
  private ProxySelector defaultSelector;

  private int mode;

  private List<Pattern> patterns = new ArrayList<Pattern>();

  /**
   * Static and shared by all instances; setProxies replaces its contents with exactly one entry,
   * and select hands out copies of it rather than the list itself.
   */
  private static List<Proxy> proxies = new ArrayList<Proxy>();

  private static boolean enabled = false;

  private List<Proxy> directList = new ArrayList<Proxy>();

  public CProxySelector(ProxySelector defaultSelector, int mode, List<String> proxyHosts) {
    if ( defaultSelector == null ) {
      this.defaultSelector = ProxySelector.getDefault();
    } else {
      this.defaultSelector = defaultSelector;
    }
    this.mode = mode;
    if (this.mode != ProxyMode.ALL) {
      for (int i = 0; i < proxyHosts.size(); i++) {
        patterns.add(hostToPattern(proxyHosts.get(i)));
      }
    }
    enabled = true;
    directList.add(Proxy.NO_PROXY);
  }

  public static void setProxies(Proxy proxy) {
    proxies.clear();
    proxies.add(proxy);
  }
  
  /**
   * Builds an anchored regex over the lowercased host: '*' becomes a run of one or more host
   * characters (dots included) and '.' is escaped, so "*.cdn.com" matches "img.cdn.com" and
   * "a.b.cdn.com" but not "cdn.com"; other characters are appended unescaped.
   */
  private static Pattern hostToPattern(String host) {
    StringBuilder hostPatternPieces = new StringBuilder();
    hostPatternPieces.append("^");
    for (char c : host.toLowerCase().toCharArray()) {
      if (c == '*') {
        hostPatternPieces.append("[a-zA-Z0-9-_\\.]+");
      } else {
        if (c == '.') {
          hostPatternPieces.append("\\.");
        } else {
          hostPatternPieces.append(c);
        }
      }
    }
    hostPatternPieces.append("$");
    return Pattern.compile(hostPatternPieces.toString());
  }

  /**
   * Enabling takes effect only while the client reports acceleration enabled; otherwise the flag
   * is forced off whatever is passed.
   */
  public static void setEnabled(boolean e) {
    if (IxmelorClient.getInstance().accelerationEnabled) {
      enabled = e;
    } else {
      enabled = false;
    }
  }

  @Override
  public List<Proxy> select(URI uri) {
    // While disabled every URI goes direct, including the health-probe URL.
    if (!enabled) {
      return directList;
    }
    
    if (uri == null) {
      if (defaultSelector != null) {
        return defaultSelector.select(uri);
      }
      return null;
    }
    
    String sUri = uri.toString();

    // This is a substring test on the whole lowercased URI, so a match in the path or query counts
    // as well as one in the host.
    if ( sUri.toLowerCase().contains("sdkvendor.example") || sUri.toLowerCase().contains("sdkvendor-net.example")
        || sUri.toLowerCase().contains("ixmelor.net") ) {
      // Don't intercept requests to the SDK's own hosts, except HTTPS test probes
      if ( !(sUri.toLowerCase().contains("probe") && sUri.toLowerCase().contains("httpstest")) ) {
        return new ArrayList<Proxy>(directList);
      }
    }

    // The health probe, with or without its trailing slash, always goes to the local proxy, so the
    // monitor checks the proxy itself.
    if (sUri.equals(probeUrl) || sUri.equals(probeUrl + "/")) {
      return new ArrayList<Proxy>(proxies);
    }
    
    // Until setProxies has run the list is empty, so requests fall back to the wrapped selector,
    // or go direct if there is none.
    if ( proxies.isEmpty() ) {
      if (defaultSelector != null) {
        return defaultSelector.select(uri);
      }
      return new ArrayList<Proxy>(directList);
    }

    if (mode == ProxyMode.ALL) {
      return new ArrayList<Proxy>(proxies);
    }
    
    // In EXCLUDE mode a matching host goes direct and an unmatched one is proxied; in any other
    // non-ALL mode a match is proxied and a miss goes direct.
    String host = uri.getHost();
    for (Pattern p : patterns) {
      Matcher m = p.matcher(host.toLowerCase());
      if (m.matches()) {
        if (mode == ProxyMode.EXCLUDE) {
          return new ArrayList<Proxy>(directList);
        }
        return new ArrayList<Proxy>(proxies);
      }
    }
    if (mode == ProxyMode.EXCLUDE) {
      return new ArrayList<Proxy>(proxies);
    }
    return new ArrayList<Proxy>(directList);
  }

  /**
   * Failures are ignored here and do not change later selections.
   */
  @Override
  public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {

  }
}
