package app.net.request;

import android.text.TextUtils;

import braravik.core.Account2;
import braravik.http.HttpRequest;

/**
 * Builds the authenticated form POST to client that registers the device, sending UUID, name,
 * platform and MAC address from the account plus optional extras. All three constructors send the
 * same base fields. One takes only a capability, one chains to it and adds an rmm code, and one
 * reads every optional value from an Options holder. Options is a mutable bag of nullable values
 * that the constructor reads directly, adding each value only when it is present.
 */
public class InitSrcRequest extends BaseRequest {
	public InitSrcRequest(Account2 account, Integer capability) {
		super(account);

		setRequestCode(31);
		setActionName("init_src");
		setMethod(HttpRequest.Method.POST);
		setPathSuffix("client");
		setAuthEnabled(true);

		addFormParam("dev_uuid", account.getDeviceUuid());
		addFormParam("name", account.getDeviceName());
		addFormParam("platform", String.format("android/%s", account.getPlatformVersion()));
		addFormParam("macaddr", account.macAddress);

        // A null capability leaves the parameter out rather than sending the text null.
        if (capability != null) {
            addFormParam("capability", capability.toString());
        }

		// use the default media type of params...
		setAction("application/x-www-form-urlencoded");
	}

    public InitSrcRequest(Account2 account, Integer capability, String rmmCode) {
        // Chaining runs the two-argument constructor first, so rmm_code comes after the base and
        // capability parameters; null or empty codes are skipped.
        this(account, capability);
        if (!TextUtils.isEmpty(rmmCode)) {
            addFormParam("rmm_code", rmmCode);
        }
    }

    public static class Options {
        private Integer capability;
        private String ipAddr;
        private String onPremiseHost;
        private String rmmCode;

        public Integer getCapability() {
            return capability;
        }

        public String getIpAddr() {
            return ipAddr;
        }

        public String getOnPremiseHost() {
            return onPremiseHost;
        }

        public String getRmmCode() {
            return rmmCode;
        }

        public void setCapability(Integer capability) {
            this.capability = capability;
        }

        public void setIpAddr(String ipAddr) {
            this.ipAddr = ipAddr;
        }

        public void setOnPremiseHost(String onPremiseHost) {
            this.onPremiseHost = onPremiseHost;
        }

        public void setRmmCode(String rmmCode) {
            this.rmmCode = rmmCode;
        }
    }

    public InitSrcRequest(Account2 account, Options options) {
        super(account);

        setRequestCode(31);
        setActionName("init_src");
        setMethod(HttpRequest.Method.POST);
        setPathSuffix("client");
        setAuthEnabled(true);

        addFormParam("dev_uuid", account.getDeviceUuid());
        addFormParam("name", account.getDeviceName());
        addFormParam("platform", String.format("android/%s", account.getPlatformVersion()));
        addFormParam("macaddr", account.macAddress);


        // A null Options sends only the base fields. Strings are skipped when null or empty, and
        // capability is skipped only when null.
        if (options != null) {
            if (!TextUtils.isEmpty(options.ipAddr)) {
                addFormParam("ip_addr", options.ipAddr);
            }

            if (!TextUtils.isEmpty(options.rmmCode)) {
                addFormParam("rmm_code", options.rmmCode);
            }

            if (!TextUtils.isEmpty(options.onPremiseHost)) {
                addFormParam("on_premise_host", options.onPremiseHost);
            }

            if (options.capability != null) {
                addFormParam("capability", options.capability.toString());
            }
        }
    }
}
