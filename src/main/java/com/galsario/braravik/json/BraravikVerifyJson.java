/*
 * Holds a verification response made of a notifications list, a user block and an xauth block. All
 * three have getters only, and each getter returns its value exactly as stored.
 */
package com.galsario.braravik.json;

import java.util.List;

public class BraravikVerifyJson {

    private List<BraravikNotificationJson> notifications;
    private BraravikUserJson user;
    private BraravikXauthJson xauth;

    public List<BraravikNotificationJson> getNotifications() {
        return notifications;
    }

    public BraravikUserJson getUser() {
        return user;
    }

    public BraravikXauthJson getXauth() {
        return xauth;
    }

    /**
     * auth_session and auth_type come back as strings, null when the xauth object lacks them.
     */
    public class BraravikXauthJson {
        private String auth_session;
        private String auth_type;

        public String getAuthSession() {
            return auth_session;
        }

        public String getAuthType() {
            return auth_type;
        }
    }

    /**
     * Each getter reads the snake_case field of the same words, e.g. sos_alias through
     * getSosAlias, so the key spelling lives only in the field names.
     */
    public class BraravikUserJson {
        private String auth_token;
        private String created_at;
        private String name;
        private String sta_alias;
        private String sos_alias;
        private String stb_alias;
        private Boolean activated;

        public String getAuthToken() {
            return auth_token;
        }

        public String getCreatedAt() {
            return created_at;
        }

        public String getName() {
            return name;
        }

        public String getSosAlias() {
            return sos_alias;
        }

        public String getStaAlias() {
            return sta_alias;
        }

        public String getStbAlias() {
            return stb_alias;
        }

        /**
         * Returns the boxed Boolean, so a missing "activated" key yields null rather than false;
         * callers must check for null before unboxing.
         */
        public Boolean isActivated() {
            return activated;
        }
    }
}
