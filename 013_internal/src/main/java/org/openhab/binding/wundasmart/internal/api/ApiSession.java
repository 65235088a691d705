package org.openhab.binding.wundasmart.internal.api;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jetty.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ApiSession} holds data required by the {@link ApiRequest}.
 *
 * It provides functions to switch to the direct ip connection or via cloud. When connection attempts
 * to the direct ip failed, the {@link ApiRequest} implemenation automatically call the viaCloud() function to
 * switch to the cloud connection. The default recovery time to retry direct ip connection is 30 sec.
 *
 */
@NonNullByDefault
public final class ApiSession {

    /**
     * 30000 ms = 30 s before a direct retry after falling back to cloud.
     */
    private static final long DIRECT_RETRY_INTERVAL = 30000L;

    private final Logger logger = LoggerFactory.getLogger(ApiSession.class);

    public final String id;

    public final HttpClient httpClient;

    /**
     * origIp keeps the configured address; ip is the one in use and stays empty while on cloud.
     */
    public String origIp = "";
    public String ip = "";
    public final String cloudBaseURL;
    public final String cloudUser;
    public final String cloudPassword;
    public final String cloudId;

    /**
     * Mutable: ApiRequest clears it on a 401, so later requests go via cloud.
     */
    public String authToken;

    /**
     * 0 lets a direct retry happen at once.
     */
    public long directRetryTime = 0;

    /**
     * Filled by ApiRequest.onHeader and cleared on cloud credential errors; an empty list makes
     * cloud requests fail with 401.
     */
    public List<HttpCookie> cookies = new ArrayList<>(1);

    /**
     * Create new API session object
     *
     * @param numId the uinque ID of the device/bridge to identify it in the logs
     * @param apiHttpClient the shared ("brige") httpClient implementation
     *
     * @param apiIP the IP address of the deivce to enable the direct ip connection, can be empty string
     * @param apiCloudBaseURL the used cloud base URL
     * @param apiCloudUser the cloud account user name to enable the cloud connection
     * @param apiCloudPassword the cloud account pasword to enable the cloud connection
     * @param apiCloudId the cloud ID to address via cloud a specific device of the account
     * @param apiAuthToken the basic auth credentials to login per direct ip at the device
     */
    public ApiSession(String numId, HttpClient apiHttpClient, String apiIP, String apiCloudBaseURL,
            String apiCloudUser, String apiCloudPassword, String apiCloudId, String apiAuthToken) {
        logger.trace(
                "{}: API init httpClient={}, ip={} cloudBaseURL={} user={} password=<hidden> cloudId={} authToken=<hidden>",
                numId, apiHttpClient, apiIP, apiCloudBaseURL, apiCloudUser, apiCloudId);

        id = numId;
        httpClient = apiHttpClient;
        origIp = apiIP;
        ip = apiIP;
        cloudBaseURL = apiCloudBaseURL;
        cloudUser = apiCloudUser;
        cloudPassword = apiCloudPassword;
        cloudId = apiCloudId;
        authToken = apiAuthToken;
    }

    public String getIP() {
        return ip;
    }

    /**
     * Undoes viaCloud; with an empty origIp, requests stay on cloud.
     */
    public void direct() {
        ip = origIp;
    }

    /**
     * Switches to cloud only when URL, user and password are all set, then blocks direct retries
     * for 30 s, e.g. a switch at t ms allows a retry after t + 30000; otherwise the IP is left as
     * is and false is returned.
     */
    public boolean viaCloud() {
        if (!cloudBaseURL.isEmpty() && !cloudUser.isEmpty() && !cloudPassword.isEmpty()) {
            ip = "";
            directRetryTime = System.currentTimeMillis() + DIRECT_RETRY_INTERVAL;
            return true;
        }
        return false;
    }
}
