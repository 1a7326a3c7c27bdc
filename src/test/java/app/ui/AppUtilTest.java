package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

    @Test
    public void userNameChecks() {
        assertEquals("用户名必须填写", AppUtil.checkUserName("", true));
        assertNull(AppUtil.checkUserName("player_01", true));
        assertTrue(AppUtil.checkUserName("Player", true) != null);
        assertNull(AppUtil.checkUserName("Player", false));
        assertTrue(AppUtil.checkUserName("棋手", false) != null);
        assertTrue(AppUtil.checkUserName("abcdefghijklmnopqrst", false) != null);
    }

    @Test
    public void passwordChecks() {
        assertEquals("密码必须填写", AppUtil.checkPassword("", false));
        assertNull(AppUtil.checkPassword("abc", false));
        assertTrue(AppUtil.checkPassword("abcd", true) != null);
        assertNull(AppUtil.checkPassword("abcde", true));
        assertTrue(AppUtil.checkPassword("abc;de", true) != null);
        assertNull(AppUtil.checkPassword("abc;de", false));
        assertTrue(AppUtil.checkPassword("abcdefghijklmnop", false) != null);
    }
}
