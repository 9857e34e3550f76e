/*
 * Parcelable value that carries a capture width, height and rotation across process or component
 * boundaries.
 */
package com.galsario.streamer.addon.knox.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

public class CaptureSession implements Parcelable {

    /**
     * Required by the Parcelable contract; rebuilds instances through the private parcel
     * constructor.
     */
    public static final Creator<CaptureSession> CREATOR = new Creator<CaptureSession>() {
        @Override
        public CaptureSession createFromParcel(final Parcel source) {
            return new CaptureSession(source);
        }

        @Override
        public CaptureSession[] newArray(final int size) {
            return new CaptureSession[size];
        }
    };

    @Keep
    public int width;

    @Keep
    public int height;

    @Keep
    public int rotation;

    @Override
    public void writeToParcel(final Parcel dest, final int flag) {
        // Write order must match the read order in the parcel constructor: width, height,
        // rotation.
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
    }

    public CaptureSession() {
    }

    private CaptureSession(final Parcel source) {
        this.width = source.readInt();
        this.height = source.readInt();
        this.rotation = source.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }
}
