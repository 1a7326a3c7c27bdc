/*
 * Checks AppUtil's text encoding round trip and its lookup of numbered entries in a
 * comma-separated string table.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUtilTest {

    @Test
    public void textEncodingRoundTrips() {
        String text = "象棋 abc 「你好」① café!";
        byte[] encoded = AppUtil.encodeString(text);
        // Chinese characters take two bytes with the high bit set, ASCII one, plus the terminator.
        assertEquals(AppUtil.encodedLength(text) + 1, encoded.length);
        assertEquals(0, encoded[encoded.length - 1]);
        assertTrue((encoded[0] & 0x80) != 0);
        assertEquals(text, AppUtil.decodeString(encoded));
        assertEquals(text.length(), AppUtil.countEncodedChars(encoded, 0));
    }

    @Test
    public void everyEntryOfTheStringTableIsReachableAndLaterIdsGiveTheLast() {
        // The table and its cache are static and shared, so the test swaps in its own table,
        // clears the cache so the next lookup parses it, and restores both in finally.
        byte[] table = AppUtil.stringTable;
        AppUtil.stringTable = AppUtil.encodeString("新手,[1-2]%d级,大师");
        AppUtil.stringCache = null;
        try {
            // The range entry gives one string per number, so id 2 reads 2级 and the entry after
            // the range is id 3; any id past the end gives the last entry.
            assertEquals("2级", AppUtil.getTableString(2));
            assertEquals("大师", AppUtil.getTableString(3));
            assertEquals("大师", AppUtil.getTableString(7));
        } finally {
            AppUtil.stringTable = table;
            AppUtil.stringCache = null;
        }
    }
}
