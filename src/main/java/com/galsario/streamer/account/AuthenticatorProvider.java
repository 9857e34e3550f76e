/*
 * Lets the application hand one shared authenticator instance to the account service.
 */
package com.galsario.streamer.account;

public interface AuthenticatorProvider {
    GalsarioAuthenticator getAuthenticator();
}
