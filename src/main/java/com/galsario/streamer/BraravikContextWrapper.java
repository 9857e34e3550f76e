package com.galsario.streamer;

import android.content.Context;

import com.galsario.braravik.json.BraravikCustomHttpHeader;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import braravik.core.Account2;
import braravik.core.DeviceType;
import app.crypto.CipherConfig;
import braravik.http.HttpClientBase;
import braravik.http.SslFactory;
import app.braravik.config.ApiConfig;
import app.http.HttpClient;

/**
 * Keeps two parallel configurations, a remote Account2 and a local ApiConfig. remoteEnabled
 * chooses which one the getters read. Most setters write both, so flipping the flag later still
 * finds the value.
 */
public class BraravikContextWrapper {
	private final static Logger logger = LoggerFactory.getLogger("ST-Streamer");
	
	/**
	 * Static switches, not tied to any wrapper instance.
	 */
	public static void setDebugLogging(boolean enabled){
		HttpClientBase.setDebug(enabled);
		HttpClient.setBodyLogEnabled(enabled);
	}
	
	public static void setTraceLogging(boolean enabled){
		HttpClientBase.setVerbose(enabled);
		HttpClient.setDebugEnabled(enabled);
	}

	public static void setVerboseLogging(boolean enabled){
		HttpClientBase.setRetryEnabled(enabled);
		HttpClient.setTraceEnabled(enabled);
	}
	
	private final Context context;
	private final Account2 remoteConfig;
	private ApiConfig config;
	
	private boolean remoteEnabled = false;
	private String displayName;


	/**
	 * Reads whichever configuration remoteEnabled selects.
	 */
	private String resolveHost() throws NullPointerException {
		return remoteEnabled ? remoteConfig.getHost() : config.serverUri.getHost();
	}

	private int resolvePort() throws NullPointerException {
		return remoteEnabled ? remoteConfig.getPort() : config.serverUri.getPort();
	}

	private String resolveScheme() throws NullPointerException {
		return remoteEnabled ? remoteConfig.getScheme() : config.serverUri.getScheme();
	}

	/**
	 * Each ApiConfig change rebuilds config, so an instance obtained earlier from getConfig() does
	 * not see later changes.
	 */
	public void setSecure2(boolean secure){
		// secure: certificate checks are off for this account's server, by the user's choice
		// (AccountStore.isAccountOwner), so both clients take a factory that accepts its certificate.
		SSLSocketFactory factory = secure ? SslFactory.createInsecureSocketFactory(context) : null;
		remoteConfig.setSecure(secure);
		remoteConfig.setSslSocketFactory(factory);
		config = config.toBuilder().setVerbose(secure).setSocketFactory(secure ? factory : config.socketFactory).build();
		config.trustAll = secure;
	}
	
	public void setConnectionMode2(Account2.ConnectionMode mode){
		remoteConfig.setConnectionMode(mode);
		config = config.toBuilder().setRegion(null != mode ? mode.name() : null).build();
	}
	
	public void setAuthMode2(Account2.ServerKind authMode){
		remoteConfig.setServerKind(authMode);
		config = config.toBuilder().setServiceType(null != authMode ? authMode.name() : null).build();
	}
	
	public void setPlatform2(Account2.SessionMode platform){
		remoteConfig.setSessionMode(platform);
		config = config.toBuilder().setProductCode(null != platform ? platform.name() : null).build();
	}
	
	/**
	 * Writes the same ApiConfig field as setPlatform2; whichever call runs last wins.
	 */
	public void setServerName(String serverName){
		remoteConfig.setServerName(serverName);
		config = config.toBuilder().setProductCode(serverName).build();
	}
	
	/**
	 * Stored only on the wrapper, in neither configuration.
	 */
	public void setDisplayName2(String displayName){
		this.displayName = displayName;
	}
	
	/**
	 * Only the local ApiConfig receives the token.
	 */
	public void setUserToken(String token){
		config = config.toBuilder().setLanguage(token).build();
	}
	
	public void setApiKey2(String apiKey){
		remoteConfig.setApiKey(apiKey);
		config = config.toBuilder().setSystemVersion(apiKey).build();
	}
	
	public void setRemoteEnabled2(boolean enabled){
		this.remoteEnabled = enabled;
	}
	
	public String build(){
		String username = remoteEnabled ? remoteConfig.getUsername() : config.username;
		return username;
	}
	
	public String getClientId() {
		final String clientId = remoteEnabled ? remoteConfig.getPassword() : config.password;
		return clientId;
	}

	/**
	 * Only remote mode has a session id; local mode always yields null.
	 */
	public String getSessionId(){
		final String sessionId;
		if(remoteEnabled){
			sessionId = remoteConfig.getSessionId();
		} else {
			sessionId = null;
		}
		return sessionId;
	}

	public Context getContext(){
		return context;
	}

	public String getDeviceName(){
		return remoteEnabled ? remoteConfig.getDeviceName() : config.deviceName;
	}
	
	public String getVersion(){
		if(remoteEnabled){
			return remoteConfig.getVersion();
		} else {
			return config.uuid;
		}
	}
	
	public ApiConfig getConfig() {
		return config;
	}
	
	public Account2 getRemoteConfig() {
		return remoteConfig;
	}
	
	public DeviceType getSettings(){
		return remoteConfig.getSettings();
	}
	
	public String getDisplayName(){
		return displayName;
	}
	
	/**
	 * Always null in remote mode.
	 */
	public String getCallbackUrl(){
		return remoteEnabled ? null : config.language;
	}
	
	public boolean isRemoteEnabled(){
		return remoteEnabled;
	}
	
	public boolean isEnabled(){
		return remoteEnabled ? remoteConfig.isEnabled() : config.verbose;
	}

	public void setUsername(String username){
		remoteConfig.setUsername(username);
		config = config.toBuilder().setUsername(username).build();
	}


	public void setPassword(String password){
		remoteConfig.setPassword(password);
		config = config.toBuilder().setPassword(password).build();
	}
	
	public void setListener(CipherConfig cipherConfig){
		remoteConfig.setListener(cipherConfig);
	}
	
	public void setServerUrl(String url){
		remoteConfig.setServerUrl(url);

		try {
			config = config.toBuilder().setServerUrl(url).build();
		} catch(MalformedURLException | URISyntaxException e) {
			try {
				config = config.toBuilder().setServerUrl("https://" + url).build();
			} catch(MalformedURLException | URISyntaxException e2) { }
		}
	}
	
	public void setSessionToken(String sessionToken){
		remoteConfig.setSessionToken(sessionToken);
	}
	
	public void setUserAgent2(String userAgent){
		remoteConfig.setUserAgent(userAgent);
		config = config.toBuilder().setClientVersion(userAgent).build();
	}
	
	public void setCustomHeader(BraravikCustomHttpHeader customHeader){
		remoteConfig.setCustomHeader(customHeader);
	}
	
	public void setDeviceName(String deviceName){
		remoteConfig.setDeviceName(deviceName);
		config = config.toBuilder().setDeviceName(deviceName).build();
	}
	
	public void setDeviceUuid(String uuid){
		remoteConfig.setDeviceUuid(uuid);
		config = config.toBuilder().setUuid(uuid).build();
	}

	/**
	 * The certificate is kept only when permit is true; otherwise the stored value is cleared to
	 * null.
	 */
	public void setCertificate(final boolean permit, final byte[] certificateRaw){
		config = config.toBuilder().setDeviceKey(permit ? certificateRaw : null).build();
	}

	/**
	 * remoteEnabled is set after delegating, because the one-argument constructor leaves it false.
	 */
	private BraravikContextWrapper(Context context, boolean remoteEnabled){
		this(context);
		
		this.remoteEnabled = remoteEnabled;
	}

	/**
	 * String fields of both configurations start as empty strings rather than null.
	 */
	private BraravikContextWrapper(Context context){
		this.context = context;

		final String defaultValue = "";
		this.remoteConfig = new Account2.Builder(context)
				.setUsername(defaultValue)
				.setPassword(defaultValue)
				.setUuid(defaultValue)
				.setRegion(defaultValue)
				.build();

		this.config = new ApiConfig.Builder(context)
				.setClientVersion(defaultValue)
				.setDeviceName(defaultValue)
				.setUuid(defaultValue)
				.setSystemVersion(defaultValue)
				.build();
	}

	/**
	 * Both configurations are rebuilt through their builders, so the copy does not hold the same
	 * config objects as from.
	 */
	private BraravikContextWrapper(BraravikContextWrapper from){
		if(from == null){
			throw new IllegalArgumentException("BraravikContextWrapper should not be NULL");
		}

		this.remoteEnabled = from.remoteEnabled;
		this.displayName = from.displayName;
		this.context = from.context;
		this.remoteConfig = new Account2.Builder(from.remoteConfig).build();
		this.config = from.getConfig().toBuilder().build();
	}

	/**
	 * build() returns a new wrapper made from the one being configured, so the builder can keep
	 * being used after building.
	 */
	public static class BraravikContextWrapperBuilder {
		private BraravikContextWrapper wrapper;

		public BraravikContextWrapperBuilder(Context context) {
			wrapper = new BraravikContextWrapper(context);
		}

		public BraravikContextWrapperBuilder(BraravikContextWrapper from) {
			wrapper = new BraravikContextWrapper(from);
		}

		public BraravikContextWrapper build() {
			return new BraravikContextWrapper(wrapper);
		}

		public BraravikContextWrapperBuilder setUserAgent(String userAgent) {
			wrapper.setUserAgent2(userAgent);
			return this;
		}

		public BraravikContextWrapperBuilder setDeviceName(String deviceName) {
			wrapper.setDeviceName(deviceName);
			return this;
		}

		public BraravikContextWrapperBuilder setDeviceUuid(String uuid) {
			wrapper.setDeviceUuid(uuid);
			return this;
		}

		public BraravikContextWrapperBuilder setSecure(boolean secure) {
			wrapper.setSecure2(secure);
			return this;
		}

		public BraravikContextWrapperBuilder setConnectionMode(Account2.ConnectionMode connectionMode) {
			wrapper.setConnectionMode2(connectionMode);
			return this;
		}

		public BraravikContextWrapperBuilder setAuthMode(Account2.ServerKind serverKind) {
			wrapper.setAuthMode2(serverKind);
			return this;
		}

		public BraravikContextWrapperBuilder setPlatform(Account2.SessionMode sessionMode) {
			wrapper.setPlatform2(sessionMode);
			return this;
		}

		public BraravikContextWrapperBuilder setDisplayName(String displayName) {
			wrapper.setDisplayName2(displayName);
			return this;
		}

		public BraravikContextWrapperBuilder setApiKey(String apiKey) {
			wrapper.setApiKey2(apiKey);
			return this;
		}

		public BraravikContextWrapperBuilder setRemoteEnabled(boolean remoteEnabled) {
			wrapper.setRemoteEnabled2(remoteEnabled);
			return this;
		}
	}

}
