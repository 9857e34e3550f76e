package app.crypto;

/**
 * How sign-in and sign-up encrypt the password: the server's auth method and key index, and
 * the key. Without one the password is sent as it is.
 */
public class CipherConfig {
    private final String authMethod;
    private final int authIndex;
    private final String key;

    public CipherConfig(String authMethod, int authIndex, String key) {
        this.authMethod = authMethod;
        this.authIndex = authIndex;
        this.key = key;
    }

    public boolean isEnabled() {
        return key != null && !key.isEmpty();
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public int getAuthIndex() {
        return authIndex;
    }

    public String getKey() {
        return key;
    }
}
