/*
 * Copies a notification out of a parsed BraravikInfo XML object into typed fields. The string
 * fields pass through unchanged, while the severity and number strings become Integers and stay
 * null when empty.
 */
package com.galsario.braravik.json;

import android.text.TextUtils;

import com.galsario.remote.braravik2.xml.BraravikInfo;

public class BraravikNotificationJson {

    private Integer id;
    private String kind;
    private Integer severity;
    private String link;
    private String text;
    private String until;
    
    public BraravikNotificationJson(BraravikInfo braravikInfoXML) {
        kind = braravikInfoXML.getKind();
        // TextUtils.isEmpty guards only null and "". A non-numeric value such as "high" still
        // reaches parseInt and throws NumberFormatException out of the constructor.
        if (!TextUtils.isEmpty(braravikInfoXML.getSeverity())) {
            severity = Integer.parseInt(braravikInfoXML.getSeverity());
        }
        link = braravikInfoXML.getLink();
        if (!TextUtils.isEmpty(braravikInfoXML.getNo())) {
            id = Integer.parseInt(braravikInfoXML.getNo());
        }
        text = braravikInfoXML.getText();
        until = braravikInfoXML.getUntil();
    }

    public Integer getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getLink() {
        return link;
    }

    public Integer getSeverity() {
        return severity;
    }

    public String getText() {
        return text;
    }

    public String getUntil() {
        return until;
    }

}
