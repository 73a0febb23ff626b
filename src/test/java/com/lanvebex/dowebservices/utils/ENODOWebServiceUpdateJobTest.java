/*
 * Posts completion reports to updateJobAfterCompletion as admin, then checks each job object's
 * attributes, state, lock and files. Each test works on its own job, a1..a4, so the order of the
 * tests does not matter. The last test starts a local HTTP server that captures one posted body in
 * a future and points the ENO_DO_ANALYTICS_URL system property at it. Its finally block clears the
 * property and stops the server, so later tests do not post to it.
 */
package com.lanvebex.dowebservices.utils;

import static com.lanvebex.dowebservices.utils.ENODOWebServiceGetNextJobNewTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.lanvebex.dowebservices.ServiceTestServer;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import matrix.db.BusinessObject;
import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The seed's tenant is not ONPREMISE, so usage records are sent on dfcrequest=true. */
class ENODOWebServiceUpdateJobTest {

    @BeforeAll
    static void start() throws Exception {
        ServiceTestServer.start("/seeds/update.json");
    }

    /**
     * The query, such as ?dfcrequest=true, is appended to the path as given, so it must start with
     * "?" or be empty.
     */
    private static HttpResponse<String> update(String query, String body) throws Exception {
        return ServiceTestServer.call("admin", "POST", "derivedoutput_services/updateJobAfterCompletion" + query, body);
    }

    @Test
    void completesARunningJob() throws Exception {
        HttpResponse<String> r = update("", "{\"job_name\":\"u-done\",\"job_physicalid\":\"a1\",\"completion_status\":\"Completed\"}");
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("{\"job_name\":\"u-done\",\"status\":\"updated\"}", r.body());
        // A Completed report sets Completion Status to Succeeded, progress to 100 and the state to
        // Completed, and releases the lock.
        assertEquals("Completed", value("a1", "attribute[ENOJobStatus]"));
        assertEquals("Succeeded", value("a1", "attribute[Completion Status]"));
        assertEquals("100", value("a1", "attribute[Progress Percent]"));
        assertEquals("Completed", value("a1", "current"));
        assertFalse(new BusinessObject("a1").isLocked(new Context("admin")));
    }

    @Test
    void refusesAJobThatIsNotRunningAndABadBody() throws Exception {
        HttpResponse<String> r = update("", "{\"job_name\":\"u-waiting\",\"job_physicalid\":\"a2\",\"completion_status\":\"Completed\"}");
        // A job still Submitted is refused with 500 and a JSON error that names the job, and its
        // status is left unchanged.
        assertEquals(500, r.statusCode());
        JsonObject error = Json.createReader(new StringReader(r.body())).readObject();
        assertEquals("Job doesn't exist or is not in running state!", error.getString("error"));
        assertEquals("u-waiting", error.getString("job_name"));
        assertEquals("Submitted", value("a2", "attribute[ENOJobStatus]"));

        // A body without completion_status is rejected with 400 instead of 500.
        assertEquals(400, update("", "{\"job_name\":\"u-waiting\",\"job_physicalid\":\"a2\"}").statusCode());
    }

    @Test
    void resubmittedJobKeepsItsLogErrFileAndExecutor() throws Exception {
        // The log holds "Path of conversion report [PC42]", and the bracketed PC42 becomes
        // ENOJobExecutor.
        String body = "{\"job_name\":\"u-log\",\"job_physicalid\":\"a3\",\"completion_status\":\"Submitted\",\"message\":\"retry\","
                + "\"usage\":\"Drawing\",\"log\":\"start\\nPath of conversion report [PC42] c:/tmp\",\"err\":\"trace\"}";
        assertEquals(200, update("", body).statusCode());
        assertEquals("PC42", value("a3", "attribute[ENOJobExecutor]"));
        // The log and err texts are both stored under the file name export_log.txt, each in its
        // own format, Log and err.
        assertEquals("export_log.txt", value("a3", "format[Log].file.name"));
        assertEquals("export_log.txt", value("a3", "format[err].file.name"));
        // Reported as Submitted, the job returns with Completion Status None and progress 0, and
        // keeps the message and usage it was given.
        assertEquals("Submitted", value("a3", "current"));
        assertEquals("None", value("a3", "attribute[Completion Status]"));
        assertEquals("0", value("a3", "attribute[Progress Percent]"));
        assertEquals("retry", value("a3", "attribute[Error Message]"));
        assertEquals("Drawing", value("a3", "attribute[ENOJobUsage]"));
    }

    @Test
    void sendsTheUsageRecordToTheAnalyticsService() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer analytics = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        analytics.createContext("/usage", exchange -> {
            // Completing the future hands the body to the test thread.
            received.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        analytics.start();
        // Set after the server starts, so the URL carries its real port.
        System.setProperty("ENO_DO_ANALYTICS_URL", "http://localhost:" + analytics.getAddress().getPort() + "/usage");
        try {
            HttpResponse<String> r = update("?dfcrequest=true", "{\"job_name\":\"u-usage\",\"job_physicalid\":\"a4\",\"completion_status\":\"Completed\"}");
            assertEquals(200, r.statusCode(), r.body());
            // Waits at most 5 seconds; if no record arrives, the test fails with a timeout.
            JsonObject usage = Json.createReader(new StringReader(received.get(5, TimeUnit.SECONDS))).readObject();
            assertEquals("T1234", usage.getString("tenant"));
            assertEquals("u-usage", usage.getString("jobName"));
            assertEquals("Succeeded", usage.getString("status"));
            assertEquals("CATIA", usage.getString("category"));
            assertEquals("CATPart", usage.getString("source"));
            assertEquals("XVL", usage.getString("target"));
            assertEquals("3DShape", usage.getString("family"));
            assertEquals("authoring", usage.getString("inputStreamId"));
            assertEquals("XVL", usage.getString("outputStreamId"));
            assertEquals(List.of("5E01"), usage.getJsonArray("inputIds").getValuesAs(v -> ((jakarta.json.JsonString) v).getString()));
            // startTime is passed through in the platform's date form. creationTime and endTime
            // are only checked to be non-empty.
            assertEquals("2099/01/01@00:00:00:GMT", usage.getString("startTime"));
            assertNotEquals("", usage.getString("creationTime"));
            assertNotEquals("", usage.getString("endTime"));
        } finally {
            System.clearProperty("ENO_DO_ANALYTICS_URL");
            analytics.stop(0);
        }
    }
}
