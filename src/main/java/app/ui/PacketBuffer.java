/*
 * Wraps a byte array and reads or writes fields at given offsets, with integers in little-endian
 * order. Packets begin with an int id and an int body length, and a set high bit in the id makes
 * the header 12 bytes instead of 8. It also measures and decodes zero-terminated strings,
 * including double-byte characters.
 */
package app.ui;

public class PacketBuffer
{
    private byte[] data;
    private int capacity = 0;

    public PacketBuffer(int size)
    {
        data = new byte[size];
        capacity = size;
        clear();
    }

    public void clear()
    {
        for(int i=0; i< data.length; i++)
            data[i]=0;
    }

    public void writeInt(int pos , int value)
    {
        // Little-endian: writeInt(0, 0x200) stores the bytes 00 02 00 00.
        data[pos+3] = (byte)(0xff&(value>>24));
        data[pos+2] = (byte)(0xff&(value>>16));
        data[pos+1] = (byte)(0xff&(value>>8));
        data[pos] = (byte)(0xff&value);
    }

    public void writeShort(int pos , short value)
    {
        data[pos+1] = (byte)(0xff&(value>>8));
        data[pos] = (byte)(0xff&value);
    }

    public void writeByte(int pos , byte value)
    {
        data[pos] = value;
    }

    public int readInt(int pos)
    {
        // Each byte is masked with 0xFF so that sign extension cannot spread into the higher bits.
        int value = data[pos] & 0xFF |
            (data[pos + 1] & 0xFF) << 8 |
            (data[pos + 2] & 0xFF) << 16 |
            (data[pos + 3] & 0xFF) << 24;
        return value;
    }

    public short readShort(int pos)
    {
        int value = data[pos] & 0xFF |
            (data[pos + 1] & 0xFF) << 8;
        return (short)value;
    }

    public byte readByte(int pos)
    {
        return data[pos];
    }

    public String readString(int pos,int maxLen)
    {
        String value = null;
        int i=0;
        // Counts bytes up to the first zero, at most maxLen and not past the array end, then
        // decodes them with the default charset.
        for(int m=pos; m<data.length && m<pos+maxLen; m++)
            if(data[m]!=0)
                i++;
            else
                break;

        value = new String(data,pos,i);

        return value;
    }

    public void writeBytes(int pos,byte[] dataBuf,int length)
    {
        System.arraycopy(dataBuf,0,data,pos,length);
    }

    public void readBytes(int pos,byte[] dataBuf,int length)
    {
        System.arraycopy(data,pos,dataBuf,0,length);
    }

    public void readCStringInto(int pos,byte[] szName)
    {
        int i = 0;
        try{
            // Copies up to and including the terminator; if either array runs out first, the
            // handler writes a zero over the last copied byte.
            while (data[pos + i] != 0) {
                szName[i] = data[pos + i];
                i++;
            }
            szName[i] = 0;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            System.out.println("!Exception GetPwcUserName out array bound i="+i);
            szName[i - 1] = 0;
        }
    }

    public void flush()
    {
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
        capacity = data.length;
    }

    public int packetLength()
    {
        int nextOffset, size;

        nextOffset = 8;
        // Header plus body length, e.g. id 0x80000200 with length 100 gives 112.
        if ((readInt(0) & 0x80000000) == 0x80000000) nextOffset = 12;//是否是需要确认的包
        size = readInt(4);
        return (size + nextOffset);
    }

    public int stringLength(int offs) //计算数据包中字符串占用的字节数，含结尾的0
    {
        int i= offs;
        // An offset past the end gives -1.
        if( offs >= data.length ) return -1;
        while(true)
        {
            // A byte with the high bit set takes the next byte with it; e.g. 41 B0 A1 00 gives 4,
            // terminator included, and an unterminated string stops at the array end.
            if(data[i++] == 0) break;
            //最高位为1的字节是双字节字符的首字节
            if ((data[i-1]&0x80) == 0x80)
            {
                i++;
            }
            if( i >= data.length )
            {
                i = data.length;
                break;
            }
        }
        return (i-offs);
    }

    public String readIp(int offset)
    //用于IP地址的填写
    {
        // Each of the four bytes is masked, so values above 127 print as 128 to 255 and not as
        // negatives.
        String sb = new StringBuffer()
                .append(0xFF & data[offset + 0]).append(".")
                .append(0xFF & data[offset + 1]).append(".")
                .append(0xFF & data[offset + 2]).append(".")
                .append(0xFF & data[offset + 3])
                .toString();

        return new String(sb);
    }

    public String readGbkString(int posi)
    {
        return(AppUtil.decodeStringAt(data, posi));
    }
}
