/*
 * Builds the general settings screen. Each entry's summary or check state is filled from
 * StreamerPreferences, and handlers forward user changes to a StreamerConnector. onCreate wires
 * the entries, registers a shared-preference listener and creates the connector; onDestroy
 * unregisters the listener and disconnects the connector, so the two methods must stay paired.
 * onStart shows or hides the experimental and development categories each time the screen starts,
 * which is how unlocks made on the About screen appear on return. The device name and security
 * code entries open dialog fragments, and the listener reacts when those keys change.
 */
package com.galsario.streamer.preference;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.galsario.logger.LogConfigurator;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerConnector;
import com.galsario.streamer.agent.AgentAuthManager;
import com.galsario.streamer.account.ServerAccount;
import com.galsario.streamer.service.SettingsAccess;
import com.galsario.streamer.utils.FeedbackEmailSender;
import com.galsario.streamer.wavelink.R;
import com.galsario.streamer.signature.CertificateDigests;
import com.galsario.streamer.signature.PlatformCertificates;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentGeneral extends androidx.preference.PreferenceFragmentCompat {
    private final Logger            logger = LoggerFactory.getLogger("ST-Streamer");
    private StreamerPreferences preferences;
    /**
     * This connector receives every change pushed from this screen. It is created at the end of
     * onCreate and disconnected in onDestroy.
     */
    private StreamerConnector settingsSync;

    /**
     * Settings service from the application; here it is used only to clear the session on logout.
     */
    private SettingsAccess service;

    /**
     * Sets visibility, not the enabled flag, on the preference and, for a group, depth first on
     * every descendant, so hiding a category hides all its children too.
     */
    private void setEnabledRecursive(Preference preference, boolean enabled) {
        preference.setVisible(enabled);
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0, size = group.getPreferenceCount(); i < size; i++) {
                setEnabledRecursive(group.getPreference(i), enabled);
            }
        }
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and an
     * unreferenced listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    logger.trace("KEY:{} value changed", key);

                    PreferenceGroup preferenceCategory = getPreferenceScreen();

                    // Only three keys are handled; any other change is just traced. A device name
                    // change also refreshes the visible summary before the name is pushed to the
                    // connector.
                    if (getString(R.string.pref_key_device_name).equals(key)) {
                        Preference preference = preferenceCategory.findPreference(
                                getString(R.string.pref_key_device_name));

                        if (preference != null) {
                            preference.setSummary(
                                    String.format(Locale.US, getResources().getString(R.string.settings_device_name_summary),
                                            preferences.getDeviceName()
                                    )
                            );
                        }
                        settingsSync.setDeviceName(preferences.getDeviceName());
                    } else if (getString(R.string.pref_key_user_security_code).equals(key)) {
                        settingsSync.setSecurityCode(preferences.getUserSecurityCode());
                    } else if (getString(R.string.pref_key_user_security_spid).equals(key)) {
                        settingsSync.setEnableSecuritySpid(preferences.isUserSecuritySpid());
                    }
                }
            };

    private void showDeviceNameDialog() {
        // The dialog is looked up by tag first, so repeated clicks never stack a second copy.
        FragmentManager fragmentManager = getParentFragmentManager();
        androidx.fragment.app.DialogFragment dialogFragment =
                (androidx.fragment.app.DialogFragment) fragmentManager.findFragmentByTag(
                        "DeviceNameInputDialogFragment"
                                        );
        if (dialogFragment != null) {
            logger.trace("already shown device name input dialog");
            return;
        }
        try {
            dialogFragment = new DeviceNameInputDialogFragment();
            dialogFragment.setCancelable(true);
            // show commits a fragment transaction, which throws IllegalStateException once state
            // has been saved; in that case the dialog is simply not shown.
            dialogFragment.show(fragmentManager, "DeviceNameInputDialogFragment");
        } catch (IllegalStateException ex) {
            // ignored
        }
    }

    /**
     * Uses the same look-up-then-show guard as the device name dialog, under its own tag.
     */
    private void showSecurityCodeDialog() {
        FragmentManager fragmentManager = getParentFragmentManager();
        androidx.fragment.app.DialogFragment dialogFragment =
                (androidx.fragment.app.DialogFragment) fragmentManager.findFragmentByTag(
                        "SecurityCodeInputDialogFragment"
                                        );
        if (dialogFragment != null) {
            logger.trace("already shown security input dialog");
            return;
        }
        try {
            dialogFragment = new SecurityCodeInputDialogFragment();
            dialogFragment.setCancelable(true);
            dialogFragment.show(fragmentManager, "SecurityCodeInputDialogFragment");
        } catch (IllegalStateException ex) {
            // ignored
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already inflated preference_settings through onCreatePreferences, so
        // getPreferenceScreen is ready below.
        super.onCreate(savedInstanceState);
        logger.trace("");

        StreamerApp application = (StreamerApp) getActivity().getApplication();
        service = application.getSettingsAccess(null);
        preferences = application.getPreferences();

        PreferenceGroup preferenceCategory = getPreferenceScreen();

        Preference about = preferenceCategory.findPreference(getString(R.string.pref_preference_about));
        about.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Swaps the About screen into the same container and adds the swap to the
                        // back stack, so Back returns here and onStart runs again.
                        getParentFragmentManager().beginTransaction().replace(
                                R.id.preference_content,
                                new FragmentAbout()
                                ).addToBackStack(null).commit();
                        return true;
                    }
                }
                          );

        // Defaults used when no auth result exists: logged out, an empty account string and not
        // read-only.
        boolean isLogin = false;
        String  serverAddress = "";
        boolean isReadOnly = false;
        AgentAuthManager agentAuthManager = ((StreamerApp) getActivity().getApplicationContext()).getAgentAuthManager();
        try {
            // If anything throws partway through, the values already assigned are kept and the
            // rest stay at their defaults.
            if (agentAuthManager.getResult() != null) {
                isLogin = agentAuthManager.isLogged();
                final ServerAccount account = agentAuthManager.getResult().getAccount();
                serverAddress = account.userName;
                isReadOnly = account.isReadOnly();
            }
        } catch (Exception e) {
            logger.warn("Exception:", e);
        }

        // Category entries that later serve as removal targets; security is null-checked before
        // use.
        Preference security = preferenceCategory.findPreference(getString(R.string.pref_category_security));
        Preference generic = preferenceCategory.findPreference(getString(R.string.pref_category_generic));

        Preference account = preferenceCategory.findPreference(getString(R.string.pref_preference_account));
        // The summary shows the account user name, or an empty string when no result was
        // available.
        account.setSummary(String.format(getResources().getString(R.string.settings_account_summary), serverAddress));
        // A final copy so the anonymous click listener can capture it.
        final boolean readOnlyAccount = isReadOnly;
        account.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // For a read-only account the click is consumed without offering logout.
                        if (readOnlyAccount) {
                            return true;
                        }

                        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                                .setTitle(R.string.logout_title)
                                .setMessage(R.string.logout_message)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logger.debug("User request logout");
                                        // Logout only asks the settings service to clear the
                                        // session.
                                        service.clearSession();
                                    }
                                })
                                .setNegativeButton(R.string.button_cancel, null)
                                .create()
                                .show();

                        return true;
                    }
                }
                    );

            // This runs only when the session reports it is not logged in.
            if (isLogin == false) {
                ((PreferenceCategory) generic).removePreference(account);
            }

        ListPreference videoResolution = (ListPreference) getPreferenceScreen().findPreference(
                getString(R.string.pref_key_video_resolution));

        // The stored value is an index into the display array; for example, index 1 shows the
        // array's second entry.
        videoResolution.setSummary(
                String.format(
                        Locale.US, getResources().getString(R.string.settings_video_resolution_summary),
                        getResources().getStringArray(R.array.preference_video_resolution_list)[preferences.getVideoResolution()]
                )
                         );
        videoResolution.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        logger.trace(
                                "KEY_VIDEO_RESOLUTION newValue:{}", newValue
                                    );
                        // ListPreference delivers the new entry value as a String, which is parsed
                        // back to the same array index; for example, "2" selects entry 2.
                        String summary = getResources().getStringArray(R.array.preference_video_resolution_list)[Integer.parseInt(
                                (String) newValue
                        )];
                        preference.setSummary(
                                String.format(
                                        Locale.US, getResources().getString(R.string.settings_video_resolution_summary), summary
                                )
                                     );
                        // The connector receives a resolution size derived from the index.
                        // Returning true lets the preference persist the new value.
                        settingsSync.setResolution(preferences.getResolutionSize(Integer.parseInt((String) newValue)));
                        return true;
                    }
                }
                               );

        ListPreference videoQuality = (ListPreference) getPreferenceScreen().findPreference(
                getString(R.string.pref_key_video_quality));

        videoQuality.setSummary(
                String.format(
                        Locale.US, getResources().getString(R.string.settings_video_quality_summary),
                        getResources().getStringArray(R.array.preference_video_quality_list)[preferences.getVideoQuality()]
                )
                       );
        videoQuality.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        logger.trace("KEY_VIDEO_QUALITY newValue:{}", newValue);
                        String summary = getResources().getStringArray(R.array.preference_video_quality_list)[Integer.parseInt(
                                (String) newValue
                        )];
                        preference.setSummary(
                                String.format(
                                        Locale.US, getResources().getString(R.string.settings_video_quality_summary), summary
                                )
                                     );
                        // Unlike resolution, quality is sent to the connector as the plain index.
                        settingsSync.setQuality(Integer.parseInt((String)newValue));
                        return true;
                    }
                }
                             );

        CheckBoxPreference audioRedirection = (CheckBoxPreference) preferenceCategory.findPreference(
                getString(R.string.pref_key_audio_redirection));
        // The initial state comes from preferences; the handler passes each new value to the
        // connector.
        audioRedirection.setChecked(preferences.isAudioRedirection());
        audioRedirection.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        logger.trace("KEY_AUDIO_REDIRECTION newValue:{}", newValue);
                        // CheckBoxPreference passes a Boolean, which the cast unboxes.
                        settingsSync.setAudioDirection((boolean) newValue);
                        return true;
                    }
                }
                           );

        CheckBoxPreference autoStart = (CheckBoxPreference) preferenceCategory.findPreference(getString(R.string.pref_key_auto_start));

        // When the entry exists, its state is set and it is then taken out of the generic
        // category.
        if (autoStart != null) {
            autoStart.setChecked(preferences.isSupported());
            ((PreferenceCategory)generic).removePreference(autoStart);
        }

        CheckBoxPreference disableScreenDim = (CheckBoxPreference) preferenceCategory.findPreference(getString(R.string.pref_key_disable_screen_dim));
        // Only the initial state is set; no change handler is attached.
        disableScreenDim.setChecked(preferences.isDisableScreenDim());

        CheckBoxPreference compatibleMode = (CheckBoxPreference) preferenceCategory.findPreference(
                getString(R.string.pref_key_compatible_mode));
        compatibleMode.setChecked(preferences.isCompatibleMode());
        compatibleMode.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        logger.trace("KEY_COMPATIBLE_MODE newValue:{}", newValue);
                        // Checked maps to the GOOGLE type and unchecked maps to DEFAULT.
                        settingsSync.setCodecType((boolean) newValue ?
                                                  SettingsAccess.AccountType.GOOGLE :
                                                  SettingsAccess.AccountType.DEFAULT);
                        return true;
                    }
                }
                         );

        CheckBoxPreference enable_debug = (CheckBoxPreference) preferenceCategory.findPreference(
                getString(R.string.pref_key_enable_debug));
        enable_debug.setChecked(preferences.isEnableDebug());
        enable_debug.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        logger.info("KEY_ENABLE_DEBUG newValue:{}", newValue);
                        // Switches verbose logging as soon as the box changes.
                        LogConfigurator.setVerboseLogging((boolean) newValue);
                        return true;
                    }
                }
                       );

        CheckBoxPreference debugTrustAll = (CheckBoxPreference) preferenceCategory.findPreference(
                getString(R.string.pref_key_debug_trust_all));
        // Only the initial state is set; no change handler is attached.
        debugTrustAll.setChecked(preferences.isDebugTrustAll());

        // Center mode keeps the SPID option and drops the security code entry. Otherwise the SPID
        // entry is dropped and the security code entry opens its dialog.
        if (preferences.isCenterMode()) {
            if (security != null) {
                Preference user_security_code =  preferenceCategory.findPreference(getString(R.string.pref_key_user_security_code));
                ((PreferenceCategory) security).removePreference(user_security_code);
            }
        } else {
            if (security != null) {
                Preference user_security_spid_code =   preferenceCategory.findPreference(getString(R.string.pref_key_user_security_spid));
                ((PreferenceCategory) security).removePreference(user_security_spid_code);
            }
            Preference user_security_code = preferenceCategory.findPreference(getString(R.string.pref_key_user_security_code));
            if (user_security_code != null) {
                user_security_code.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                showSecurityCodeDialog();
                                return true;
                            }
                        }
                                     );
            }
        }

        Preference collect_platform_certificate = preferenceCategory.findPreference(getString(R.string.pref_key_collect_platform_certificate));
        collect_platform_certificate.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Reads the signing certificates of the platform package and sends their
                        // fingerprints by email.
                        PlatformCertificates platformCerts = new PlatformCertificates(getContext());

                        Certificate[]   certs = platformCerts.getSignatures("android");
                        StringBuilder   info = new StringBuilder();

                        Certificate cert;
                        X509Certificate x509Cert;
                        try {

                            // The report starts with the certificate count. If the array is null,
                            // the NullPointerException raised here is caught below and becomes the
                            // failure toast.
                            info.append(String.format(Locale.US, "Platform Signatures %d", certs.length)).append("\n");
                            logger.info("Platform Signatures {}", certs.length);
                            for (Certificate certificate : certs) {
                                cert = certificate;
                                // Each certificate is read as X.509 to obtain its subject name.
                                x509Cert = (X509Certificate) cert;
                                String subject = x509Cert.getSubjectX500Principal().getName();
                                // Each digest encodes the certificate again; a
                                // CertificateEncodingException stops the loop and shows the
                                // failure toast, and no email is sent.
                                String md5 = CertificateDigests.toMd5(cert.getEncoded());
                                String sha1 = CertificateDigests.toSha1(cert.getEncoded());
                                String sha256 = CertificateDigests.toSha256(cert.getEncoded());
                                logger.info("Signature Subject <{}>", subject);
                                logger.info("Signature MD5 <{}>", md5);
                                logger.info("Signature SHA1 <{}>", sha1);
                                logger.info("Signature SHA256 <{}>", sha256);
                                info.append(String.format(Locale.US, "Signature Subject <%s>", subject)).append("\n");
                                info.append(String.format(Locale.US, "Signature MD5 <%s>", md5)).append("\n");
                                info.append(String.format(Locale.US, "Signature SHA1 <%s>", sha1)).append("\n");
                                info.append(String.format(Locale.US, "Signature SHA256 <%s>", sha256)).append("\n");
                            }
                            // The email carries only the collected text, without log attachments.
                            FeedbackEmailSender sender = new FeedbackEmailSender(getContext());
                            sender.setSubject(getString(R.string.email_request_platform_addon))
                                    .setExtraDetails(info.toString())
                                    .setAttachLogs(false)
                                    .send();

                        } catch (CertificateEncodingException | NullPointerException e) {
                            Toast.makeText(getContext(), R.string.settings_collect_platform_certificate_failure, Toast.LENGTH_LONG).show();
                            logger.warn("Failed to export platform certificate\n", e);
                        }
                        return true;
                    }
                }
                                        );

        Preference deviceName = preferenceCategory.findPreference(
                getString(R.string.pref_key_device_name));
        // The summary is set once here and refreshed by the shared-preference listener whenever
        // the name key changes.
        deviceName.setSummary(
                String.format(Locale.US, getResources().getString(R.string.settings_device_name_summary), preferences.getDeviceName())
        );
        deviceName.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showDeviceNameDialog();
                        return true;
                    }
                }
                     );

        // The title is set on the hosting activity's action bar, so the host must be an
        // AppCompatActivity.
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.menu_setting);
        }

        // Registered after all entries are wired; onDestroy removes it.
        preferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);

        // Created last; the handlers above reach it only when they fire, after onCreate has
        // returned.
        settingsSync = new StreamerConnector(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");

        // Mirrors the registration in onCreate so the listener does not outlive the fragment.
        preferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);

        settingsSync.disconnect();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Inflates the settings XML. super.onCreate calls this, before the lookups in onCreate
        // run.
        setPreferencesFromResource(R.xml.preference_settings, rootKey);
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.trace("");

        // Checked on every start, so flags set on the About screen reveal their categories when
        // Back returns here.
        setEnabledRecursive(getPreferenceScreen().findPreference(getString(R.string.pref_category_experimental)),
                preferences.isExperimental());

        setEnabledRecursive(getPreferenceScreen().findPreference(getString(R.string.pref_category_development)),
                preferences.isDevelopment());
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.trace("");
    }
}
