package app.core.net.ssl;

import javax.net.ssl.SSLSocketFactory;

/**
 * The v2 stack's name for {@link app.net.common.ssl.TlsSocketFactory}.
 */
public class TlsSocketFactory extends app.net.common.ssl.TlsSocketFactory {

    public TlsSocketFactory(SSLSocketFactory delegate) {
        super(delegate);
    }
}
