/*
 * Runs the loader end to end against a temporary directory used as the server directory, where
 * each table is a file whose lines are the loaded rows, fields joined by '|' and nulls written as
 * \N. Each test gets a freshly allocated Instance and an empty table file T1. init sets the table
 * and initializes the instance; DataConvertor setters then collect bindings, sendRows hands them
 * to the instance, and batch or finish make the rows appear in the file. Other tests fix refused
 * inputs, error messages, row counters and cleanup.
 */
package com.norrolix.floader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {
    /**
     * TemporaryFolder gives every test a fresh root and deletes it afterwards, so table files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File table;
    private Instance ins;

    @Before
    public void setUp() throws IOException {
        // The empty file T1 in the root is what lets initialization find table T1; T2 has no file
        // and is reported missing.
        table = tmp.newFile("T1");
        ins = new Instance();
        assertTrue(ins.allocInstance());
    }

    @After
    public void tearDown() {
        // Runs after every test, including tests that already freed the handle themselves.
        ins.free();
    }

    private void init() {
        assertTrue(ins.setAttribute(Properties.FLDR_ATTR_TABLE, "T1"));
        assertTrue(ins.initializeInstance(tmp.getRoot().getPath(), "u", "p", null));
    }

    private List<String> rows() throws IOException {
        return Files.readAllLines(table.toPath());
    }

    @Test
    public void attributesAreSetRefusedAndReadBack() {
        // Ordinary attributes round-trip, empty or null values are refused and leave the attribute
        // unset, and COMMIT_ROWS cannot be set and reads "0" before any load.
        assertTrue(ins.setAttribute(Properties.FLDR_ATTR_BAD_FILE, "bad.txt"));
        assertEquals("bad.txt", ins.getAttribute(Properties.FLDR_ATTR_BAD_FILE));
        assertFalse(ins.setAttribute(Properties.FLDR_ATTR_LOG_FILE, ""));
        assertFalse(ins.setAttribute(Properties.FLDR_ATTR_LOG_FILE, null));
        assertNull(ins.getAttribute(Properties.FLDR_ATTR_LOG_FILE));
        assertFalse(ins.setAttribute(Properties.FLDR_ATTR_COMMIT_ROWS, "5"));
        assertEquals("0", ins.getAttribute(Properties.FLDR_ATTR_COMMIT_ROWS));
    }

    @Test
    public void initializeFromAttributesAndControl() {
        assertTrue(ins.setAttribute(Properties.FLDR_ATTR_SERVER, tmp.getRoot().getPath()));
        assertTrue(ins.setAttribute(Properties.FLDR_ATTR_UID, "u"));
        assertTrue(ins.setAttribute(Properties.FLDR_ATTR_PWD, "p"));
        // A complete control statement parses to 0. initializeInstance with a null server, user
        // and password then takes them from the attributes, and its last argument is read back as
        // LOAD_MODE.
        assertEquals(0, ins.setControl("LOAD DATA INFILE 'x' into table T1 FIELDS '|'"));
        assertTrue(ins.initializeInstance(null, null, null, "0"));
        assertEquals("0", ins.getAttribute(Properties.FLDR_ATTR_LOAD_MODE));
    }

    @Test
    public void initializeFailsWithErrorMessage() {
        String server = tmp.getRoot().getPath();
        // A control statement without a table clause returns -1 and sets no table, so the later
        // no-table check still fails.
        assertEquals(-1, ins.setControl("LOAD DATA INFILE 'x'"));
        // Checks run in this order: server directory, login, table presence, then table file. Each
        // failing call leaves its own message in getErrorMsg.
        assertFalse(ins.initializeInstance(server + "/none", "u", "p", null));
        assertTrue(ins.getErrorMsg().contains("server"));
        // An empty password counts as a login failure.
        assertFalse(ins.initializeInstance(server, "u", "", null));
        assertEquals("login failed", ins.getErrorMsg());
        assertFalse(ins.initializeInstance(server, "u", "p", null));
        assertEquals("no table", ins.getErrorMsg());
        assertTrue(ins.setAttribute(Properties.FLDR_ATTR_TABLE, "T2"));
        assertFalse(ins.initializeInstance(server, "u", "p", null));
        assertEquals("table not found: T2", ins.getErrorMsg());
    }

    @Test
    public void oneRowWithScalarSetters() throws IOException {
        init();
        DataConvertor conv = new DataConvertor(ins, 0);
        // Setters may be called in any column order, because the row is written in colpos order.
        // Column 5 is null because its indicator is -1, and column 9 is null because its string is
        // null.
        assertTrue(conv.setDouble(8, 0.1, null));
        assertTrue(conv.setString(1, null, "ab", 10));
        // Bytes are written as lowercase hex, two digits per byte: 0x0f and 0xa0 give 0fa0.
        assertTrue(conv.setBytes(2, new byte[] {0x0f, (byte) 0xa0}, 2, null));
        assertTrue(conv.setTinyInt(3, (byte) -5, null));
        assertTrue(conv.setShort(4, (short) 300, null));
        assertTrue(conv.setInt(5, 7, new int[] {-1}));
        assertTrue(conv.setLong(6, Long.MAX_VALUE, null));
        // Floats and doubles print in their shortest form, here 1.1 and 0.1.
        assertTrue(conv.setFloat(7, 1.1f, null));
        assertTrue(conv.setString(9, null, null, 10));
        assertTrue(conv.sendRows(1, 0));
        assertTrue(ins.finish());
        assertEquals(Arrays.asList("ab|0fa0|-5|300|\\N|9223372036854775807|1.1|0.1|\\N"), rows());
    }

    @Test
    public void manyRowsWithArraySettersOnTwoThreads() throws IOException {
        init();
        // Each convertor carries its own thread number, so the bindings set on one never mix with
        // the other's.
        DataConvertor one = new DataConvertor(ins, 1);
        DataConvertor two = new DataConvertor(ins, 2);
        assertTrue(one.setIntArray(1, new int[] {1, 2}, null));
        assertTrue(two.setLongArray(1, new long[] {3, 4}, null));
        // A maxlen of 2 fits "bc", but indicator -1 makes row 2's string null despite its data.
        assertTrue(one.setStringArray(2, null, new byte[][] {"a".getBytes(), "bc".getBytes()}, 2, new int[] {1, -1}));
        assertTrue(two.setDoubleArray(2, new double[] {Math.PI, 2}, null));
        // Thread 2 sends first, so its rows come before thread 1's in the file, and batch returns
        // all four rows held so far.
        assertTrue(two.sendRows(2, 0));
        assertTrue(one.sendRows(2, 0));
        assertEquals(4, ins.batch());
        List<String> rows = rows();
        assertEquals(Arrays.asList("3|3.141592653589793", "4|2", "1|a", "2|\\N"), rows);
        // Parsing the written PI back compares exactly, so doubles keep full precision.
        assertEquals(Math.PI, Double.parseDouble(rows.get(0).split("\\|")[1]), 0);
    }

    @Test
    public void directByteBufferLoad() throws IOException {
        init();
        // Twelve bytes hold three 4-byte slots, at offsets 0, 4 and 8.
        ByteBuffer buf = ByteBuffer.allocateDirect(12);
        buf.put(0, "ab".getBytes()).put(4, "cdef".getBytes()).put(8, "g".getBytes());
        DataConvertor conv = new DataConvertor(ins, 0);
        // maxlen 4 is the stride between rows. Lengths 2 and 4 take "ab" and "cdef", and -1 makes
        // row 3 null even though its slot holds "g".
        assertTrue(conv.setStringArray_direct(1, null, buf, 4, new int[] {2, 4, -1}));
        assertTrue(conv.setShortArray(2, new short[] {1, 2, 3}, null));
        assertTrue(conv.sendRows(3, 0));
        assertTrue(ins.finish());
        assertEquals(Arrays.asList("ab|1", "cdef|2", "\\N|3"), rows());
    }

    @Test
    public void batchFinishAndRowCounts() throws IOException {
        init();
        DataConvertor conv = new DataConvertor(ins, 0);
        assertTrue(conv.setIntArray(1, new int[] {1, 2}, null));
        assertTrue(conv.sendRows(2, 0));
        // batch writes the two held rows and returns the running total.
        assertEquals(2, ins.batch());
        assertTrue(conv.setIntArray(1, new int[] {3}, null));
        assertTrue(conv.sendRows(1, 0));
        // After the second send, 3 rows are sent and processed but only the 2 batched rows count
        // as inserted, until finish commits all 3.
        assertEquals(3, ins.getSendRows());
        assertEquals("3", ins.getAttribute(Properties.FLDR_ATTR_PROCESS_ROWS));
        assertEquals("2", ins.getAttribute(Properties.FLDR_ATTR_INSERT_ROWS));
        assertTrue(ins.finish());
        assertEquals("3", ins.getAttribute(Properties.FLDR_ATTR_COMMIT_ROWS));
        assertEquals(Arrays.asList("1", "2", "3"), rows());
    }

    @Test
    public void unitializeDropsHeldRowsAndFreeEndsTheHandle() throws IOException {
        // unitialize returns false on a handle that was never initialized.
        assertFalse(ins.unitialize());
        init();
        DataConvertor conv = new DataConvertor(ins, 0);
        assertTrue(conv.setIntArray(1, new int[] {1}, null));
        assertTrue(conv.sendRows(1, 0));
        // Rows that were sent but never batched are discarded, and batch afterwards returns -1.
        assertTrue(ins.unitialize());
        assertEquals(-1, ins.batch());
        assertTrue(rows().isEmpty());
        // free resets the counters and attributes, and a second free, like the one in tearDown,
        // must not throw.
        ins.free();
        assertEquals(0, ins.getSendRows());
        assertNull(ins.getAttribute(Properties.FLDR_ATTR_TABLE));
        ins.free();
    }

    @Test
    public void settersRefuseColposOutside0To2048() {
        DataConvertor conv = new DataConvertor(ins, 0);
        // Valid positions run from 0 through 2048 inclusive for every kind of setter. Refused
        // calls add no binding, so only the two edge cases at 0 and 2048 remain.
        assertFalse(conv.setInt(-1, 1, null));
        assertFalse(conv.setString(2049, null, "a", 1));
        assertFalse(conv.setDoubleArray(2049, new double[] {1}, null));
        assertFalse(conv.setStringArray_direct(-1, null, ByteBuffer.allocateDirect(1), 1, null));
        assertTrue(conv.setInt(0, 1, null));
        assertTrue(conv.setBytesArray(2048, new byte[][] {{1}}, 1, null));
        assertEquals(2, conv.bindings.size());
    }

    @Test
    public void nullAndEmptyArrays() {
        DataConvertor conv = new DataConvertor(ins, 0);
        // A null or empty object array is accepted but binds nothing, while a null primitive array
        // is refused.
        assertTrue(conv.setStringArray(1, null, null, 1, null));
        assertTrue(conv.setBytesArray(1, new byte[0][], 1, null));
        assertTrue(conv.setStringArray_direct(1, null, null, 1, null));
        assertFalse(conv.setIntArray(1, null, null));
        assertTrue(conv.setIntArray(1, new int[0], null));
        assertEquals(0, conv.bindings.size());
        // A zero-capacity direct buffer still adds a binding, unlike the empty arrays above.
        assertTrue(conv.setStringArray_direct(1, null, ByteBuffer.allocateDirect(0), 1, null));
        assertEquals(1, conv.bindings.size());
    }

    @Test
    public void sendRowsWithNoBindingsOrZeroRowsSendsNothing() throws IOException {
        init();
        DataConvertor conv = new DataConvertor(ins, 0);
        // With no bindings, sendRows succeeds without sending anything.
        assertTrue(conv.sendRows(5, 0));
        assertTrue(conv.setInt(1, 1, null));
        // Sending zero rows also succeeds and discards the pending binding, so the counter and the
        // file stay empty.
        assertTrue(conv.sendRows(0, 0));
        assertEquals(0, conv.bindings.size());
        assertEquals(0, ins.getSendRows());
        assertTrue(ins.finish());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void failedSendStillClearsTheBindings() throws IOException {
        init();
        DataConvertor conv = new DataConvertor(ins, 0);
        // Binding only column 3 makes the send fail with a message naming that column, yet the
        // bindings are cleared anyway.
        assertTrue(conv.setIntArray(3, new int[] {1}, null));
        assertFalse(conv.sendRows(2, 0));
        assertTrue(ins.getErrorMsg().contains("column 3"));
        assertEquals(0, conv.bindings.size());
        assertTrue(conv.setIntArray(1, new int[] {5}, null));
        // The direct setter accepts a heap buffer, but the send that follows fails, and nothing
        // from it reaches the file.
        assertTrue(conv.setStringArray_direct(2, null, ByteBuffer.allocate(4), 4, null));
        assertTrue(conv.setIntArray(3, new int[] {6}, null));
        assertFalse(conv.sendRows(1, 0));
        // Each send starts from an empty binding list, so this single column-1 binding succeeds
        // and its row is the only one written.
        assertTrue(conv.setIntArray(1, new int[] {2}, null));
        assertTrue(conv.sendRows(1, 0));
        assertTrue(ins.finish());
        assertEquals(Arrays.asList("2"), rows());
    }

    @Test
    public void setAttributeIsRefusedAfterInitialize() {
        init();
        // Once the instance is initialized, attributes are read-only, and the refused change
        // leaves T1 in place.
        assertFalse(ins.setAttribute(Properties.FLDR_ATTR_TABLE, "T2"));
        assertEquals("T1", ins.getAttribute(Properties.FLDR_ATTR_TABLE));
    }
}
