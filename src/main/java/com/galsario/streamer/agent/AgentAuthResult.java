/*
 * Value object carrying the state, agent type, error fields and account of one login attempt.
 * Instances come only from AgentAuthResultBuilder, whose build() makes a fresh instance each time,
 * so later builder calls don't alter results already built. AgentAuth and AgentAuthManager pass
 * results around as such built instances and clear the error fields on their own instance after
 * handing one out.
 */
package com.galsario.streamer.agent;

import com.galsario.streamer.account.ServerAccount;

/**
 * The result of an AgentAuth login.
 */
public class AgentAuthResult {

    /**
     * Works on a private instance and returns a new one from each build(), so one builder can
     * produce several independent results.
     */
    public static class AgentAuthResultBuilder {
        private AgentAuthResult result;

        public AgentAuthResultBuilder() {
            result = new AgentAuthResult();
        }

        public AgentAuthResultBuilder(AgentAuthResult other) {
            // Starts from the fields of other, so a caller can change one field of an existing
            // result without touching it.
            result = new AgentAuthResult(other);
        }

        public AgentAuthResultBuilder withErrorCode(Integer errorCode) {
            result.errorCode = errorCode;
            return this;
        }

        public AgentAuthResultBuilder withErrorReason(int errorReason) {
            result.errorReason = errorReason;
            return this;
        }

        public AgentAuthResultBuilder withErrorMessage(String errorMessage) {
            result.errorMessage = errorMessage;
            return this;
        }

        public AgentAuthResultBuilder withState(AgentAuth.AgentAuthState state) {
            result.state = state;
            return this;
        }

        public AgentAuthResult build() {
            return new AgentAuthResult(result);
        }
    }

    public class ErrorCodes {
        public final static int ERROR_CODE_NEG_100 = -100;
        public final static int ERROR_CODE_NEG_99 = -99;
        public final static int ERROR_CODE_NEG_98 = -98;
        public final static int ERROR_CODE_NEG_97 = -97;
        public final static int ERROR_CODE_NEG_96 = -96;
    }

    /**
     * Defaults to ST_UNINIT for results from the no-argument builder.
     */
    private AgentAuth.AgentAuthState state = AgentAuth.AgentAuthState.ST_UNINIT;
    private AgentAuth2.AgentType type;
    private int errorReason;
    private String errorMessage;
    /**
     * Boxed, so null means no error code; the resetResult methods in the agent and the manager set
     * it back to null.
     */
    private Integer errorCode;
    private ServerAccount account;

    /**
     * Used by the builder; the account goes through ServerAccount.Builder while the other fields
     * are assigned directly.
     */
    private AgentAuthResult(AgentAuthResult result) {
        state = result.state;
        type = result.type;
        errorMessage = result.errorMessage;
        errorCode = result.errorCode;
        errorReason = result.errorReason;
        account = new ServerAccount.Builder(result.account).build();
    }

    private AgentAuthResult() { }

    public ServerAccount getAccount() {
        return this.account;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public int getErrorReason() {
        return this.errorReason;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public AgentAuth.AgentAuthState getState() {
        return this.state;
    }

    public AgentAuth2.AgentType getType() {
        return this.type;
    }

    public void setAccount(ServerAccount account) {
        this.account = account;
        // Keeps the value that ServerAccount.Builder builds from the argument, the same way the
        // copy constructor treats the account.
        this.account = new ServerAccount.Builder(this.account).build();
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorReason(int errorReason) {
        this.errorReason = errorReason;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setState(AgentAuth.AgentAuthState state) {
        this.state = state;
    }

    public void setType(AgentAuth2.AgentType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The account is not included in the text.
        return "AgentAuthResult{" +
                "mState=" + state +
                ", mType=" + type +
                ", mErrorReason=" + errorReason +
                ", mErrorStr='" + errorMessage + '\'' +
                ", mErrorCode=" + errorCode +
                '}';
    }
}
