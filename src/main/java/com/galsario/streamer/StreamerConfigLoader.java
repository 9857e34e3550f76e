/*
 * Finds and parses an optional enterprise JSON configuration for the streamer, returning a Config
 * or null. loadConfig first checks the build's enterprise switch. It then probes the app's
 * external files directory and each configured search path in turn, and hands the first existing
 * file to parseConfigFile. parseConfigFile maps JSON keys onto Config fields, adds a scheme to a
 * bare address, and may replace the password with a decrypted value.
 */
package com.galsario.streamer;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamerConfigLoader {
    private final Logger LOG = LoggerFactory.getLogger("ST-Streamer");

    /**
     * Plain holder filled by parseConfigFile; missing string keys arrive as empty strings from
     * optString rather than null, while verify defaults to true and liteNotify to false.
     */
    public static class Config {

        public String address;
        public String username;
        public String password;

        public String crypto;
        public String iv;
        public boolean verify = true;
        public boolean liteNotify = false;
        public String serialNo;
    }

    /**
     * Returns null when the file does not exist; malformed JSON is rethrown as IOException, so
     * loadConfig's catch treats read and parse failures the same way.
     */
    private Config parseConfigFile(File config) throws IOException {
        if (!config.exists())
            return null;

        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(config))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator; JSON treats the dropped newlines as
                // whitespace, so a multi-line file still parses.
                builder.append(line);
            }
        }

        try {
            JSONObject cfg = new JSONObject(builder.toString());

            Config defaults = new Config();
            defaults.address = cfg.optString("default_address");
            defaults.username = cfg.optString("default_username");
            defaults.password = cfg.optString("default_password");
            defaults.crypto = cfg.optString("default_crypto");
            defaults.iv = cfg.optString("default_iv");
            defaults.verify = cfg.optBoolean("default_verify", true);
            defaults.liteNotify = cfg.optBoolean("extra_lite_notify", false);
            defaults.serialNo = cfg.optString("extra_serialno");

            if (!TextUtils.isEmpty(defaults.address) && !defaults.address.startsWith("http")) {
                defaults.address = String.format("https://%s", defaults.address);
            }

            // Decryption runs only when both default_crypto and default_iv are non-empty;
            // otherwise password keeps the plain default_password value.
            if (!TextUtils.isEmpty(defaults.crypto) && !TextUtils.isEmpty(defaults.iv)) {
                try {
                    // Reads BuildConfig's static field o by name, and passes it with the username
                    // to AesCipher.
                    Field key = BuildConfig.class.getField("o");
                    String passphrase = (String )key.get(BuildConfig.class);

                    AesCipher cipher = new AesCipher(passphrase, defaults.username);
                    defaults.password = cipher.decrypt(defaults.crypto, defaults.iv);
                } catch (NoSuchFieldException | IllegalAccessException ignored) {
                    // On a reflection failure only a warning is logged, and password keeps the
                    // default_password value.
                    LOG.warn("Failed to load passphrase\n", ignored);
                }
            }

            return defaults;
        } catch (JSONException e) {
            throw new IOException("Invalid format", e);
        }
    }

    /**
     * Returns null when enterprise support is off, when no candidate file exists, or when any step
     * throws.
     */
    public Config loadConfig(Context ctx) {

        if (!isSupported()) {
            return null;
        }

        try {
            // try default storage location first
            File config = new File(ctx.getExternalFilesDir(null), BuildConfig.CONFIG_FILE_NAME);
            // A file found here is used even if it fails to parse; the search paths are then never
            // tried.
            if (config.exists()) {
                return parseConfigFile(config);
            }

            // Splits on File.pathSeparator (":" on Android), so the order is
            // "/enterprise/usr/persist", "/persist", then "/sdcard"; the first existing file is
            // parsed and returned.
            for (String path : BuildConfig.CONFIG_SEARCH_PATHS.split(File.pathSeparator)) {
                // The "/sdcard" prefix is rewritten to the external storage root that the platform
                // reports.
                if (path.startsWith("/sdcard")) {
                    path = path.replace("/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
                }
                if (path.startsWith("/mnt/sdcard")) {
                    path = path.replace("/mnt/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
                }

                config = new File(path, BuildConfig.CONFIG_FILE_NAME);
                if (config.exists()) {
                    return parseConfigFile(config);
                }
            }

        } catch (Exception e) {
            // Only the message is logged; an exception, including an IOException from parsing,
            // ends the whole search.
            LOG.warn("Failed to load default config - {}", e.getMessage());
        }

        return null;
    }

    /**
     * Tied only to the build-time ENABLE_ENTERPRISE flag.
     */
    public static boolean isSupported() {
        return BuildConfig.ENABLE_ENTERPRISE;
    }

}
