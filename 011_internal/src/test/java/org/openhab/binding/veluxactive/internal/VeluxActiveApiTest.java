/*
 * Checks how parseResponse sorts HTTP status codes and bodies. A 401, or a 200 whose error has
 * code 2, raises ApiUnauthorizedException, while every other failure raises a plain ApiException.
 * An accepted reply keeps time_server and leaves a null body as null.
 */
package org.openhab.binding.veluxactive.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.openhab.binding.veluxactive.internal.api.dto.ApiResponse;
import org.openhab.binding.veluxactive.internal.exception.ApiException;
import org.openhab.binding.veluxactive.internal.exception.ApiUnauthorizedException;

class VeluxActiveApiTest {

    @Test
    void tokenRejectionsAreUnauthorizedOtherFailuresAreNot() {
        assertThrows(ApiUnauthorizedException.class, () -> VeluxActiveApi.parseResponse(401, ""));
        assertThrows(ApiUnauthorizedException.class,
                () -> VeluxActiveApi.parseResponse(200, "{\"error\":{\"code\":2,\"message\":\"Invalid access token\"}}"));
        // With HTTP 200, each body must fail without counting as a token rejection: error code 21,
        // a failed status, an empty object, an ok reply with an array body, non-JSON text and an
        // empty string.
        for (String failure : new String[] { "{\"error\":{\"code\":21}}", "{\"status\":\"failed\"}", "{}",
                "{\"status\":\"ok\",\"body\":[1]}", "not json", "" }) {
            ApiException e = assertThrows(ApiException.class, () -> VeluxActiveApi.parseResponse(200, failure));
            assertFalse(e instanceof ApiUnauthorizedException, failure);
        }
        // A 403 is a failure, but not a token rejection.
        ApiException e = assertThrows(ApiException.class, () -> VeluxActiveApi.parseResponse(403, "{}"));
        assertFalse(e instanceof ApiUnauthorizedException);
    }

    @Test
    void acceptedReplyKeepsServerTimeAndDropsNullBody() throws ApiException {
        ApiResponse response = VeluxActiveApi.parseResponse(200, "{\"status\":\"ok\",\"time_server\":1700000000,\"body\":null}");
        assertEquals(1700000000L, response.timeServer);
        assertNull(response.body);
    }
}
