/*
 * Exercises the doBulkDownload service on the bulkdownload seed by reading the returned zip into a
 * map of entry name to content, then comparing it, report included, with the expected outputs. The
 * cases cover renaming outputs to their titles with a numbered duplicate, leaving out outputs that
 * are out of sync, adding drawings that point at the structure, and a request with no format that
 * must fail without leaving a temporary folder.
 */
package com.lanvebex.dowebservices.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.dowebservices.ServiceTestServer;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ENODOWebServiceBulkDownloadTest {

    private static final String A0 = "{\"paths\":[[\"a0\"]]}";
    private static final String REPORT_START = "<DOReport>";
    /**
     * Report fragments for the in-sync Deck STEP output and the Board drawing PDF, shared by the
     * expected reports of several tests.
     */
    private static final String DECK = "<Representation id=\"c1\" title=\"Deck\" type=\"3DShape\">"
            + "<DerivedOutput stream=\"STEP\" format=\"STP\" file=\"Deck.stp\" size=\"9\" sync=\"true\"/></Representation>";
    private static final String BOARD = "<Representation id=\"d1\" title=\"Board drawing\" type=\"Drawing\">"
            + "<DerivedOutput stream=\"PDF\" format=\"PDF\" file=\"Board drawing.pdf\" size=\"9\" sync=\"true\"/></Representation>";

    @BeforeAll
    static void start() throws Exception {
        ServiceTestServer.start("/seeds/bulkdownload.json");
    }

    /** @return the zip's entries with their content (the report without its XML declaration) */
    private static Map<String, String> download(String selections, String options) throws Exception {
        // Uses the overload that takes a body handler, because only that one can read the zip as
        // bytes rather than text.
        HttpResponse<byte[]> response = ServiceTestServer.call(HttpClient.newHttpClient(), "designer", "POST", "derivedoutput_services/doBulkDownload",
                "{\"selections\":[" + selections + "],\"zippedFolderName\":\"Board\"," + options + "}", HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Strips a leading XML declaration from each entry, so the report compares as
                // plain text whatever its header says.
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*>", ""));
            }
        }
        return entries;
    }

    @Test
    void zipsTheOutputsOfEverySelectionRenamedToTheirTitlesWithOneReport() throws Exception {
        Map<String, String> zip = download("{\"paths\":[[\"b1\"]]},{\"paths\":[[\"b2\"]]},{\"paths\":[[\"b5\"]]}", "\"format3D\":[\"STEP\"],\"format2D\":[\"PDF\"]");
        // The second Deck output gets _2 added to its file name, and its report entry shows it out
        // of sync with size 8.
        assertEquals(Map.of("Deck.stp", "deck step", "Deck_2.stp", "old step", "Board drawing.pdf", "board pdf",
                "DOReport.xml", REPORT_START + DECK + "<Representation id=\"c2\" title=\"Deck\" type=\"3DShape\"><DerivedOutput stream=\"STEP\""
                        + " format=\"STP\" file=\"Deck_2.stp\" size=\"8\" sync=\"false\"/></Representation>" + BOARD + "</DOReport>"), zip);

        // The nanoTime suffix makes the folder name unique, so the temp directory check below
        // cannot match a folder left by another run.
        String folder = "NoFormat" + System.nanoTime();
        String noFormat = "{\"selections\":[{\"paths\":[[\"a0\"]]}],\"zippedFolderName\":\"" + folder + "\",\"format3D\":[]}";
        assertEquals(400, ServiceTestServer.call("designer", "POST", "derivedoutput_services/doBulkDownload", noFormat).statusCode());
        // Checks that the failed request left nothing whose name starts with the zipped folder's
        // name in the system temporary directory.
        try (Stream<Path> temp = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            assertTrue(temp.noneMatch(path -> path.getFileName().toString().startsWith(folder)));
        }
    }

    @Test
    void downloadOnlyUpToDateLeavesOutTheOutputsOutOfSync() throws Exception {
        // With downloadOnlyUpToDate set, only Deck.stp, whose report entry is marked sync true, is
        // left in the zip.
        Map<String, String> zip = download(A0, "\"format3D\":[\"STEP\"],\"downloadOnlyUpToDate\":true");
        assertEquals(Map.of("Deck.stp", "deck step", "DOReport.xml", REPORT_START + DECK + "</DOReport>"), zip);
    }

    @Test
    void pointingDrawingsAddTheDrawingsShowingAReferenceOfTheStructure() throws Exception {
        Map<String, String> zip = download(A0, "\"format2D\":[\"PDF\"],\"Pointingdrawings\":true");
        assertEquals("detail pdf", zip.get("Deck detail.pdf"));
        assertEquals("board pdf", zip.get("Board drawing.pdf"));
        assertTrue(zip.get("DOReport.xml").endsWith(BOARD + "<Representation id=\"d2\" title=\"Deck detail\" type=\"Drawing\"><DerivedOutput"
                + " stream=\"PDF\" format=\"PDF\" file=\"Deck detail.pdf\" size=\"10\" sync=\"true\"/></Representation></DOReport>"));
        // Three entries, the two PDFs and the report, so format2D alone brings no 3D output.
        assertEquals(3, zip.size());
    }
}
