/*
 * Checks the index-based derived output services on the dostatus seed: synchro statistics for a
 * node, and the STEP stream status answered for each id. stepStatus flattens each answer entry
 * into its id mapped to its repid and the status of its first stream, so that a single map
 * comparison covers many ids.
 */
package com.lanvebex.dowebservices.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.dowebservices.ServiceTestServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ENODOWebServiceDOStatusFromIndexTest {

    @BeforeAll
    static void start() throws Exception {
        ServiceTestServer.start("/seeds/dostatus.json");
    }

    private static JsonObject post(String service, String body) throws Exception {
        // Every call posts as designer and fails at once unless the answer is 200, before the body
        // is parsed.
        HttpResponse<String> response = ServiceTestServer.call("designer", "POST", "derivedoutputonIndex_services/" + service, body);
        assertEquals(200, response.statusCode());
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    /** @return for each id, its repid and the status of its STEP stream */
    private static Map<String, String> stepStatus(String... ids) throws Exception {
        // Builds the ids array with the JSON builder, so each id is quoted and escaped.
        JsonObject answer = post("getDOStatusForRep", "{\"ids\":" + Json.createArrayBuilder(List.of(ids)).build() + ",\"format\":\"STEP\"}");
        Map<String, String> status = new TreeMap<>();
        for (JsonValue v : answer.getJsonArray("ids")) {
            JsonObject id = v.asJsonObject();
            // Only the first stream is read, since these requests name the single format STEP.
            status.put(id.getString("id"), id.getString("repid") + " " + id.getJsonArray("streams").getJsonObject(0).getString("status"));
        }
        return status;
    }

    @Test
    void getNodeSynchroStatisticsCountsTheRepresentationsUnderTheNodeWithoutDrawings() throws Exception {
        // Compared as text, so the key order and the number form of the answer matter as well as
        // the values.
        assertEquals("{\"rep_count\":3,\"sync_do_count\":2}", post("getNodeSynchroStatistics", "{\"selection\":{\"root\":\"a0\"},\"format\":\"STEP\"}").toString());
        assertEquals("{\"rep_count\":1,\"sync_do_count\":1}", post("getNodeSynchroStatistics", "{\"selection\":{\"path\":[\"a5\"]},\"format\":\"STEP\"}").toString());
    }

    @Test
    void getDOStatusForRepAnswersTheStreamOfTheRepresentation() throws Exception {
        assertEquals("{\"ids\":[{\"id\":\"c1\",\"repid\":\"c1\",\"streams\":[{\"filename\":\"c1.stp\",\"format\":\"STEP\",\"isSync\":true,\"filesize\":4,\"status\":\"SYNC\"}]}]}",
                post("getDOStatusForRep", "{\"ids\":[\"c1\"],\"format\":\"STEP\"}").toString());
    }

    @Test
    void selectionTypesAndInAssemblyRules() throws Exception {
        // a 3D part answers for its 3D representation; a product without usage, a document or no
        // object are not computed; drawings and other representations are
        assertEquals(Map.of("b1", "c1 SYNC", "b4", "b4 INTERMEDIATE", "a0", "a0 INTERMEDIATE", "e1", "e1 NA", "ff", "ff NA",
                "d1", "d1 NOTSYNC", "c3", "c3 SYNC"), stepStatus("b1", "b4", "a0", "e1", "ff", "d1", "c3"));
    }

    @Test
    void inSyncWhenCheckedInNoEarlierThanTheLatestAuthoringFile() throws Exception {
        // c3 same second, c2 before, c4 between two authoring files, c5 without authoring file
        assertEquals(Map.of("c3", "c3 SYNC", "c2", "c2 NOTSYNC", "c4", "c4 NOTSYNC", "c5", "c5 NOTSYNC"), stepStatus("c3", "c2", "c4", "c5"));
    }
}
