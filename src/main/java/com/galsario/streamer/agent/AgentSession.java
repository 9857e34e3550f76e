/*
 * Base for a session that subclasses start and stop. It holds the session's name, server, bound
 * account and finished flag, plus the listener and info provider it reports to. Lifecycle hooks
 * and the SSO, trial, deploy and teams queries have empty or default bodies for subclasses to
 * override.
 */
package com.galsario.streamer.agent;

import com.galsario.braravik.json.BraravikDeployJson;
import com.galsario.braravik.json.BraravikTeamsJson;
import com.galsario.streamer.account.ServerAccount;

public abstract class AgentSession {

        public String getName2() {
                return this.name;
        }

        public String getServer() {
                return this.server;
        }

        private String name;
        private String server;
        private boolean finished;
        private SessionListener sessionListener;

        public SessionListener getSessionListener() {
                return this.sessionListener;
        }

        public boolean isFinished() {
                return this.finished;
        }

        public void setSessionListener(SessionListener listener) {
                this.sessionListener = listener;
        }

        public void setFinished(boolean finished) {
                this.finished = finished;
        }

        /**
         * With the default isSsoRequired, validity depends only on the finished flag.
         */
        public boolean isValid() {
                return !isFinished() && !isSsoRequired();
        }

        public void setName(String name) {
                this.name = name;
        }

        public void setServer(String server) {
                this.server = server;
        }

        public void onPrepare() {

        }

        public void onCleanup() {

        }

        /**
         * Stores only the account in the public field; the server argument is not kept here, and
         * setServer holds that value.
         */
        public void bindAccount(ServerAccount account, String server) {
                this.account = account;
        }

        public boolean isSsoRequired() {
                return false;
        }

        public boolean isTrialMode() {
                return false;
        }

        /**
         * Public, so callers can read or replace it directly as well as through bindAccount.
         */
        public ServerAccount account;

        private SessionInfoProvider infoProvider;

        public SessionInfoProvider getInfoProvider() {
                return this.infoProvider;
        }

        public void setInfoProvider(SessionInfoProvider provider) {
                this.infoProvider = provider;
        }

        public abstract void startSession();
        public abstract void stopSession();

        /**
         * Callbacks a session uses to report start, stop, or an error with its message, reason and
         * optional extra code.
         */
        public interface SessionListener {
                void onSessionStarted(AgentSession instance);
                void onSessionStopped(AgentSession instance);
                void onSessionError(AgentSession instance, String error, int errorReason, Integer extra);
        }

        public BraravikDeployJson getDeployJson() {
                // Null by default; sessions with deploy data override it, and getTeamsJson below
                // works the same way.
                return null;
        }

        public BraravikTeamsJson getTeamsJson() {
                return null;
        }

        /**
         * Plain holder for account id, name and token that a SessionInfoProvider supplies or
         * applies to a session.
         */
        public static class SessionInfo {
                public String accountId;
                public String accountName;
                public String accountToken;
        }

        public interface SessionInfoProvider {
                void applyInfo(AgentSession instance, SessionInfo info);
                SessionInfo getSessionInfo();
                String getAccountId();
                String getAccountName();
        }
}
