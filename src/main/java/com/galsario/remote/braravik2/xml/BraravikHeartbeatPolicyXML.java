/*
 * Maps a heartbeat policy whose optional settings hold copy_paste and file entries. Each entry has
 * string setting and mode attributes, which are parsed to Integer when read. isEnableCopyPaste and
 * isEnableFileTransfer walk from settings to entry to value and count only a setting equal to 1 as
 * enabled. They differ when settings or the entry is missing: copy-paste answers false, while file
 * transfer answers null so the caller can tell "no policy" from "disabled".
 */
package com.galsario.remote.braravik2.xml;

import android.text.TextUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "policy")
public class BraravikHeartbeatPolicyXML {
    @Attribute(required = false)
    private String version;
    @Element(required = false)
    private BraravikSettings settings;

    public static class BraravikSetting {
        @Attribute(required = false)
        private String setting;
        @Attribute(required = false)
        private String mode;

        public Integer getSetting() {
            // Null for an absent or empty attribute; non-numeric text such as "on" throws
            // NumberFormatException.
            return TextUtils.isEmpty(setting) ? null : Integer.parseInt(setting);
        }

        public Integer getMode() {
            return TextUtils.isEmpty(mode) ? null : Integer.parseInt(mode);
        }
    }

    public static class BraravikSettings {
        @Element(required = false)
        private BraravikSetting copy_paste;
        @Element(required = false)
        private BraravikSetting file;

        public BraravikSetting getCopyPasteSettings() {
            return copy_paste;
        }

        public BraravikSetting getFileTransferSettings() {
            return file == null ? null : file;
        }
    }

    public String getVersion() {
        return version;
    }

    public BraravikSettings getSettings() {
        return settings;
    }

    public boolean isEnableCopyPaste() {

        if (settings != null) {
            BraravikSetting setting = settings.getCopyPasteSettings();
            if (setting != null) {
                // equals on a null setting gives false, so an entry without a setting attribute
                // reads as disabled, and "2" also gives false.
                return Integer.valueOf(1).equals(setting.getSetting());
            }
        }

        return false;
    }

    /**
     * Boxed so that null can mean the policy says nothing about file transfer, which is distinct
     * from false.
     */
    public Boolean isEnableFileTransfer() {
        if (settings != null) {
            BraravikSetting setting = settings.getFileTransferSettings();
            if (setting != null) {
                return Integer.valueOf(1).equals(setting.getSetting());
            }
        }

        return null;
    }
}
