/*
 * Builds the unauthenticated PUT to the activate path whose body is an XML document carrying the
 * device UUID, device name, platform string, token hash and username. The XML is produced once in
 * the constructor with a Simple XML Persister, logged at trace level and stored as a UTF8
 * application/xml body.
 */
package app.braravik.request;

import com.galsario.remote.braravik2.xml.BraravikActivateXML;

import java.io.ByteArrayOutputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.braravik.config.ApiConfig;
import app.http.HttpRequest;

/**
 * 'ActivateRequest' contains data necessary for Braravik activate request.
 */
public class ActivateRequest extends BaseRequest {
    private static final Logger logger = LoggerFactory.getLogger("ST-Braravik");

    public ActivateRequest(ApiConfig config, String username, String tokenhash) {
        super(config);

        setRequestId(51);

        // Initialize HTTP request.
        setPath("activate");
        setMethod(HttpRequest.HttpMethod.PUT);
        setAuthenticated(false);

        // The platform is "android/" followed by the configured system version, so a version of
        // "13" yields "android/13".
        String platform = "android/" + config.systemVersion;
        String uuid = config.uuid;
        String name = config.deviceName;

        // Serialize the activation data to XML.
        BraravikActivateXML activate = new BraravikActivateXML();
        activate.setDev_uuid(uuid);
        activate.setName(name);
        activate.setPlatform(platform);
        activate.setTokenhash(tokenhash);
        activate.setUsername(username);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Serializer serializer = new Persister();
        // Any marshalling failure is rethrown as an unchecked IllegalStateException, so a caller
        // never receives a request with no body.
        try {
            serializer.write(activate, output);
        } catch (Exception e) {
            throw new IllegalStateException("Marshal XML failed", e);
        }

        String content = output.toString();
        logger.trace("put content:{}", content);
        setBodyString(content);
        setContentType("application/xml");
        setBodyCharset("UTF8");
    }
}
