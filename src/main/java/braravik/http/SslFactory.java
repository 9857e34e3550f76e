/*
 * Builds an SSL socket factory through Android's SSLCertificateSocketFactory.getInsecure, pairing
 * a 15000 ms handshake timeout with a session cache tied to the given context.
 */
package braravik.http;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import javax.net.ssl.SSLSocketFactory;

public class SslFactory {
    public static SSLSocketFactory createInsecureSocketFactory(Context context) {
        // Socket factory without certificate validation, with a session cache
        long timeout = 15000;
        android.net.SSLSessionCache sslSessionCache = new SSLSessionCache(context);
        return SSLCertificateSocketFactory.getInsecure((int)timeout, sslSessionCache);
    }
}
