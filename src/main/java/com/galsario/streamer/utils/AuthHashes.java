/*
 * Derives SHA-1 based byte keys for authentication from a server account, a device serial, sharing
 * credentials and caller-supplied strings. updateHashes precomputes three digests into
 * account.keys. The getters in ExtraHashes and HelloHashes either read those stored slots or hash
 * their inputs on the spot, chosen by a flag mask or a type enum. ProbeHashes computes its digests
 * fresh each time and never touches the stored keys. A hashing failure is logged and becomes a
 * null result rather than an exception.
 */
package com.galsario.streamer.utils;

import android.text.TextUtils;

import com.galsario.streamer.account.RoAccount;
import com.galsario.streamer.account.ServerAccount;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes authentication hashes. It provides a convenience method for (re)computing
 * reusable hashes, which are then stored in a provided {@link ServerAccount server account} object.
 */
public class AuthHashes {
    /**
     * Bit flags combined into the forceExtra mask of getExtraHash, where only FLAG_SERIAL and
     * FLAG_HELLO change which branch is taken.
     */
    public static final int FLAG_NONE   = 0x00;
    public static final int FLAG_SERIAL = 0x01;
    public static final int FLAG_SHARED = 0x02;
    public static final int FLAG_HELLO  = 0x04;
    public static final int FLAG_PROBE  = 0x08;
    public static final int FLAG_EXTRA  = 0x10;

    /**
     * Equals 0x14, so FLAG_HELLO is set: with sharing off getExtraHash returns stored key 2, and
     * with sharing on it mixes in the extra string.
     */
    public static final int FLAG_DEFAULT= FLAG_EXTRA | FLAG_HELLO;

    private static final Logger log = (Logger) LoggerFactory.getLogger("ST-Main");

    /**
     * Type of authentication.
     */
    public enum  AuthType {
        BASIC_AUTH, HELLO_AUTH
    }

    /**
     * Overwrites index 0, 1 and 2 of account.keys, so that array must already hold at least three
     * slots; when account.password is empty the old keys are kept. Index 0 and 1 both hash the
     * lower-cased account.userName followed by account.password. Index 2 hashes that same text and
     * then the SHA-1 of the serial when the serial is non-empty. It has to run before getExtraHash
     * or getHelloHash read stored keys.
     */
    public static void updateHashes(ServerAccount account, String serial)
    {
        if(account == null) return;

        byte[][] hashes = account.keys;

        String userName = account.password;
        String pairedServer = account.userName;

        if (!TextUtils.isEmpty(userName)) {
            // For UserName+ServerName
            hashes[0] = HelloHashes.sha1LowerWithSalt(pairedServer, userName);//update key
            hashes[1] = ExtraHashes.sha1LowerWithSuffix(pairedServer, userName);
            hashes[2] = ExtraHashes.sha1Combined(pairedServer, userName, serial);
        }
    }

    public static class ExtraHashes {

        /**
         * With sharing on, hashes sharingTime, the hex-decoded sharingCredential and, when
         * FLAG_SERIAL or FLAG_HELLO is set, the SHA-1 of extraString. With sharing off, FLAG_HELLO
         * wins over FLAG_SERIAL and returns stored key 2; FLAG_SERIAL alone hashes the lower-cased
         * account.userName plus extraString; otherwise stored key 1 is returned. Example:
         * forceExtra 0x10 with sharing off gives 0x10 & 0x04 = 0 and 0x10 & 0x01 = 0, so key 1.
         */
        static public byte[] getExtraHash(ServerAccount account,
                                          String extraString,
                                          int forceExtra,
                                          boolean isSharingOn,
                                          String sharingCredential,
                                          String sharingTime) {
            log.trace("extraString:{}, forceAuth:{}, isShared:{}, sharingCredential:{}, sharingToken:{}", extraString, forceExtra, isSharingOn, sharingCredential, sharingTime);
            String serverName = account.userName;
            byte[] result = null;

            if (isSharingOn) { /* Shared mode */
                // Example: FLAG_DEFAULT gives 0x14 & 0x05 = 0x04, which is non-zero, so the extra
                // string is included.
                if ((forceExtra & (FLAG_SERIAL | FLAG_HELLO)) > 0) {
                    if (TextUtils.isEmpty(extraString))
                        log.warn("empty extra input string");
                    result = sha1WithHexSalt(sharingTime, sharingCredential, extraString);
                } else {
                    result = sha1WithHexSalt(sharingTime, sharingCredential, null);
                }
            } else {
                if ((forceExtra & FLAG_HELLO) > 0) {
                    if (TextUtils.isEmpty(extraString))
                        log.warn("empty extra input string");
                    // extraString is only checked for the warning here; the serial-derived part
                    // was already folded into this key by updateHashes.
                    result = account.getKey(2);
                }
                else if ((forceExtra & FLAG_SERIAL) > 0){
                    if(TextUtils.isEmpty(extraString))
                        log.warn("empty extra input string");
                    result = sha1LowerWithSuffix(serverName, extraString);
                }
                else {
                    result = account.getKey(1);
                }
            }

            return result;
        }

        /**
         * Hashes the lower-cased first string joined with the second, encoded in the platform
         * default charset; a null first string throws inside the try and yields null.
         */
        private static byte[] sha1LowerWithSuffix(String s1, String s2) {
            byte[] digest = null;
            try {
                digest = Digests.sha1((s1.toLowerCase() + s2).getBytes());
            } catch (Exception e) {
                log.error("encryptSHA:{}", e.toString());
            }
            return digest;
        }


        /**
         * Feeds the text and then the SHA-1 of the serial into one running SHA-1, so the result
         * differs from the plain text hash only when a serial is given. If hashing the serial
         * throws, that part is silently left out and the digest still completes.
         */
        private static byte[] sha1Combined(String info, String userName, String serial) {
            MessageDigest sha;
            byte[] digest = null;
            try{
                sha = MessageDigest.getInstance("SHA-1");
                sha.update((info.toLowerCase()+userName).getBytes());
                if(!TextUtils.isEmpty(serial)) {
                    try {
                        sha.update(Digests.sha1(serial.getBytes()));
                    } catch (Exception e) {
                    }
                }
                digest = sha.digest();
            }
            catch(Exception e) {
                log.error("encryptSHA:{}", e.toString());
            }
            return digest;
        }

        /**
         * Hashes s1 as text, then s2 decoded from hex, then the SHA-1 of s3 when s3 is non-empty.
         * Invalid hex or a null s1 or s2 throws inside the try, so the result is null.
         */
        private static byte[] sha1WithHexSalt(String s1, String s2, String s3) {
            MessageDigest sha;
            byte[] digest = null;

            try {
                sha = MessageDigest.getInstance("SHA-1");
                sha.update(s1.getBytes());
                sha.update(ByteUtils.hexToBytes(s2));
                if (!TextUtils.isEmpty(s3)) {
                    try {
                        sha.update(Digests.sha1(s3.getBytes()));
                    } catch (Exception ignore) {
                    }
                }
                digest = sha.digest();
            }
            catch(Exception e) {
                log.error("encryptSHA:{}", e.toString());
            }
            return digest;
        }
    } //~ExtraHashes

    public static class HelloHashes {
        public enum HelloType {
            HELLO_TYPE_MASK_SPID,
            HELLO_TYPE_MASK_SRS
        }

        /**
         * SPID returns stored key 0 written by updateHashes; SRS hashes extraString and gives null
         * when it is empty. A null helloType throws from the switch.
         */
        static public byte[] getHelloHash(HelloType helloType, ServerAccount account, String extraString) {
            byte[] helloHash = null;
            switch (helloType) {
                // account holds the hash.
                case HELLO_TYPE_MASK_SPID:
                    helloHash = account.getKey(0);
                    break;
                // calculate hash from extraString.
                case HELLO_TYPE_MASK_SRS:
                    helloHash = sha1Of(extraString);
                    break;
                default:
                    break;
            }

            return helloHash;
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////
        private static byte[] sha1Of(String string) {
            byte[] digest = null;

            // Null or empty input returns null without hashing.
            if (TextUtils.isEmpty(string)) {
                return null;
            }
            try {
                digest = Digests.sha1(string.getBytes());
            } catch (Exception e) {
                log.error("encryptSHA:{}", e.toString());
            }
            return digest;
        }

        /**
         * Same computation as ExtraHashes.sha1LowerWithSuffix; updateHashes stores its result as
         * key 0.
         */
        private static byte[] sha1LowerWithSalt(String s1, String s2) {
            byte[] digest = null;
            try {
                digest = Digests.sha1((s1.toLowerCase() + s2).getBytes());
            } catch (Exception e) {
                log.error("encryptSHA:{}", e.toString());
            }
            return digest;
        }
    } // ~HelloHashes

    public static class ProbeHashes {
        public enum ProbeType {
            PROBE_TYPE_MASK_SPID,
            PROBE_TYPE_MASK_SC_SRS
        }

        /**
         * SPID hashes a lower-cased identifier, deviceKey for an RoAccount and userName otherwise;
         * SC_SRS hashes extraString followed by the hex-decoded saltString. Both give null on
         * empty input.
         */
        static public byte[] getProbeHash(ProbeType probeType, ServerAccount account, String extraString, String saltString) {
            byte[] probeHash = null;
            switch (probeType) {
                // hash of the account's identifier.
                case PROBE_TYPE_MASK_SPID:
                    if (account instanceof RoAccount) {
                        probeHash = sha1Lower(((RoAccount) account).deviceKey);
                    } else {
                        probeHash = sha1Lower(account.userName);
                    }
                    break;
                case PROBE_TYPE_MASK_SC_SRS:
                    probeHash = sha1Salted(extraString, saltString);
                    break;
            }
            return probeHash;
        }

        ////////////////////////////// Private ////////////////////////////////////////////////////////////
        private static byte[] sha1Lower(String string) {
            byte[] digest = null;

            if (TextUtils.isEmpty(string)) {
                return null;
            }
            try {
                MessageDigest digester = MessageDigest.getInstance("SHA-1");
                digest = digester.digest(string.toLowerCase().getBytes());

            } catch (NoSuchAlgorithmException e) {
                log.error("hash failed", e);
            }
            return digest;
        }

        private static byte[] sha1Salted(String info, String salt) {
            byte[] digest = null;

            boolean isInfoEmpty = TextUtils.isEmpty(info);
            boolean isSaltEmpty = TextUtils.isEmpty(salt);

            // Both parts are required; an empty or null info or salt gives null rather than an
            // unsalted hash.
            if (isInfoEmpty || isSaltEmpty) return null;

            try {
                byte[] bInfo = info.getBytes();
                byte[] bSalt = new byte[salt.length()];

                // Bad hex throws here and is caught below, returning null; an odd-length salt
                // loses its last digit.
                bSalt = ByteUtils.hexToBytes(salt);
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                if(bInfo != null) sha.update(bInfo);
                if(bSalt != null) sha.update(bSalt);

                digest = sha.digest();
            } catch (Exception e) {
                log.error("hash failed", e);
            }
            return digest;
        }
    }
}
