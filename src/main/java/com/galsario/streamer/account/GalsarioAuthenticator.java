/*
 * Account authenticator for one custom account type. When the system asks to add an account of
 * that type, it answers with a stored intent so the account manager starts that screen; every
 * other authenticator callback returns null. An instance reaches the system through
 * AuthenticatorService, which takes it from the application's AuthenticatorProvider.
 */
package com.galsario.streamer.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class GalsarioAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Account type string that addAccount answers for.
     */
    public static final String ACCOUNT_TYPE = "GALSARIO_ACCOUNT";

    /**
     * Intent returned under KEY_INTENT for every add request of ACCOUNT_TYPE; the same instance is
     * handed out on each request.
     */
    private final Intent intent;

    public GalsarioAuthenticator(Context context, Intent intent) {
        super(context);
        this.intent = intent;
    }

    @Nullable
    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String s) {
        return null;
    }

    @Nullable
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String s1, final String[] strings, final Bundle bundle) throws NetworkErrorException {
        // Only ACCOUNT_TYPE gets a result: a Bundle holding KEY_INTENT tells the account manager
        // to launch that intent rather than finish here. Any other type falls through to null.
        switch (accountType) {
            case ACCOUNT_TYPE: {
                final Bundle result = new Bundle();
                result.putParcelable(AccountManager.KEY_INTENT, intent);
                return result;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle bundle) throws NetworkErrorException {
        return null;
    }

    @Nullable
    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String s, final Bundle bundle) throws NetworkErrorException {
        return null;
    }

    @Nullable
    @Override
    public String getAuthTokenLabel(final String s) {
        return null;
    }

    @Nullable
    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] strings) throws NetworkErrorException {
        return null;
    }

    @Nullable
    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String s, final Bundle bundle) throws NetworkErrorException {
        return null;
    }
}
