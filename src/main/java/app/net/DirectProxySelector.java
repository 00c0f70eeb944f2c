package app.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Proxy selector that always connects directly, with no proxy.
 */
public final class DirectProxySelector extends ProxySelector {
   public static final DirectProxySelector INSTANCE = new DirectProxySelector();

   private DirectProxySelector() {
   }

   public List select(URI uri) {
      if (uri == null) {
         // Null is refused, as ProxySelector requires.
         throw new IllegalArgumentException("uri must not be null");
      } else {
         return CollectionsKt.listOf(Proxy.NO_PROXY);
      }
   }

   /**
    * Nothing to retry, since no proxy is ever chosen.
    */
   public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
   }
}
