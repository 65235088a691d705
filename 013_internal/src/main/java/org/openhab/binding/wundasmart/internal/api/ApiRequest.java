package org.openhab.binding.wundasmart.internal.api;

import java.net.HttpCookie;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ApiRequest} helps to initiate requests sending to the device or cloud.
 * Handling of responses and failures is done by subclass implementations.
 *
 */
@NonNullByDefault
public abstract class ApiRequest extends BufferingResponseListener {

    private final Logger logger = LoggerFactory.getLogger(ApiRequest.class);

    private final ApiSession session;

    /**
     * parseResponse is only called when the body ends with expectedSuffix and, after any html
     * wrapper, starts with expectedPrefix.
     */
    protected final String expectedPrefix;

    protected final String expectedSuffix;

    /**
     * Prepare a api request
     *
     * @param apiSession a reference to a ApiSession implementation
     * @param expectedResponsePrefix expected response data prefix
     * @param expectedResponseSuffix expected response data sufix
     */
    public ApiRequest(ApiSession apiSession, String expectedResponsePrefix, String expectedResponseSuffix) {
        session = apiSession;
        expectedPrefix = expectedResponsePrefix;
        expectedSuffix = expectedResponseSuffix;
    }

    /**
     * Perform the api request either directly (via IP) or via cloud service.
     *
     * @param urlPostfix the api request (destination and query)
     */
    public void sendRequest(String urlPostfix) {
        // If only via cloud connections is available, check if we should try the direct ip again
        if (session.getIP().isEmpty() && !session.origIp.isEmpty()
                && System.currentTimeMillis() > session.directRetryTime) {
            // Once the back-off set by viaCloud has passed, restore the configured IP and try
            // direct again.
            session.direct();
        }

        // Direct access needs both an IP and an auth token; without either, the request goes via
        // cloud.
        if (session.getIP().isEmpty() || session.authToken.isEmpty()) {
            sendRequestViaCloud(urlPostfix);
        } else {
            sendRequestDirect(urlPostfix);
        }
    }

    public void sendRequestDirect(String urlPostfix) {
        logger.trace("{}: direct request {}", session.id, urlPostfix);

        if (session.authToken.isEmpty()) {
            handleFailure(HttpStatus.UNAUTHORIZED_401);
        } else {
            // Connection close and short timeouts (5 s idle, 15 s total) let a failing direct path
            // reach onComplete soon, where it can switch to cloud.
            session.httpClient.newRequest("http://" + session.getIP() + "/" + urlPostfix)
                    .header("Authorization", "Basic " + session.authToken)
                    .header(HttpHeader.CONNECTION, "close")
                    .idleTimeout(5, TimeUnit.SECONDS).timeout(15, TimeUnit.SECONDS).send(this);
        }
    }

    public void sendCloudRequest(String urlPostfix) {
        logger.trace("{}: cloud request {}", session.id, urlPostfix);

        // Cloud requests depend on cookies from an earlier login; without any, fail with 401 and
        // send nothing.
        if (session.cookies.size() > 0) {
            Request req = session.httpClient.POST(session.cloudBaseURL + urlPostfix);
            for (HttpCookie cookie : session.cookies) {
                req.cookie(cookie);
            }
            req.send(this);
        } else {
            handleFailure(HttpStatus.UNAUTHORIZED_401);
        }
    }

    public void sendRequestViaCloud(String urlPostfix) {
        sendRequestViaCloud(session.cloudId, urlPostfix);
    }

    public void sendRequestViaCloud(String cloudId, String urlPostfix) {
        // The device request is carried URL-encoded in one parameter, e.g. "a?b=1" becomes
        // "a%3Fb%3D1".
        sendCloudRequest("id=" + cloudId + "&query=" + URLEncoder.encode(urlPostfix, StandardCharsets.UTF_8));
    }

    /**
     * Parse the part of the response content between startIndex and endIndex.
     *
     * @param content the whole response content
     * @param startIndex begin of the data to parse
     * @param endIndex end of the data to parse
     */
    protected abstract void parseResponse(String content, int startIndex, int endIndex);

    /**
     * Handling of a failure, due to reported error codes or mismatches in the response data.
     *
     * @param httpStatusCode proxy errors by using equivalent HTTP errors
     */
    protected abstract void handleFailure(int httpStatusCode);

    /**
     * Gather sent cookies from response
     */
    @Override
    public boolean onHeader(@Nullable Response response, @Nullable HttpField field) {
        // Cookies from every response, including login, are appended to the session list.
        if (field != null && field.is(HttpHeader.SET_COOKIE.asString())) {
            for (HttpCookie cookie : HttpCookie.parse(field.getValue())) {
                session.cookies.add(cookie);
            }
            // Returning false tells Jetty not to process this header further.
            return false;
        }
        return true;
    }

    /**
     * Function called when the api request is complete
     * 
     * Handle failures and call parseResponse with the data to be parsed
     */
    @Override
    public void onComplete(@Nullable Result result) {
        // Catches everything so an exception from a handler is only logged and never escapes into
        // Jetty's callback.
        try {
            if (result != null) {
                String contentBodyString;
                Response response = result.getResponse();
                int httpStatusCode = response.getStatus();
                if (httpStatusCode == HttpStatus.OK_200) {
                    // Trimmed so surrounding whitespace does not defeat the startsWith and
                    // endsWith checks.
                    contentBodyString = getContentAsString().trim();

                    logger.trace("{}: {}", session.id, contentBodyString);

                    int strimIndex = 0;

                    // Check for generic error response
                    if (contentBodyString.endsWith("</api>")
                            && contentBodyString.startsWith("<api status=\"error\" errorcode=\"")) {

                        // 31 is the length of "<api status="error" errorcode="", so the code is
                        // read right after its opening quote.
                        strimIndex = 31;
                        if (contentBodyString.startsWith("32772\">", strimIndex)) {
                            // These two codes drop the cookies, so later cloud requests fail with
                            // 401 until a new login supplies fresh ones.
                            session.cookies.clear();
                            handleFailure(HttpStatus.UNAUTHORIZED_401);

                        } else if (contentBodyString.startsWith("32769\">", strimIndex)) {
                            session.cookies.clear();
                            handleFailure(HttpStatus.UNAUTHORIZED_401);

                        } else if (contentBodyString.startsWith("32770\">", strimIndex)) {
                            // Reported as 429 with cookies kept.
                            handleFailure(HttpStatus.TOO_MANY_REQUESTS_429);

                        } else {
                            logger.debug(
                                    "{}: unknown errorcode in <api status=\"error\" errcode=\"{}", session.id,
                                    contentBodyString);
                            // Unknown codes are reported as 503.
                            handleFailure(HttpStatus.SERVICE_UNAVAILABLE_503);
                        }

                    } else if (contentBodyString.endsWith(expectedSuffix)) {

                        // Only checked after the suffix matched; lastIndexOf takes the last
                        // occurrence of the prefix.
                        if (contentBodyString.startsWith("<html>")) {
                            // locate the expected prefix inside the html wrapped response
                            strimIndex = contentBodyString.lastIndexOf(expectedPrefix);
                            if (strimIndex < 0) {
                                logger.warn("{}: expected \"{}...{}\" got: {}", session.id, expectedPrefix,
                                        expectedSuffix, contentBodyString);
                                handleFailure(HttpStatus.EXPECTATION_FAILED_417);
                                return;
                            }
                        }

                        // The body must have at least two characters from strimIndex on, and the
                        // prefix must match there.
                        if (strimIndex < contentBodyString.length() - 1
                                && contentBodyString.startsWith(expectedPrefix, strimIndex)) {

                            // Remove <devices ... > or <dev and continue with first device
                            strimIndex += expectedPrefix.length();
                            // E.g. "<devices cnt="2"><dev ..." starts at "<dev" and ends before
                            // "</devices>"; if no later '<' exists, parsing starts right after the
                            // prefix.
                            final int s = contentBodyString.indexOf('<', strimIndex);
                            strimIndex = s > 0 ? s : strimIndex;

                            logger.trace("{}: parse {}", session.id,
                                    contentBodyString.substring(strimIndex,
                                            contentBodyString.length() - expectedSuffix.length()));
                            parseResponse(contentBodyString, strimIndex,
                                    contentBodyString.length() - expectedSuffix.length());
                        } else {
                            logger.debug("{}: expected \"{}...{}\" got: {}", session.id, expectedPrefix,
                                    expectedSuffix, contentBodyString);
                            handleFailure(HttpStatus.EXPECTATION_FAILED_417);
                        }

                    } else {
                        // Note: we expect that the used API call return an valid formated xml response.
                        logger.debug("{}: expected \"{}...{}\" got: {}", session.id, expectedPrefix, expectedSuffix,
                                contentBodyString);
                        handleFailure(HttpStatus.EXPECTATION_FAILED_417);
                    }
                } else {
                    // Only the token is cleared, so the next sendRequest goes via cloud; cookies
                    // stay.
                    if (httpStatusCode == HttpStatus.UNAUTHORIZED_401) {
                        // Only clear token, not cookies. Cookies are cleared on credential failure.
                        session.authToken = "";
                    } else {
                        Throwable t = result.getFailure();
                        if (t != null) {
                            // A timed out cloud request passes on its original status and keeps the
                            // route; a timed out direct one switches to cloud as other failures do.
                            if (t instanceof TimeoutException) {
                                logger.debug("{}: idle timeout", session.id);
                                if (!"POST".equals(result.getRequest().getMethod()) && session.viaCloud()) {
                                    httpStatusCode = HttpStatus.USE_PROXY_305;
                                }
                            } else {
                                logger.debug("{}: {} {} for {} because {}", session.id, httpStatusCode,
                                        response.getReason(), result.getRequest().getURI(), t.getLocalizedMessage());

                                // Only cloud requests use POST: a failure there reports 408 and
                                // restores the direct IP, while a failed direct GET switches to
                                // cloud and reports 305 if cloud credentials exist.
                                if ("POST".equals(result.getRequest().getMethod())) {
                                    httpStatusCode = HttpStatus.REQUEST_TIMEOUT_408;
                                    session.direct();
                                } else if (session.viaCloud()) {
                                    httpStatusCode = HttpStatus.USE_PROXY_305;
                                }
                            }
                        } else {
                            logger.debug("{}: {} {} for {}", session.id, httpStatusCode, response.getReason(),
                                    result.getRequest().getURI());
                        }
                    }
                    handleFailure(httpStatusCode);
                }
            } else {
                logger.debug("{}: no result?!?", session.id);
            }
        } catch (Exception x) {
            logger.warn("{}: Exception: {}", session.id, x.getLocalizedMessage(), x);
        }
    }
}
