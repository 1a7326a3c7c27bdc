/*
 * Checks ResponseParser against a fixed portal reply: reading nodes by name as int, string or
 * bytes, and NodeNotFoundException for an absent node and for null input. It also checks Base64
 * decoding into a buffer the caller sizes.
 */
package jaldaRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ResponseParserTest {

    /**
     * result_id is negative, so getInt must keep the sign.
     */
    private static final String XML = "<?xml version=\"1.0\" ?>\n<pda_command><command_data_block>\n"
            + "<result_id>-203</result_id>\n<sessionid>S42</sessionid>\n<keyid>abc</keyid>\n"
            + "<agreement_info>//4tTv1W</agreement_info>\n</command_data_block></pda_command>\n";

    @Test
    public void readsPresentNodesAndRefusesMissingOnes() throws Exception {
        ResponseParser parser = new ResponseParser(XML.getBytes());
        assertEquals(-203, parser.getInt("result_id"));
        assertEquals("S42", parser.getString("sessionid"));
        assertEquals("abc", new String(parser.getBytes("keyid")));
        try {
            parser.getString("fee_comment");
            fail();
        } catch (NodeNotFoundException expected) {
        }
        try {
            new ResponseParser(null).getInt("result_id");
            fail();
        } catch (NodeNotFoundException expected) {
        }
    }

    @Test
    public void decodesBase64IntoTheGivenBuffer() throws Exception {
        byte[] data = new ResponseParser(XML.getBytes()).getBytes("agreement_info");
        // The buffer size comes from the input length: the 8 bytes of agreement_info give (8 + 2)
        // / 4 * 3 = 6 bytes, which the assertion reads as UTF-16LE.
        byte[] out = new byte[((data.length + 2) / 4) * 3];
        ResponseParser.decodeBase64(data, out);
        assertEquals("\ufeff中国", new String(out, "UTF-16LE"));
        byte[] padded = new byte[3];
        ResponseParser.decodeBase64("YWI=".getBytes(), padded);
        // With one '=' the input holds two data bytes, so the third byte of the three-byte buffer
        // stays zero.
        assertEquals("ab\0", new String(padded));
    }
}
