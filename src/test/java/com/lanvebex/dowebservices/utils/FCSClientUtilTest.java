/*
 * Checks two temporary files into job 0A01 with FCSClientUtil through a check-in ticket. It then
 * checks them out again with a download ticket into a fresh directory and compares names and
 * contents. The seed is chosen through the plm.seed system property.
 */
package com.lanvebex.dowebservices.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.matrixone.client.fcs.FcsClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FCSClientUtilTest {

    @Test
    void checksInEveryFileOnTheTicketsObject(@TempDir Path dir) throws Exception {
        // The seed file is resolved from the classpath to a filesystem path before any Context is
        // created.
        System.setProperty("plm.seed", Paths.get(getClass().getResource("/seeds/files.json").toURI()).toString());
        Context ctx = new Context("admin");
        BusinessObject job = new BusinessObject("0A01");
        Path first = Files.writeString(dir.resolve("report.txt"), "first report");
        Path second = Files.writeString(dir.resolve("trace.txt"), "second");

        String ticket = job.getCheckinTicket(ctx).getExportString();
        // Both files go into the Log format in a single call.
        new FCSClientUtil().CheckinFile(ticket, "eService Production", List.of(first.toFile(), second.toFile()), new String[] {"c1"}, "Log");

        StringList names = job.select(ctx, new StringList("format[Log].file.name")).getSelectDataList("format[Log].file.name");
        // The file names come back in the order they were checked in.
        assertEquals(List.of("report.txt", "trace.txt"), names);
        Path out = Files.createDirectory(dir.resolve("out"));
        // The download ticket names both files, and each one is written under out with its own
        // name.
        FcsClient.checkout(job.getDownloadTicket(ctx, "Log", names).getExportString(), "", "", null,
                new ENODODownloadOutputStreamSource(out.toString(), names), "localhost", FcsClient.NULL_MONITOR, true);
        assertEquals("first report", Files.readString(out.resolve("report.txt")));
        assertEquals("second", Files.readString(out.resolve("trace.txt")));
    }
}
