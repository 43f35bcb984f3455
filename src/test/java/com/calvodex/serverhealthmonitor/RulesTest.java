/*
 * Checks three things below the UI. Stored passwords must round-trip through Encryptor, and
 * enumerating over the Samba svcctl pipe must take two passes. EnumServiceStatus must also find
 * its strings by offset, whatever order they were packed in. The enumeration test needs the Samba
 * service on HOST, while the other two run without a network.
 */
package com.calvodex.serverhealthmonitor;

import static com.calvodex.serverhealthmonitor.AppTestSupport.HOST;
import static com.calvodex.serverhealthmonitor.AppTestSupport.PASS;
import static com.calvodex.serverhealthmonitor.AppTestSupport.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.calvodex.serverhealthmonitor.Activities.AddHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import jcifs.dcerpc.DcerpcHandle;
import jcifs.dcerpc.ndr.NdrBuffer;
import jcifs.dcerpc.rpc;

/** The rules the service jobs rest on: stored passwords, the enumeration's passes, record decoding. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void encryptedPasswordDecryptsBackAndDiffersEachTime() throws Exception {
        // Mixes in non-ASCII characters, so a wrong charset in either direction breaks the
        // equality.
        String secret = "pä$$ wörd ✓";
        String first = Encryptor.INSTANCE.encrypte(secret);
        String second = Encryptor.INSTANCE.encrypte(secret);
        // Random salt and IV make two tokens for the same input differ, and both must still
        // decrypt to it.
        assertNotEquals(first, second);
        assertEquals(secret, Encryptor.INSTANCE.decrypt(first));
        assertEquals(secret, Encryptor.INSTANCE.decrypt(second));
    }

    @Test
    public void enumerationAsksForTheSizeThenFillsTheBuffer() throws Exception {
        // Opens the svcctl named pipe on HOST with NTLM credentials built by AddHostActivity's
        // helper, using an empty domain.
        DcerpcHandle pipe = DcerpcHandle.getHandle("ncacn_np:" + HOST + "[\\pipe\\svcctl]",
                AddHostActivity.getNtlmAuthentication("", USER, PASS));
        try {
            rpc.policy_handle manager = new rpc.policy_handle();
            Svcctl.OpenSCManager open = new Svcctl.OpenSCManager("\\\\" + HOST, null, Svcctl.SC_MANAGER_ALL_ACCESS, manager);
            pipe.sendrecv(open);
            assertEquals(0, open.retval);
            // First pass: buf_size 0 and no buffer. The asserted 234 and zero services mark this
            // as the pass that only reports the needed size.
            Svcctl.EnumServicesStatus sizeOnly = new Svcctl.EnumServicesStatus(manager, 48, EnumServiceStatus.SERVICE_STATE_ALL, 0, null, 0, 0, 0);
            pipe.sendrecv(sizeOnly);
            assertEquals(234, sizeOnly.retval);
            assertEquals(0, sizeOnly.services_returned);
            // The buffer is sized exactly to bytes_needed, so decode_out reuses this array and the
            // records can be read from buffer itself.
            byte[] buffer = new byte[sizeOnly.bytes_needed];
            Svcctl.EnumServicesStatus full = new Svcctl.EnumServicesStatus(manager, 48, EnumServiceStatus.SERVICE_STATE_ALL, buffer.length, buffer, 0, 0, 0);
            pipe.sendrecv(full);
            assertEquals(0, full.retval);
            // The Samba service offers four services, the same four that the UI tests list.
            assertEquals(4, full.services_returned);
            EnumServiceStatus first = new EnumServiceStatus();
            // The first record starts at offset 0, and its string offsets point further into the
            // same buffer.
            first.decode(new NdrBuffer(buffer, 0));
            assertEquals("Spooler", first.service_name);

            // An unknown service name is reported through retval, not as an exception.
            Svcctl.OpenService unknown = new Svcctl.OpenService(manager, "NoSuchService", Svcctl.SERVICE_ALL_ACCESS, new rpc.policy_handle());
            pipe.sendrecv(unknown);
            assertEquals(1060, unknown.retval);
        } finally {
            // Closing in finally releases the pipe even when an assertion fails.
            pipe.close();
        }
    }

    /** Two records, their strings packed after them in the given order of (record, field). */
    private static EnumServiceStatus[] decode(int[][] order) throws Exception {
        String[][] names = {{"Alpha", "Alpha Service"}, {"B", "The Second"}};
        // The 300 bytes hold two 36-byte records, each an 8-byte pair of string offsets plus the
        // 28-byte status. The four strings follow from byte 72 on.
        ByteBuffer buf = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
        int at = 72;
        int[][] offsets = new int[2][2];
        for (int[] field : order) {
            // Strings are NUL-terminated UTF-16LE. In forward order Alpha takes bytes 72–83, Alpha
            // Service 84–111, B 112–115 and The Second 116–137. In backward order The Second
            // starts at 72 and Alpha ends at 137.
            byte[] text = (names[field[0]][field[1]] + "\0").getBytes(StandardCharsets.UTF_16LE);
            offsets[field[0]][field[1]] = at;
            buf.position(at);
            buf.put(text);
            at += text.length;
        }
        for (int r = 0; r < 2; r++) {
            buf.position(r * 36);
            // Each record gets its name and display-name offsets, then the first two status
            // fields: 16, and a state of 4 or 1. The remaining status bytes stay zero. The test
            // expects those states to read as SERVICE_RUNNING and SERVICE_STOPPED.
            buf.putInt(offsets[r][0]).putInt(offsets[r][1]).putInt(16).putInt(r == 0 ? 4 : 1);
        }
        NdrBuffer src = new NdrBuffer(buf.array(), 0);
        EnumServiceStatus[] records = {new EnumServiceStatus(), new EnumServiceStatus()};
        records[0].decode(src);
        // Both records are decoded from one NdrBuffer. The second decode therefore relies on the
        // first leaving the position at byte 36 after it has read its strings.
        records[1].decode(src);
        return records;
    }

    @Test
    public void recordNamesAreReadWhereverTheStringsArePacked() throws Exception {
        int[][] forward = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        int[][] backward = {{1, 1}, {1, 0}, {0, 1}, {0, 0}};
        // The same names and states are expected whichever packing order was used.
        for (int[][] order : new int[][][] {forward, backward}) {
            EnumServiceStatus[] records = decode(order);
            assertEquals("Alpha", records[0].service_name);
            assertEquals("Alpha Service", records[0].display_name);
            assertEquals(EnumServiceStatus.SERVICE_RUNNING, records[0].status.current_state);
            assertEquals("B", records[1].service_name);
            assertEquals("The Second", records[1].display_name);
            assertEquals(EnumServiceStatus.SERVICE_STOPPED, records[1].status.current_state);
        }
    }
}
