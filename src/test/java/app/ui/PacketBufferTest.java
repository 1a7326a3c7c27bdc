/*
 * Checks PacketBuffer's packet length taken from its header and its string, C-string and IP
 * readers.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketBufferTest {

    @Test
    public void packetLengthCountsTheLongHeaderOfReplies() {
        PacketBuffer p = new PacketBuffer(16);
        p.writeInt(0, 0x14);
        p.writeInt(4, 20);
        // The expected total is the length at offset 4 plus 8, here 20 + 8 = 28; with the top bit
        // of the first int set it is 20 + 12 = 32.
        assertEquals(28, p.packetLength());
        p.writeInt(0, 0x80000014);
        assertEquals(32, p.packetLength());
    }

    @Test
    public void stringsStopAtTheTerminator() {
        PacketBuffer p = new PacketBuffer(32);
        byte[] text = AppUtil.encodeString("a象b");
        p.writeBytes(4, text, text.length);
        assertEquals(text.length, p.stringLength(4));
        assertEquals("a象b", p.readGbkString(4));
        byte[] name = new byte[10];
        p.writeBytes(20, "bob".getBytes(), 3);
        p.readCStringInto(20, name);
        assertEquals("bob", p.readString(20, 10));
        assertEquals("bob", new String(name, 0, 3));
        // readCStringInto copies up to the terminator, and the test expects a zero at index 3 of
        // the target.
        assertEquals(0, name[3]);
        p.getData()[28] = (byte) 192;
        p.getData()[29] = (byte) 168;
        // Two set bytes followed by untouched zero bytes read as four dotted decimal numbers.
        assertEquals("192.168.0.0", p.readIp(28));
    }
}
