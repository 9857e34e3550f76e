package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import app.braravik.task.CloudTasksTest;
import backend.Backend;
import com.galsario.streamer.account.AuthenticatorService;
import com.galsario.streamer.oobe.FirstOOBEActivity;
import com.galsario.streamer.oobe2.CreateAccountFragment;
import com.galsario.streamer.oobe2.ResetFragment;
import com.galsario.streamer.ui.PortalActivity;
import com.galsario.streamer.wavelink.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app as its launcher starts it, on a device with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.ServiceBinding.class)
public class StreamerAppTest {
    Backend backend;
    DeviceHost host;

    @Before
    public void setUp() throws Exception {
        backend = CloudTasksTest.startBackend("{}");
        System.setProperty("braravik.bestatus.url", backend.getUrl() + "/");
        host = new DeviceHost();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    StreamerApp app() {
        return (StreamerApp) host.app;
    }

    @Test
    public void aNewInstallOpensOnFirstRunSetupAndAcceptingLeadsToSignIn() throws Exception {
        Activity shown = host.run(host.launch(), 4);
        assertTrue(shown instanceof FirstOOBEActivity);

        shown.findViewById(R.id.oobe_button2).performClick();
        assertFalse(app().getPreferences().isFirstRun());
        shown = host.run(shown, 1);
        assertTrue(shown instanceof PortalActivity);
        assertTrue(shown.findViewById(R.id.login_btn).isShown());
    }

    @Test
    public void decliningTheTermsClosesSetupAndKeepsItForNextTime() throws Exception {
        Activity shown = host.run(host.launch(), 4);
        shown.findViewById(R.id.oobe_button1).performClick();
        assertTrue(shown.isFinishing());
        assertTrue(app().getPreferences().isFirstRun());
    }

    @Test
    public void aProvisionedDeviceConfiguresItselfSignsInAndShowsTheMainScreen() throws Exception {
        host.provision(backend.getUrl(), "demo@example.com:demo-pass");
        Activity shown = host.run(host.launch(), 6);

        assertTrue(shown instanceof MainActivity);
        assertEquals("demo@example.com", ((TextView) shown.findViewById(R.id.main_account_info_content)).getText().toString());
        StreamerService service = host.service(StreamerService.class);
        assertTrue(service.getServiceStatus().isStarted());
        assertTrue(backend.server(app().getBraravikContext().getConfig().uuid).get("online").getAsBoolean());
        assertEquals(app().getPreferences().getDeviceName(), text(shown, R.id.main_device_name));
        assertEquals(app().getString(R.string.main_session_idle), text(shown, R.id.main_session_content));

        DeviceHost.nativeCall(service.onBind(new Intent()), "onSessionStart", 1, 2, false, "Helpdesk");
        host.run(shown, 1);
        assertEquals("Helpdesk", text(shown, R.id.main_session_content));
    }

    @Test
    @Config(shadows = DeviceHost.InsecureSocketFactory.class)
    public void aProvisionedDeviceWithoutCertificateChecksSignsInBehindASelfSignedServer() throws Exception {
        backend.stop();
        backend = CloudTasksTest.startBackendBehindHttps();
        host.provision(backend.getUrl(), "demo@example.com:demo-pass");
        host.run(host.launch(), 6);

        assertTrue(host.service(StreamerService.class).getServiceStatus().isStarted());
        assertTrue(backend.server(app().getBraravikContext().getConfig().uuid).get("online").getAsBoolean());
    }

    @Test
    public void anOnPremisesHeartbeatCarriesTheSessionsAuthMode() throws Exception {
        host.provision(backend.getUrl(), "demo@example.com:demo-pass");
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.pref_key_user_security_spid), true).commit();
        host.run(host.launch(), 6);

        assertEquals(1, backend.server(app().getBraravikContext().getConfig().uuid).get("force_auth").getAsInt());
    }

    static String text(Activity shown, int id) {
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    @Test
    public void signingInWithAnOnPremisesServerReachesTheMainScreen() throws Exception {
        app().getPreferences().setFirstRun(false);
        Activity shown = host.run(host.launch(), 4);
        shown.findViewById(R.id.switch_backend).performClick();
        shown = host.run(shown, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown = host.run(shown, 1);

        EditText email = shown.findViewById(R.id.email_edit);
        email.setText("");
        ((EditText) shown.findViewById(R.id.pwd_edit)).setText("demo-pass");
        ((EditText) shown.findViewById(R.id.sc_addr_edit)).setText(backend.getUrl());
        assertFalse("an empty e-mail is refused", shown.findViewById(R.id.login_btn).isEnabled());

        email.setText("demo@example.com");
        shown.findViewById(R.id.login_btn).performClick();
        shown = host.run(shown, 6);
        assertTrue(shown instanceof MainActivity);
        assertTrue(host.service(StreamerService.class).getServiceStatus().isStarted());
    }

    @Test
    public void signingInManuallyOnAProvisionedDeviceUsesTheApiOfTheFormsKind() throws Exception {
        host.provision(backend.getUrl(), "demo@example.com:not-it");
        Activity shown = openHostedSignIn();
        shown.findViewById(R.id.portal_config_manual_login).performClick();
        shown = host.run(shown, 1);
        ((EditText) shown.findViewById(R.id.email_edit)).setText("demo@example.com");
        ((EditText) shown.findViewById(R.id.pwd_edit)).setText("demo-pass");
        shown.findViewById(R.id.login_btn).performClick();
        shown = host.run(shown, 6);

        assertTrue(shown instanceof MainActivity);
        assertTrue("hosted, over the v3 API", app().getAgentAuthManager().getCurrent().getBraravikContext().isRemoteEnabled());
    }

    /** The hosted sign-in screen, with the API setting on the stand-in. */
    Activity openHostedSignIn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("KEY_API_URL", backend.getUrl()).commit();
        app().getPreferences().setFirstRun(false);
        return host.run(host.launch(), 4);
    }

    @Test
    public void contactOnTheHostedSignInScreenWritesToSupport() throws Exception {
        Activity shown = openHostedSignIn();
        Shadows.shadowOf(shown).clickMenuItem(R.id.menu_contact);

        assertEquals(Intent.ACTION_SENDTO, Shadows.shadowOf(shown).getNextStartedActivity().getAction());
    }

    static <T> T shownDialog(Activity activity, Class<T> type) {
        for (Object fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void creatingAHostedAccountSignsUpAndSavesIt() throws Exception {
        Activity shown = openHostedSignIn();
        shown.findViewById(R.id.create_account).performClick();
        host.run(shown, 1);
        ((EditText) shown.findViewById(R.id.email_edit)).setText("demo@example.com");
        ((EditText) shown.findViewById(R.id.pwd_edit)).setText("new-pass-1");
        ((EditText) shown.findViewById(R.id.repwd_edit)).setText("new-pass-1");
        shown.findViewById(R.id.create_btn).performClick();
        host.runUntil(shown, () -> shownDialog(shown, CreateAccountFragment.CreateErrorDialog.class) != null, 10);
        assertTrue("a refused address can be corrected", shown.findViewById(R.id.email_edit).isEnabled());

        ((EditText) shown.findViewById(R.id.email_edit)).setText("New@Example.com");
        shown.findViewById(R.id.create_btn).performClick();
        host.runUntil(shown, () -> shownDialog(shown, CreateAccountFragment.CreateSuccessDialog.class) != null, 10);

        assertNotNull(shownDialog(shown, CreateAccountFragment.CreateSuccessDialog.class));
        assertEquals("new@example.com", app().getPreferenceStore().loadStoredAccount().userName);
    }

    @Test
    public void aPasswordResetForAnUnknownAddressShowsTheServersAnswer() throws Exception {
        Activity shown = openHostedSignIn();
        shown.findViewById(R.id.pwd_forgot).performClick();
        host.run(shown, 1);
        ((EditText) shown.findViewById(R.id.email_edit)).setText("nobody@example.com");
        shown.findViewById(R.id.send_btn).performClick();
        host.runUntil(shown, () -> shownDialog(shown, ResetFragment.ErrorDialogFragment.class) != null, 10);

        ResetFragment.ErrorDialogFragment error = shownDialog(shown, ResetFragment.ErrorDialogFragment.class);
        assertEquals("No account for nobody@example.com", error.getArguments().getString("message"));
    }

    /** "Add account" in the system settings, as the account manager asks the app's authenticator. */
    @Test
    public void addingTheAppsAccountInSystemSettingsOpensTheSignInScreen() throws Exception {
        Shadows.shadowOf(host.app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                host.service(AuthenticatorService.class).onBind(new Intent("android.accounts.AccountAuthenticator")));
        Bundle[] results = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) {
                results[0] = value;
            }

            public void onRequestContinued() {
            }

            public void onError(int errorCode, String errorMessage) {
            }
        }, "GALSARIO_ACCOUNT", null, null, new Bundle());

        Intent signIn = results[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(PortalActivity.class.getName(), signIn.getComponent().getClassName());
    }
}
