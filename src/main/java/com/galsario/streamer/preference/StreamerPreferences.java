/*
 * Wraps the app's default SharedPreferences with typed getters and setters, and keeps an in-memory
 * table of access policies keyed by policy type. The constructor first moves legacy deploy entries
 * into a CsrsDeployPrefs store, then fills the policy table with defaults. applyDeployJson reads
 * each deployment setting node, turns it into a value and an access level, and passes it to
 * applyPolicy. applyPolicy always records the policy, but writes it to preferences and the
 * StreamerConnector only while the deploy-done flag is false; applyDeployJson sets that flag at
 * its end, so later deployments change only the in-memory policies. Most values are stored under
 * keys read from string resources; a few use fixed key names.
 */
package com.galsario.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galsario.braravik.json.BraravikDeployJson;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.utils.DeviceInfo;
import com.galsario.streamer.utils.FeatureFlags;
import com.galsario.streamer.wavelink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerPreferences {
    private final Logger logger = LoggerFactory.getLogger("ST-Streamer");

    /**
     * Source of preference key strings, the permission value array and the device name length
     * limit.
     */
    private final Resources resources;

    /**
     * Default for most boolean flags stored under resource keys; a few getters pass true instead.
     */
    private static final boolean DEFAULT_FLAG = false;

    private static final String API_ADDR_KEY = "KEY_API_ADDR";
    private static final String API_URL_KEY = "KEY_API_URL";
    private static final String LAUNCH_COUNT_KEY = "KEY_LAUNCH_COUNT";
    private static final String TRACKING_KEY = "KEY_TRACKING";
    private static final String IS_FIRST_RUN_KEY = "KEY_IS_FIRST_RUN";
    private static final String ENABLE_CENTER_MODE_KEY = "KEY_ENABLE_CENTER_MODE";
    private static final String IGNORE_CERTIFICATE_URL_KEY = "KEY_IGNORE_CERTIFICATE_URL";

    private static final String RESOLUTION_WIDTH_KEY = "KEY_RESOLUTION_WIDTH";
    private static final String RESOLUTION_HEIGHT_KEY = "KEY_RESOLUTION_HEIGHT";

    private static final String ZEBRA_SERIAL_NUMBER_KEY = "KEY_ZEBRA_SERIAL_NUMBER";

    /**
     * Codes stored by the video resolution preference and mapped to pixel sizes by
     * getResolutionSize.
     */
    public static final int RESOLUTION_HD = 0;
    public static final int RESOLUTION_FULL_HD = 1;
    public static final int RESOLUTION_ORIGINAL = 2;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ALTERNATE = 1;

    private final SharedPreferences sharedPreferences;

    /**
     * Policies indexed by PolicyType ordinal. initPolicies fills the defaults and applyPolicy
     * replaces entries, because SparseArray.append with an existing key replaces its value. The
     * table is not persisted, so it is rebuilt on each construction.
     */
    private SparseArray<AccessState> policies = new SparseArray<>();

    private final CsrsDeployPrefs deployPreferences;

    public StreamerPreferences(Context context) {
        this.resources = context.getResources();
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.deployPreferences = new CsrsDeployPrefs(context);

        // Migration runs before anything reads deployPreferences, so a deploy-done flag saved in
        // the legacy location is already honoured by applyPolicy.
        upgradeCsrsPreferences(this.deployPreferences);
        initPolicies();
    }

    public boolean isTouchEmulation() {
        return sharedPreferences.getBoolean(
                resources.getString(R.string.pref_key_touch_emulation),
                DEFAULT_FLAG);
    }

    /**
     * Written only by applyPolicy for POLICY_AUTO_START.
     */
    private void saveAutoStart(boolean isAutoStart) {
        sharedPreferences.edit()
                .putBoolean(resources.getString(R.string.pref_key_auto_start),
                        isAutoStart)
                .apply();
    }

    /**
     * Reads true until setFirstRun(false) has been stored.
     */
    public boolean isFirstRun() {
        return sharedPreferences.getBoolean(IS_FIRST_RUN_KEY, true);
    }

    public boolean isUserSecuritySpid() {
        return sharedPreferences.getBoolean(
                resources.getString(R.string.pref_key_user_security_spid),
                DEFAULT_FLAG);
    }

    public boolean isShowIndicator() {
        return sharedPreferences.getBoolean(
                resources.getString(R.string.pref_key_show_indicator),
                DEFAULT_FLAG);
    }

    public boolean isDebugTrustAll() {
        return sharedPreferences.getBoolean(
                resources.getString(R.string.pref_key_debug_trust_all),
                DEFAULT_FLAG);
    }

    /**
     * Defaults to true when never stored, unlike the debug trust flag above.
     */
    public boolean isDebugUseMediaProjection() {
        return sharedPreferences.getBoolean(
                resources.getString(R.string.pref_key_debug_use_media_projection),
                true);
    }

    public boolean isDebugUsePlatformService() {
        return sharedPreferences.getBoolean(
                resources.getString(R.string.pref_key_debug_use_platform_service),
                true);
    }

    /**
     * Applies the deployment settings of the given deploy json as policies.
     *
     * @param deployJson deploy settings to apply
     * @param connector  connector that receives the device name and idle timeout
     */
    public void applyDeployJson(BraravikDeployJson deployJson, StreamerConnector connector) {
        logger.trace("");
        // A null deploy leaves preferences untouched and does not set the done flag, so a later
        // deploy can still write.
        if (deployJson == null) {
            return;
        }

        BraravikDeployJson.BraravikDeploySettingNode autoLaunch = deployJson.getDeploymentSettings().getAutoLaunch();
        if (autoLaunch != null) {
            // Auto start is on only when the parsed setting equals the ENABLED ordinal; any other
            // number turns it off. In each block, modeValue picks the AccessLevel constant by its
            // ordinal.
            boolean autoLaunchSetting = Integer.valueOf(autoLaunch.getSetting()) == BraravikDeployJson.BraravikDeploySettingNode.SETTING_ENUM.ENABLED.ordinal();
            Integer modeValue = autoLaunch.getModeValue();
            applyPolicy(
                    AccessState.PolicyType.POLICY_AUTO_START,
                    autoLaunchSetting,
                    AccessState.AccessLevel.values()[modeValue],
                    connector);
        }

        BraravikDeployJson.BraravikDeploySettingNode connPerm = deployJson.getDeploymentSettings().getConnPerm();
        if (connPerm != null) {
            // Passed as an Integer, which applyPolicy unboxes for setRequestPermission.
            Integer connectPermSetting = Integer.valueOf(connPerm.getSetting());
            Integer modeValue = connPerm.getModeValue();
            applyPolicy(
                    AccessState.PolicyType.POLICY_REQUEST_PERMISSION,
                    connectPermSetting,
                    AccessState.AccessLevel.values()[modeValue],
                    connector);
        }

        BraravikDeployJson.BraravikDeploySettingNode idleSessionTimeout = deployJson.getDeploymentSettings().getIdleSessionTimeout();
        if (idleSessionTimeout != null) {
            // The value is in minutes; applyPolicy stores it as is and sends seconds to the
            // connector.
            Long idleTimeoutSetting = Long.valueOf(idleSessionTimeout.getSetting());
            Integer modeValue = idleSessionTimeout.getModeValue();
            applyPolicy(
                    AccessState.PolicyType.POLICY_SESSION_IDLE,
                    idleTimeoutSetting,
                    AccessState.AccessLevel.values()[modeValue],
                    connector);
        }

        BraravikDeployJson.BraravikDeploySettingNode adminOnlyNode = deployJson.getDeploymentSettings().getAdminOnly();
        if (adminOnlyNode != null) {
            Integer toggle = Integer.valueOf(adminOnlyNode.getSetting());
            Integer modeValue = adminOnlyNode.getModeValue();
            // Only a toggle equal to the ENABLED ordinal locks settings; applyPolicy records this
            // policy without writing any preference.
            boolean adminOnly = (toggle.intValue() == AccessState.ToggleState.ENABLED.ordinal());
            applyPolicy(
                    AccessState.PolicyType.POLICY_LOCK_SETTINGS,
                    adminOnly,
                    AccessState.AccessLevel.values()[modeValue],
                    connector);
        }

        BraravikDeployJson.BraravikDeploySettingNode devName = deployJson.getDeploymentSettings().getDevName();
        if (devName != null) {
            String customerName = devName.getSetting();
            String prefix = devName.getPrefix();
            // Starts from the current name, which is kept when the prefix is empty or unparseable,
            // or matches neither choice below.
            String deviceName = getDeviceName();
            if (!TextUtils.isEmpty(prefix)) {

                try {
                    // The prefix is a number matched against ordinals. Under
                    // SETTING_NAME_AS_CSRS_NAME the setting replaces the name entirely and is not
                    // shortened. Under SETTING_NAME_AND_DEV_NAME, customer "Lab" and device "Tab"
                    // give "Lab - Tab", and an empty customer gives "- Tab"; the result is then
                    // cut to the resource maximum length.
                    int prefixSetting = Integer.valueOf(prefix);
                    if (BraravikDeployJson.BraravikDeploySettingNode.DEV_NAME_PREFIX_ENUM.SETTING_NAME_AS_CSRS_NAME.ordinal() == prefixSetting) {
                        deviceName = customerName;
                    } else if (BraravikDeployJson.BraravikDeploySettingNode.DEV_NAME_PREFIX_ENUM.SETTING_NAME_AND_DEV_NAME.ordinal() == prefixSetting) {
                        if (TextUtils.isEmpty(customerName)) {
                            deviceName = "- " + deviceName;
                        } else {
                            deviceName = customerName + " - " + deviceName;
                        }

                        int maxLength = resources.getInteger(R.integer.settings_device_name_max_length);
                        if (deviceName.length() > maxLength) {
                            deviceName = deviceName.substring(0, maxLength);
                        }
                    }
                } catch (Exception e) {
                    // A non-numeric prefix lands here and leaves deviceName unchanged, so the
                    // policy below still applies.
                    e.printStackTrace();
                }
            }
            Integer modeValue = devName.getModeValue();
            applyPolicy(
                    AccessState.PolicyType.POLICY_DEVICE_NAMING,
                    deviceName,
                    AccessState.AccessLevel.values()[modeValue],
                    connector);
        }
        // Set only after all nodes, so every applyPolicy call in this run still writes; from then
        // on applyPolicy only updates the in-memory table.
        deployPreferences.setDeploySettingDone(true);
    }

    void setApiAddr(String apiAddr) {
        sharedPreferences.edit()
                .putString(API_ADDR_KEY, apiAddr)
                .apply();
    }

    public void setZebraSerialNumber(String serialNumber) {
        sharedPreferences.edit()
                .putString(ZEBRA_SERIAL_NUMBER_KEY, serialNumber)
                .apply();
    }

    public void setEnableDevBackend(boolean enable) {
        sharedPreferences.edit()
                .putBoolean(resources.getString(R.string.pref_key_enable_dev_backend), enable)
                .apply();
    }

    public void setDevelopment(boolean enable) {
        sharedPreferences.edit()
                .putBoolean(resources.getString(R.string.pref_key_development), enable)
                .apply();
    }

    public void setDeviceName(String deviceName) {
        sharedPreferences.edit().putString(
                resources.getString(R.string.pref_key_device_name),
                deviceName)
                .apply();
    }

    public void setResolution(int width, int height) {
        // Both dimensions are written in one edit, so they are stored together.
        sharedPreferences.edit().putInt(RESOLUTION_WIDTH_KEY, width)
                .putInt(RESOLUTION_HEIGHT_KEY, height)
                .apply();
    }

    void setCenterMode(boolean isEnable) {
        sharedPreferences.edit()
                .putBoolean(ENABLE_CENTER_MODE_KEY, isEnable)
                .apply();
    }

    public void setExperimental(boolean enable) {
        sharedPreferences.edit()
                .putBoolean(resources.getString(R.string.pref_key_experimental), enable)
                .apply();
    }

    /**
     * Counts the app's launches from the launcher.
     */
    public void recordLaunch() {
        // Read, add one, write back; the count starts from 0, so the first call stores 1.
        sharedPreferences.edit()
                .putInt(LAUNCH_COUNT_KEY, sharedPreferences.getInt(LAUNCH_COUNT_KEY, 0) + 1)
                .apply();
    }

    public void setFirstRun(boolean isFirstRun) {
        sharedPreferences.edit()
                .putBoolean(IS_FIRST_RUN_KEY, isFirstRun)
                .apply();
    }

    public void setIgnoreCertificateUrl(String url) {
        sharedPreferences.edit()
                .putString(IGNORE_CERTIFICATE_URL_KEY, url)
                .apply();
    }


    /**
     * A null type is ignored. The policy is recorded before the done check, so getPolicy reflects
     * the latest deployment even when nothing is written. The value's class must match the type:
     * String for device naming, Boolean for auto start, Integer for request permission and Long
     * for session idle, or the cast below throws ClassCastException.
     */
    public void applyPolicy(AccessState.PolicyType type, Object value, AccessState.AccessLevel mode, StreamerConnector streamerConnector) {
        if (type == null) {
            return;
        }
        // Uses the same slot as the initPolicies default, replacing it.
        policies.append(type.ordinal(), new AccessState(type, value, mode));

        if (deployPreferences.isDeploySettingDone()) {
            logger.trace("deploy settings have done, skip");
            return;
        }

        switch (type) {
            case POLICY_DEVICE_NAMING:
                String name = (String) value;
                setDeviceName(name);
                streamerConnector.setDeviceName(name);
                break;
            // Lock and grouping policies are only recorded in the table; nothing is written.
            case POLICY_LOCK_SETTINGS:
                break;
            case POLICY_AUTO_START:
                saveAutoStart((Boolean) value);
                break;
            case POLICY_REQUEST_PERMISSION:
                int permission = (Integer) value;
                setRequestPermission(permission);
                break;
            case POLICY_GROUPING:
                break;
            case POLICY_SESSION_IDLE:
                // Stored in minutes; for example 15 is saved as "15" and the connector receives
                // 900 seconds.
                long value2 = (Long) value;
                setSessionIdleTimeout(value2);

                //Convert Minute into Second
                streamerConnector.setSessionIdleTimeout(value2 * 60);
                break;
        }
    }

    public void setRequestPermission(int value) {
        // Saved as text; getRequestPermission parses it back to an int.
        String permissionValue = String.valueOf(value);
        sharedPreferences
                .edit()
                .putString(resources.getString(R.string.pref_key_request_permission), permissionValue)
                .apply();
    }

    public void setSessionIdleTimeout(long value) {
        // Saved as text; getSessionIdleTimeout parses it back to a long.
        String timeoutValue = String.valueOf(value);
        sharedPreferences
                .edit()
                .putString(resources.getString(R.string.pref_key_session_idle_timeout), timeoutValue)
                .apply();
    }

    /**
     * SharedPreferences treats a null value as removal, so after null getUserSecurityCode returns
     * null again.
     */
    public void setUserSecurityCode(String value) {
        sharedPreferences.edit()
                .putString(resources.getString(R.string.pref_key_user_security_code), value)
                .apply();
    }

    public void setTracking(boolean allow) {
        sharedPreferences.edit().putBoolean(TRACKING_KEY, allow).apply();
    }

    String getApiAddr() {
        return sharedPreferences.getString(API_ADDR_KEY, "");
    }

    public String getZebraSerialNumber() {
        return sharedPreferences.getString(ZEBRA_SERIAL_NUMBER_KEY, null);
    }

    /**
     * The hosted API server; a stored KEY_API_URL points the app at another one.
     */
    public String getApiUrl() {
        // Without a stored URL, the result is one of two built-in hosts, chosen by
        // isDevBackendEnabled.
        return sharedPreferences.getString(API_URL_KEY,
                (isDevBackendEnabled()) ? "https://qa.backend.example" : "https://api.backend.example");
    }

    public String getDevBackendUrl() {
        return (isDevBackendEnabled()) ? null : "";
    }

    public String getDeviceName() {
        // Falls back to DeviceInfo's name when none is saved; applyDeployJson builds the deployed
        // name on top of this value.
        return sharedPreferences.getString(
                resources.getString(R.string.pref_key_device_name),
                DeviceInfo.getDeviceName());
    }


    public String getIgnoreCertificateUrl() {
        return sharedPreferences.getString(IGNORE_CERTIFICATE_URL_KEY, null);
    }

    public AccessState getPolicy(AccessState.PolicyType type) {
        // Gives the initPolicies default unless a deployment replaced it, and null for any type
        // with no entry.
        return policies.get(type.ordinal());
    }

    public boolean isRememberPassword() {
        return sharedPreferences.getBoolean(
                resources.getString(R.string.pref_key_remember_password),
                true);
    }

    public int getRequestPermission() {
        String[] values = resources.getStringArray(R.array.preference_request_permission_value);
        // When nothing is stored, the first entry of the resource value array is the default; the
        // string is then parsed with Integer.valueOf.
        String defaultPermissionValue = values[0];
        int saveValue = Integer.valueOf(sharedPreferences.getString(resources.getString(R.string.pref_key_request_permission),
                defaultPermissionValue));

        return saveValue;
    }

    public long getSessionIdleTimeout() {
        String savedValue = sharedPreferences.getString(resources.getString(R.string.pref_key_session_idle_timeout),
                null);

        // Stays 0 when the value is missing, empty or not a number.
        long result = 0L;
        if (!TextUtils.isEmpty(savedValue)) {
            try {
                result = Long.parseLong(savedValue);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public String getUserSecurityCode() {
        return sharedPreferences.getString(
                resources.getString(R.string.pref_key_user_security_code),
                null);
    }

    public int getVideoQuality() {
        // Both video values are stored as strings; resolution defaults to "1", which is
        // RESOLUTION_FULL_HD.
        return Integer.parseInt(sharedPreferences.getString(resources.getString(R.string.pref_key_video_quality), "0"));
    }

    public int getVideoResolution() {
        return Integer.parseInt(sharedPreferences.getString(resources.getString(R.string.pref_key_video_resolution), "1"));
    }

    public Point getVideoResolutionSize() {
        return getResolutionSize(getVideoResolution());
    }

    public Point getResolutionSize(int resolutionType) {
        // RESOLUTION_ORIGINAL gives (0, 0) rather than a size, and any unknown code falls back to
        // 1280x720.
        switch (resolutionType) {
            case RESOLUTION_HD:
                return new Point(1280, 720);
            case RESOLUTION_FULL_HD:
                return new Point(1920, 1080);
            case RESOLUTION_ORIGINAL:
                return new Point(0, 0);

            default:
                return new Point(1280, 720);  // HD
        }
    }

    public boolean isDisableScreenDim() {
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_disable_screen_dim), true);
    }

    public boolean isAudioRedirection() {
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_audio_redirection), false);
    }

    boolean isCenterMode() {
        // When the flag was never stored, the default comes from FeatureFlags.isCapable.
        return sharedPreferences.getBoolean(ENABLE_CENTER_MODE_KEY, FeatureFlags.isCapable());
    }

    public boolean isCompatibleMode() {
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_compatible_mode), false);
    }

    public boolean isEnableDebug() {
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_enable_debug), true);
    }

    public boolean isDevBackendEnabled() {
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_enable_dev_backend), false);
    }

    public boolean isDevelopment() {
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_development), false);
    }

    public boolean isExperimental() {
        return sharedPreferences.getBoolean(resources.getString(R.string.pref_key_experimental), false);
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Copies any CSRS deploy entries stored in the default SharedPreferences into the given
     * deploy preferences and removes them from the default SharedPreferences.
     *
     * @param deployPrefs : target csrs deploy preference instance
     */
    private void upgradeCsrsPreferences(CsrsDeployPrefs deployPrefs) {
        // Every one of the six keys is removed in one batch, whether or not it was present. The
        // editor is created on the first pass, so apply always runs once. upgraded becomes true
        // only when at least one key existed, and only then is the upgrade logged.
        if (deployPrefs == null) return;

        SharedPreferences.Editor editor = null;
        String key;
        final String[] pref_keys = {"KEY_CSRS_DEPLOY_CODE",
                "KEY_CSRS_DEPLOY_TEAM_CODE",
                "KEY_CSRS_DEPLOY_TEAM_NAME",
                "KEY_CSRS_DEPLOY_TEAM_OWNER",
                "KEY_CSRS_DEPLOY_DATA",
                "KEY_CSRS_DEPLOY_SETTING_DONE"};

        boolean upgraded = false;

        // move stored deploy entries
        for (String pref_key : pref_keys) {
            key = pref_key;
            // Only keys that are present are copied; string values are read with a null default
            // and the done flag with false.
            if (sharedPreferences.contains(key)) {
                // has saved deploy info
                logger.trace("key:{}", key);
                switch (key) {
                    case "KEY_CSRS_DEPLOY_CODE":
                        deployPrefs.setDeployCode(sharedPreferences.getString(key, null));
                        break;

                    case "KEY_CSRS_DEPLOY_TEAM_CODE":
                        deployPrefs.setDeployTeamCode(sharedPreferences.getString(key, null));
                        break;

                    case "KEY_CSRS_DEPLOY_TEAM_NAME":
                        deployPrefs.setDeployTeamName(sharedPreferences.getString(key, null));
                        break;

                    case "KEY_CSRS_DEPLOY_TEAM_OWNER":
                        deployPrefs.setDeployTeamOwner(sharedPreferences.getString(key, null));
                        break;

                    case "KEY_CSRS_DEPLOY_DATA":
                        deployPrefs.setDeployData(sharedPreferences.getString(key, null));
                        break;

                    case "KEY_CSRS_DEPLOY_SETTING_DONE":
                        deployPrefs.setDeploySettingDone(sharedPreferences.getBoolean(key, false));
                        break;
                }
                upgraded = true;
            }

            if (editor == null) {
                editor = sharedPreferences.edit();
            }
            editor.remove(key);
        }

        if (editor != null) {
            editor.apply();
            if (upgraded == true) {
                logger.info("Csrs Preference upgrade done");
            }
        }
    }

    /**
     * Default policies: device naming and auto start are RW, with auto start on, and the other
     * four are HIDDEN with null values, until a deployment replaces them through applyPolicy.
     */
    private void initPolicies() {
        policies.append(
                AccessState.PolicyType.POLICY_DEVICE_NAMING.ordinal(),
                new AccessState(
                        AccessState.PolicyType.POLICY_DEVICE_NAMING,
                        null,
                        AccessState.AccessLevel.RW));
        policies.append(
                AccessState.PolicyType.POLICY_AUTO_START.ordinal(),
                new AccessState(
                        AccessState.PolicyType.POLICY_AUTO_START,
                        Boolean.TRUE,
                        AccessState.AccessLevel.RW));
        policies.append(
                AccessState.PolicyType.POLICY_REQUEST_PERMISSION.ordinal(),
                new AccessState(
                        AccessState.PolicyType.POLICY_REQUEST_PERMISSION,
                        null,
                        AccessState.AccessLevel.HIDDEN));
        policies.append(
                AccessState.PolicyType.POLICY_GROUPING.ordinal(),
                new AccessState(
                        AccessState.PolicyType.POLICY_GROUPING,
                        null,
                        AccessState.AccessLevel.HIDDEN));
        policies.append(
                AccessState.PolicyType.POLICY_SESSION_IDLE.ordinal(),
                new AccessState(
                        AccessState.PolicyType.POLICY_SESSION_IDLE,
                        null,
                        AccessState.AccessLevel.HIDDEN));
        policies.append(
                AccessState.PolicyType.POLICY_LOCK_SETTINGS.ordinal(),
                new AccessState(
                        AccessState.PolicyType.POLICY_LOCK_SETTINGS,
                        null,
                        AccessState.AccessLevel.HIDDEN));
    }
}
