package com.galsario.streamer.service;

/**
 * Plain mutable record of one file transfer. Fields are set directly with no checks.
 */
public class SessionFileTransferLog {
    public boolean upload;
    public boolean result;
    public String  fileName;
    public long    fileSize;
    public long    transferSize;

    @Override
    public String toString() {
        return "SessionFileTransferLog{" +
                "upload=" + upload +
                ", result=" + result +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", transferSize=" + transferSize +
                '}';
    }
}
