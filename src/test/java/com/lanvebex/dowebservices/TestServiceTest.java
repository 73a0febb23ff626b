/*
 * Starts the shared server with the persons seed and checks that the test endpoint answers its
 * fixed text to a caller signed in with basic credentials, and 401 to a request that carries none.
 */
package com.lanvebex.dowebservices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TestServiceTest {

    @BeforeAll
    static void start() throws Exception {
        ServiceTestServer.start("/seeds/persons.json");
    }

    @Test
    void answersSignedInCallersOnly() throws Exception {
        HttpResponse<String> signedIn = ServiceTestServer.call("designer", "GET", "derivedoutput_services/test", null);
        assertEquals(200, signedIn.statusCode());
        assertEquals("This is a test service.", signedIn.body());

        assertEquals(401, ServiceTestServer.call(null, "GET", "derivedoutput_services/test", null).statusCode());
    }
}
