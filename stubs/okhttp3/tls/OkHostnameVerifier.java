// Stand-in for okhttp3.tls.OkHostnameVerifier (the served okhttp-tls 3.14.9 has no such class):
// a HostnameVerifier that hands on to OkHttp's own okhttp3.internal.tls.OkHostnameVerifier.
package okhttp3.tls;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class OkHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String host, SSLSession session) {
        return okhttp3.internal.tls.OkHostnameVerifier.INSTANCE.verify(host, session);
    }
}
