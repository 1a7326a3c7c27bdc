package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUtilTest {

    @Test
    public void textEncodingRoundTrips() {
        String text = "象棋 abc 「你好」①";
        byte[] encoded = AppUtil.encodeString(text);
        // Chinese characters take two bytes with the high bit set, ASCII one, plus the terminator.
        assertEquals(AppUtil.encodedLength(text) + 1, encoded.length);
        assertEquals(0, encoded[encoded.length - 1]);
        assertTrue((encoded[0] & 0x80) != 0);
        assertEquals(text, AppUtil.decodeString(encoded));
        assertEquals(text.length(), AppUtil.countEncodedChars(encoded, 0));
    }
}
