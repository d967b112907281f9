/*
 * Checks UdpSearchAgtRecord against hub search replies: convert should turn key=value lines into a
 * record, and should give null when no LSID line is present. isAgt should accept some model names
 * in any letter case and reject others.
 */
package com.calvoria.ha.webapp.scorpio.udpagt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvoria.ha.webapp.scorpio.udpagt.UdpSearchAgtTask.UdpSearchAgtRecord;

import org.junit.Test;

public class UdpSearchAgtTaskTest {
    @Test
    public void convertReadsTheReplyLines() {
        assertNull(UdpSearchAgtRecord.convert("MGAMOD=LSJZX1K\nNAME=Hub", "127.0.0.1"));
        // CRLF line ends must parse. A repeated NAME must keep the later value, New. The address
        // argument must come back unchanged.
        UdpSearchAgtRecord record = UdpSearchAgtRecord.convert("LSID=A1\r\nNAME=Old\r\nMGAMOD=LSSSMINI\r\nNAME=New\r\n", "10.0.0.2");
        assertEquals("A1", record.agtId);
        assertEquals("LSSSMINI", record.mod);
        assertEquals("New", record.name);
        assertEquals("10.0.0.2", record.address);
    }

    @Test
    public void isAgtTakesTheListedModelsInAnyCase() {
        UdpSearchAgtRecord record = UdpSearchAgtRecord.convert("LSID=A1", "127.0.0.1");
        assertFalse(UdpSearchAgtRecord.isAgt(record));
        for (String mod : new String[]{"LSS2416", "lshi3518", "LSJZX1K", "LsSsMini", "LSJZX1KV0"}) {
            record.mod = mod;
            assertTrue(mod, UdpSearchAgtRecord.isAgt(record));
        }
        record.mod = "SL_LP_AP";
        assertFalse(UdpSearchAgtRecord.isAgt(record));
    }
}
