package com.galsario.streamer;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.galsario.logger.LogConfigurator;

import com.galsario.streamer.account.AuthenticatorProvider;
import com.galsario.streamer.account.GalsarioAuthenticator;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.agent.AgentAuth;
import com.galsario.streamer.agent.AgentAuthManager;
import com.galsario.streamer.agent.AgentLoginHelper;
import com.galsario.streamer.agent.AgentSession;
import com.galsario.streamer.agent.CsrsAuth;
import com.galsario.streamer.agent.DeploySession;
import com.galsario.streamer.agent.NotificationHelper;
import com.galsario.streamer.agent.RemoteSession;
import com.galsario.streamer.crypto.CipherProvider;
import com.galsario.streamer.overlay.DefaultItemAdapter;
import com.galsario.streamer.overlay.KeyHintFactory;
import com.galsario.streamer.overlay.KeyHintProvider;
import com.galsario.streamer.overlay.OverlayHost;
import com.galsario.streamer.platform.DeviceProvider;
import com.galsario.streamer.preference.AccountStore;
import com.galsario.streamer.preference.CsrsDeployPrefs;
import com.galsario.streamer.preference.StreamerPreferences;
import com.galsario.streamer.service.ActionReceiver;
import com.galsario.streamer.service.ComponentProvider;
import com.galsario.streamer.service.PermissionActivity;
import com.galsario.streamer.service.PermissionRequestNotification;
import com.galsario.streamer.service.PreferenceSettings;
import com.galsario.streamer.service.ServiceController;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.ui.PortalActivity;
import com.galsario.streamer.utils.DeviceInfo;

import java.io.File;
import java.util.List;

/**
 * The application: it makes the app's parts once and hands them to the screens, the streamer
 * service, the login service, the RMM binders and the account authenticator.
 */
public class StreamerApp extends Application implements ComponentProvider, AuthenticatorProvider {

    /** The store this build is published in, for its rating page. */
    public enum StoreChannel {
        UNDEFINED, GOOGLE, AMAZON
    }

    private static final String PERMISSION_CHANNEL = "CH1";

    private static StreamerApp instance;

    /**
     * Where the app's requests go and whether certificates are checked there: the relay
     * settings that the settings screens and the account store change.
     */
    public class RelayManager {
        private boolean ignoreCertificate;

        public void setServerUrl(String url) {
            getBraravikContext().setServerUrl(url);
        }

        public void setDeviceId(String deviceId) {
            getBraravikContext().setDeviceUuid(deviceId);
        }

        /** An account whose certificate the user accepted is in use. */
        public void setActive(boolean active) {
            ignoreCertificate = active;
        }

        public boolean isIgnoreCertificate() {
            return ignoreCertificate;
        }
    }

    private StreamerPreferences preferences;
    private AccountStore preferenceStore;
    private BraravikContextWrapper braravikContext;
    private AgentAuthManager agentAuthManager;
    private AgentAuth statusTracker;
    private DeploySession deploySession;
    private NotificationHelper notificationHelper;
    private AgentLoginHelper storageHelper;
    private PermissionRequestNotification permissionNotification;
    private final RelayManager relayManager = new RelayManager();
    private boolean broadcastActive;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LogConfigurator.enableFileLogging(getLogFile());
        LogConfigurator.setVerboseLogging(getPreferences().isEnableDebug());
    }

    /** The app's log, which rolls over daily beside itself. */
    public File getLogFile() {
        return new File(getFilesDir(), "log/streamer.log");
    }

    /** The running application, for the parts that have no context of their own. */
    public static StreamerApp getInstance() {
        return instance;
    }

    public static StoreChannel getBuildChannel() {
        return BuildConfig.DEFAULT_APP_MODE;
    }

    public synchronized StreamerPreferences getPreferences() {
        if (preferences == null) {
            preferences = new StreamerPreferences(this);
        }
        return preferences;
    }

    public synchronized AccountStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = new AccountStore(this, new CipherProvider(this));
        }
        return preferenceStore;
    }

    /**
     * The app-wide configuration of both backend clients; hosted accounts use the JSON API,
     * on-premises ones the XML API.
     */
    public synchronized BraravikContextWrapper getBraravikContext() {
        if (braravikContext == null) {
            braravikContext = new BraravikContextWrapper.BraravikContextWrapperBuilder(this)
                    .setUserAgent(BuildConfig.VERSION_NAME)
                    .setDeviceName(getPreferences().getDeviceName())
                    .setDeviceUuid(DeviceInfo.getDeviceHash(this))
                    .setApiKey(Build.VERSION.RELEASE)
                    .setRemoteEnabled(!getPreferenceStore().getAccount().isOnPremises())
                    .build();
            braravikContext.setServerName(BuildConfig.PRODUCT_ID);
        }
        return braravikContext;
    }

    public BraravikContextWrapper a() {
        return getBraravikContext();
    }

    /** Switches the app's configuration to the account's kind of server, and returns it. */
    public synchronized BraravikContextWrapper createSession(ServerAccount account) {
        braravikContext = new BraravikContextWrapper.BraravikContextWrapperBuilder(getBraravikContext())
                .setRemoteEnabled(!account.isOnPremises())
                .build();
        braravikContext.setServerUrl(account.serverAddress);
        return braravikContext;
    }

    public SettingsAccess getSettingsAccess(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        return createSettings(listener);
    }

    public synchronized AgentAuthManager getAgentAuthManager() {
        if (agentAuthManager == null) {
            agentAuthManager = new AgentAuthManager();
        }
        return agentAuthManager;
    }

    public AgentAuth getSessionState() {
        return getStatusTracker();
    }

    public synchronized NotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper(this);
        }
        return notificationHelper;
    }

    public synchronized AgentLoginHelper getStorageHelper() {
        if (storageHelper == null) {
            storageHelper = new AgentLoginHelper(this);
        }
        return storageHelper;
    }

    public RelayManager getRelayManager() {
        return relayManager;
    }

    public RelayManager getConfig() {
        return relayManager;
    }

    public void setBroadcastActive(boolean active) {
        broadcastActive = active;
    }

    // AuthenticatorProvider

    @Override
    public GalsarioAuthenticator getAuthenticator() {
        return new GalsarioAuthenticator(this, new Intent(this, PortalActivity.class));
    }

    // ComponentProvider

    @Override
    public boolean isReady() {
        return true;
    }

    /** The device has an account to sign in with: one the user saved, or the enterprise one. */
    @Override
    public boolean isLoggedIn() {
        AccountStore store = getPreferenceStore();
        return store.loadStoredAccount() != null || store.getStoredAccount(false) != null;
    }

    /**
     * Asks the user for what a remote session needs: the connection itself through a
     * notification, and the providers' permissions through PermissionActivity.
     */
    @Override
    public synchronized void connect(DeviceProvider.ProviderConfig config, StreamerService.PermissionType permissionType) {
        if (permissionType == StreamerService.PermissionType.AUTH_PERMISSION) {
            permissionNotification = new PermissionRequestNotification(this, PERMISSION_CHANNEL).showNotification();
            if (config.mediaPermissions.isEmpty() && config.systemPermissions.isEmpty()) {
                return;
            }
        }
        startActivity(new Intent(this, PermissionActivity.class)
                .putExtra(PermissionActivity.DESCRIPTION, config)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public ServiceController createNotifier(Service service) {
        return new StreamerNotifier(service);
    }

    @Override
    public SettingsAccess createSettings(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        return new PreferenceSettings(this, listener);
    }

    /** The login of the app's own account, hosted or on-premises. */
    @Override
    public synchronized AgentAuth getStatusTracker() {
        if (statusTracker == null) {
            statusTracker = new RemoteSession(this, getBraravikContext(), createSettings(null), getAgentAuthManager());
        }
        return statusTracker;
    }

    @Override
    public KeyHintProvider getCredentialStore() {
        return new KeyHintFactory(this);
    }

    @Override
    public List<ActionReceiver> getSessions() {
        return null;
    }

    @Override
    public OverlayHost getProfile() {
        return new DefaultItemAdapter(this);
    }

    /** A session ended: its connection request is no longer pending. */
    @Override
    public synchronized void shutdown() {
        if (permissionNotification != null) {
            permissionNotification.cancelNotification();
            permissionNotification = null;
        }
    }

    @Override
    public BraravikContextWrapper getStreamerCore() {
        return getBraravikContext();
    }

    @Override
    public AgentAuthManager getEventBus() {
        return getAgentAuthManager();
    }

    /** Deploying to a team with a code: a CSRS login of its own. */
    @Override
    public synchronized AgentSession getNetworkInfo() {
        if (deploySession == null) {
            deploySession = new DeploySession(this,
                    new CsrsAuth(this, getBraravikContext(), createSettings(null), getAgentAuthManager()));
            deploySession.setInfoProvider(new CsrsDeployPrefs(this));
        }
        return deploySession;
    }
}
