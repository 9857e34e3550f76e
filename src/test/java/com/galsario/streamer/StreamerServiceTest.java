package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import app.braravik.task.BraravikTask;
import app.braravik.task.CloudTasksTest;
import backend.Backend;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.AgentAuth;
import com.galsario.streamer.agent.AgentAuth2;
import com.galsario.streamer.agent.AgentAuthResult;
import com.galsario.streamer.agent.AgentSession;
import com.galsario.streamer.agent.LoginServiceClient;
import com.galsario.streamer.preference.PreferenceViewActivity;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.wavelink.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The streamer service as the app starts it: boot, hosted sign-in, commands and sessions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.ServiceBinding.class)
public class StreamerServiceTest {
    Backend backend;
    DeviceHost host;
    StreamerApp app;

    @Before
    public void setUp() throws Exception {
        backend = CloudTasksTest.startBackend("{}");
        System.setProperty("braravik.bestatus.url", backend.getUrl() + "/");
        host = new DeviceHost();
        app = (StreamerApp) host.app;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A hosted account the user saved, with the hosted API setting on the stand-in; then the device boots. */
    StreamerService bootWith(String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_API_URL", backend.getUrl()).commit();
        ServerAccount account = new ServerAccount.Builder()
                .setUserName("demo@example.com").setPassword(password).setServerAddress(backend.getUrl())
                .setType(ServerAccount.ServerType.HOSTED).build();
        app.getPreferenceStore().saveAccountToPrefs(account, true);
        new BootCompleteBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.run(null, 3);
        return host.service(StreamerService.class);
    }

    String device() {
        return app.getBraravikContext().getRemoteConfig().getDevUuid();
    }

    @Test
    public void bootSignsInToTheHostedApiAndStartsTheServer() throws Exception {
        StreamerService service = bootWith("demo-pass");
        host.runUntil(null, () -> service.getServiceStatus().isStarted(), 10);

        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STARTED, service.getServiceStatus().state);
        assertTrue(app.getAgentAuthManager().isLogged());
        assertTrue(backend.server(device()).get("online").getAsBoolean());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aWrongPasswordFailsAsAnAuthFailure() throws Exception {
        List<AgentAuthResult> states = new ArrayList<>();
        new LoginServiceClient(app) {
            @Override
            public void onStateChanged(AgentAuthResult state) {
                states.add(state);
            }
        };
        StreamerService service = bootWith("not-it");
        host.runUntil(null, () -> !states.isEmpty() && states.get(states.size() - 1).getState() == AgentAuth.AgentAuthState.FAILED, 10);

        assertFalse(service.getServiceStatus().isStarted());
        AgentAuthResult failure = states.get(states.size() - 1);
        assertEquals(AgentAuth.AgentAuthState.FAILED, failure.getState());
        assertEquals(BraravikTask.RESULT_AUTHFAIL, failure.getErrorReason());
    }

    @Test
    public void aForceLogoffFromTheBackendSignsOut() throws Exception {
        backend.command(device(), "force_logoff");
        StreamerService service = bootWith("demo-pass");

        assertFalse(app.getAgentAuthManager().isLogged());
        assertFalse(service.getServiceStatus().isStarted());
    }

    @Test
    @Config(shadows = DeviceHost.InsecureSocketFactory.class)
    public void aSelfSignedServerIsRefusedUntilTheUserAcceptsItsCertificate() throws Exception {
        backend.stop();
        backend = CloudTasksTest.startBackendBehindHttps();
        StreamerService service = bootWith("demo-pass");
        assertFalse("certificates are checked", service.getServiceStatus().isStarted());

        app.getPreferenceStore().setAccountActive(app.getPreferenceStore().getAccount(), true);
        bootWith("demo-pass");
        host.runUntil(null, () -> service.getServiceStatus().isStarted(), 10);
        assertTrue(service.getServiceStatus().isStarted());
        assertTrue(backend.server(device()).get("online").getAsBoolean());
    }

    @Test
    public void stopStartAndCloseCommandsMoveTheServer() throws Exception {
        StreamerService service = bootWith("demo-pass");

        StreamerConnector.stopServer(app);
        host.run(null, 2);
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_STOP, service.getServiceStatus().state);

        StreamerConnector.startServer(app);
        host.run(null, 2);
        assertEquals("it starts again with the next sign-in",
                StreamerService.ServerStatus.STATUS_SERVER_STARTING, service.getServiceStatus().state);

        StreamerConnector.closeService(app);
        host.run(null, 2);
        assertEquals(StreamerService.ServerStatus.STATUS_SERVER_QUIT, service.getServiceStatus().state);
    }

    @Test
    public void aRemoteSessionShowsBusyPausesResumesAndIsReportedToTheCloud() throws Exception {
        StreamerService service = bootWith("demo-pass");
        StreamerGlobal global = (StreamerGlobal) service.onBind(new Intent());

        DeviceHost.nativeCall(global, "onSessionStart", 1, 2, false, "Helpdesk");
        DeviceHost.nativeCall(global, "sendSessionTracking", "1", "peer-udid", "5.4", "STP", "Helpdesk");
        host.runUntil(null, () -> !backend.sessionReports().isEmpty(), 10);
        assertTrue(global.getState().isActive());
        assertEquals(app.getString(com.galsario.streamer.wavelink.R.string.notify_busy),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());
        assertEquals("peer-udid", backend.sessionReports().get(0).get("src_dev_uuid"));

        app.startService(new Intent(StreamerService.PAUSE_ACTION, null, app, StreamerService.class));
        host.run(null, 1);
        assertEquals(StreamerService.SessionStatus.STATUS_SESSION_PAUSED, global.getState().state);
        assertEquals("the pause icon", R.drawable.ic_notify, shadowOf(service).getLastForegroundNotification().icon);
        app.startService(new Intent(StreamerService.RESUME_ACTION, null, app, StreamerService.class));
        host.run(null, 1);
        assertEquals(StreamerService.SessionStatus.STATUS_SESSION_START, global.getState().state);
        assertEquals("the busy icon", R.drawable.ic_notify_busy, shadowOf(service).getLastForegroundNotification().icon);

        DeviceHost.nativeCall(global, "onSessionStop");
        host.run(null, 2);
        assertFalse(global.getState().isActive());
    }

    @Test
    public void aSessionsPermissionRequestIsAnsweredFromItsNotification() throws Exception {
        StreamerService service = bootWith("demo-pass");
        StreamerGlobal global = (StreamerGlobal) service.onBind(new Intent());
        DeviceHost.nativeCall(service, "onRequestPermission2", global, 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification request = shadowOf(notifications).getNotification(R.id.notify_id_session_request);

        request.actions[0].actionIntent.send();
        Intent answer = shadowOf(app).peekNextStartedService();
        assertEquals(StreamerService.PERMISSION_RESPONSE_ACTION, answer.getAction());
        assertEquals(9, answer.getIntExtra(StreamerService.PERMISSION_ACK_EXTRA, -1));
    }

    @Test
    public void renamingTheDeviceInSettingsReachesTheRunningServer() throws Exception {
        StreamerService service = bootWith("demo-pass");
        host.runUntil(null, () -> service.getServiceStatus().isStarted(), 10);
        PreferenceViewActivity settings = Robolectric.buildActivity(PreferenceViewActivity.class).setup().get();
        host.run(settings, 1);
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        general.findPreference(app.getString(R.string.pref_key_device_name)).performClick();
        host.run(settings, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.settings_device_name_edit)).setText(" Front Counter ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(settings, () -> "Front Counter".equals(backend.server(device()).get("name").getAsString()), 5);

        assertEquals("Front Counter", service.getServiceStatus().sessionId);
        assertEquals("Front Counter", app.getPreferences().getDeviceName());
        assertEquals("the cloud record", "Front Counter", backend.server(device()).get("name").getAsString());
    }

    @Test
    public void signingOutInSettingsDropsTheStoredPassword() throws Exception {
        bootWith("demo-pass");
        host.runUntil(null, () -> app.getAgentAuthManager().isLogged(), 10);
        PreferenceViewActivity settings = Robolectric.buildActivity(PreferenceViewActivity.class).setup().get();
        host.run(settings, 1);
        PreferenceFragmentCompat general = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        general.findPreference(app.getString(R.string.pref_preference_account)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(settings, 1);

        assertNull(app.getPreferenceStore().loadStoredAccount().password);
    }

    /** A team deploy as the RMM binders start it: the code leads to the team, then a sign-in to it. */
    @Test
    public void deployingWithATeamCodeSignsInToThatTeam() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_API_URL", backend.getUrl()).commit();
        StreamerService service = host.service(StreamerService.class);
        host.run(null, 2);
        AgentSession deploy = app.getNetworkInfo();
        deploy.setSessionListener(new AgentSession.SessionListener() {
            public void onSessionStarted(AgentSession session) {
            }

            public void onSessionStopped(AgentSession session) {
                session.startSession();
            }

            public void onSessionError(AgentSession session, String error, int errorReason, Integer extra) {
            }
        });
        ServerAccount license = app.createSettings(null).getLicense(SettingsAccess.LicenseSource.RMM);
        license.serverAddress = backend.getUrl();
        deploy.bindAccount(license, "DEPLOY-1");
        host.runUntil(null, () -> app.getAgentAuthManager().isLogged()
                && app.getAgentAuthManager().getCurrent().getType() == AgentAuth2.AgentType.CSRS, 10);

        assertEquals(AgentAuth2.AgentType.CSRS, app.getAgentAuthManager().getCurrent().getType());
        assertEquals("Front Desk", deploy.getInfoProvider().getAccountId());
        host.runUntil(null, () -> service.getServiceStatus().isStarted(), 10);
        assertTrue(service.getServiceStatus().isStarted());

        app.getPreferences().setFirstRun(false);
        assertTrue("the launcher opens the main screen", host.run(host.launch(), 4) instanceof MainActivity);
    }

    @Test
    public void rmmBindersAnswerButRefuseAnUnverifiedCaller() throws Exception {
        bootWith("demo-pass");
        IBinder rmm = host.service(StreamerService.class).onBind(new Intent("com.galsario.streamer.rmm.BIND2"));

        Parcel status = transact(rmm, 1);
        assertNotNull(status.readString());
        assertEquals(0, transact(rmm, 2, "bm90IGEgc2lnbmVkIGtleQ==").readInt());
        assertEquals(0, transact(rmm, 6, "123456", 600).readInt());
    }

    /** A call from another app, through the binder as Android makes it; the reply to read. */
    static Parcel transact(IBinder binder, int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.galsario.streamer.rmm.IRmmProvider2");
        for (Object arg : args) {
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else {
                data.writeString((String) arg);
            }
        }
        binder.transact(code, data, reply, 0);
        reply.readException();
        return reply;
    }
}
