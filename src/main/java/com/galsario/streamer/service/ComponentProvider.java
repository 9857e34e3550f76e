package com.galsario.streamer.service;

import android.app.Service;
import android.content.SharedPreferences;

import com.galsario.streamer.BraravikContextWrapper;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.agent.AgentAuth;
import com.galsario.streamer.agent.AgentAuthManager;
import com.galsario.streamer.agent.AgentSession;
import com.galsario.streamer.overlay.KeyHintProvider;
import com.galsario.streamer.overlay.OverlayHost;
import com.galsario.streamer.platform.DeviceProvider.ProviderConfig;

import java.util.List;

public interface ComponentProvider {

    boolean isReady();
    boolean isLoggedIn();

    void connect(ProviderConfig config, StreamerService.PermissionType permissionType);

    ServiceController createNotifier(Service service);

    /**
     * The listener goes to the SettingsAccess. PreferenceSettings registers it when non-null and
     * removes it in unregisterListener.
     */
    SettingsAccess createSettings(SharedPreferences.OnSharedPreferenceChangeListener listener);

    AgentAuth getStatusTracker();

    @androidx.annotation.Nullable
    KeyHintProvider getCredentialStore();

    @androidx.annotation.Nullable
    List<ActionReceiver> getSessions();

    @androidx.annotation.Nullable
    OverlayHost getProfile();

    void shutdown();

    BraravikContextWrapper getStreamerCore();
    AgentAuthManager getEventBus();
    AgentSession getNetworkInfo();
}
