/*
 * Speaks a length-prefixed binary protocol over the socket it inherits. The shared monitor thread
 * calls readPackets, which buffers incoming bytes and hands each complete packet to handlePacket.
 * A packet matching a pending sendAndWait is copied into sendBuffer for the waiting caller thread.
 * Every other packet goes through dispatchPacket, which handles end-of-game notices itself and
 * passes the rest to the listener. enterGame builds the join request, waits for its reply and
 * reads the outcome from sendBuffer.
 */
package app.ui;

public class GameClient extends SocketConnection
{
    private PacketBuffer recvBuffer;
    /**
     * Also receives the bytes of a matched reply, so after sendAndWait returns true the reply
     * starts at offset 0 here.
     */
    public PacketBuffer sendBuffer;
    private byte[] recvData, sendData;
    private int recvLen;
    private boolean ready = false;
    /**
     * Handlers set this to 0 to 5 or 11, and it is passed with message to the listener's
     * onMessage.
     */
    private int exitcode = 0; //用户强制退出、其他人进入、连接断开的标志
    private String message = null;
    private boolean waitingForReply = false;
    /**
     * Set by the monitor thread and polled by the waiting thread, hence volatile.
     */
    private volatile boolean replyReceived = false;
    private int expectedReply = 0;
    private boolean gameActive = true;//游戏是否处于活动状态
    /**
     * Set only when a game-end notice reports the connection lost; after that readPackets returns
     * false and sendAndWait stops waiting.
     */
    private volatile boolean disconnected = false;

    public GameClient()
    {
        super();
        recvBuffer = new PacketBuffer(1024*10);
        sendBuffer = new PacketBuffer(1024*10);
        recvData = recvBuffer.getData();
        sendData = sendBuffer.getData();
        recvLen = 0;
        waitingForReply = false;
        ready = false;
    }

    protected boolean readPackets()
    {
        int hloffs=0, size=0, headerLen=0;

        if( disconnected ) return false;

        // A complete packet left from an earlier read is handled before reading more; if one was
        // handled, the result tells pollIncoming whether bytes remain.
        if (recvLen >= 8)
            // 有未处理的数据
        {
            //对象已经在发送处理之后，对此条消息进行轮询处理
            if(handlePacket()) return recvLen > 0;
        }

        if( null == input ) return false;

        int nr = 0;
        try{
            nr = input.available();
        }
        catch (Exception e)
        {
            return false;
        }
        if( nr <= 0 ) return false;

        //分析尾部是否足够接收数据包，如果不能全部容纳，则按实际接收
        int nl = recvBuffer.getData().length - recvLen;
        // Example: with recvLen 10000 and 500 bytes available, only 240 bytes fit in the
        // 10240-byte buffer, so nl stays 240 and the rest waits for a later call.
        if(nr + recvLen <= recvBuffer.getData().length)
            nl = nr;

        //接收数据到缓冲区
        nr = read(recvBuffer.getData(), recvLen, nl);
        // read also returns -1 when an exception was swallowed.
        if(-1 == nr) return false;

        recvLen += nr;
        // At most one packet is handled here; the monitor keeps polling while bytes remain, which
        // drains the rest.
        handlePacket();

        return recvLen > 0;
    }

    //返回值为true，表示数据包处理成功
    /*
    Check the packet whose size included in it.
    */
    private boolean handlePacket()
    {
        int hloffs = 0, headerLen = 0, size = 0;

        if (recvLen < 8) return false;

        int pid = recvBuffer.readInt(0);
        int nextOffset = 8;
        // A set high bit in the id adds a four-byte header field; e.g. id 0x80000200 with body
        // length 100 needs 112 buffered bytes.
        if ((pid & 0x80000000) != 0) nextOffset = 12;
        size = recvBuffer.readInt(4);
        // A length that cannot fit the buffer, or the reply buffer while a reply is awaited, drops
        // every buffered byte, because the stream can no longer be split into packets.
        if (size < 0 || size > recvData.length - nextOffset
                || (waitingForReply && size > sendData.length - nextOffset))
        {
            // 包长度无效，丢弃缓冲区中的数据
            recvLen = 0;
            return false;
        }
        size += nextOffset;
        // A partial packet stays buffered until more bytes arrive.
        if (recvLen < size) return false;

        // Only the exact id set by sendAndWait matches; any other packet is dispatched even while
        // a reply is awaited.
        if (waitingForReply && expectedReply != 0 && pid == expectedReply)
        {
            //在执行SendAndWait 且 接收到期望回复包
            System.arraycopy(recvData, 0, sendData, 0, size);
            replyReceived = true;
            // Stops pollIncoming from reading further until activate is called, as enterGame does
            // after reading the reply.
            deactivate();
        }
        else
        {
            //针对服务器通知和各游戏自定义数据包的处理
            dispatchPacket();
        }

        // 修改接收缓冲区，清除已经读取的数据
        recvLen -= size;
        if (recvLen > 0)
        {
            // Moves the leftover bytes to the front so that offset 0 is always the start of a
            // packet.
            System.arraycopy(recvData, size, recvData, 0, recvLen);
        }
        return true; //procceed succ!
    }

    public boolean sendAndWait(PacketBuffer packet, int expectNo)
    {
        int requestId = 0, headerLen = 0;
        int size;
        int sleeps;
        boolean swait = true;

        requestId = packet.readInt(0);
        headerLen = 8;
        if ((requestId & 0x80000000) != 0)
        {
            headerLen += 4;
        }
        size = headerLen + packet.readInt(4);

        // -1 sends without waiting; 0 waits for the request id with its high bit set, e.g. 0x200
        // awaits 0x80000200; any other value is itself the awaited id.
        if( expectNo == -1)
        {
            swait = false;
        }
        else
        {
            if (expectNo == 0)
            {
                requestId |= 0x80000000;
                expectNo = requestId;
            }
            // These are set before writing, so a reply that arrives at once on the monitor thread
            // is still matched.
            waitingForReply = true;
            expectedReply = expectNo;
            replyReceived = false;
        }
        if( !write(packet.getData(), 0, size))
        {
            waitingForReply = false;
            return false;
        }
        if( !swait ) return true;

        sleeps = 0;
        // The reply is delivered by the monitor thread through handlePacket; this thread only
        // checks the flag every 100 ms.
        while(!replyReceived && !disconnected)
        {
            try
            {
                Thread.sleep(100);
                sleeps++;
            }catch(Exception e) {}
            // sleeps * 100 is the milliseconds slept, so this ends after more than 300 sleeps.
            if(sleeps * 100 > 30000)
            {
                System.out.println("@@@@@Out of time!");
                break;
            }
        }

        // Cleared in every case so that later packets with the same id are dispatched normally.
        waitingForReply = false;
        replyReceived = false;
        expectedReply = 0;
        if( sleeps * 100 > 30000 || disconnected ) return false;
        return true;
    }

    public PacketBuffer enterGame(GameData data)
    {
        // Seat numbers above 7 are refused before any connection is opened.
        if( data.seatIndex > 7 ) return null;
        if( false == openAddress( data.server ) ) return null;

        // 116 bytes: an 8-byte header, since 0x200 has no high bit, plus the 108-byte body length
        // written at offset 4.
        PacketBuffer pb = new PacketBuffer(14*8+4);
        pb.writeInt(0 ,0x200);
        pb.writeInt(4 ,108);
        pb.writeBytes(8 ,data.userId , 20);
        pb.writeBytes(28 ,data.roomHeader , 20*2);
        pb.writeBytes(68 ,data.roomBuffer , 20*2);
        pb.writeInt(108 ,data.tableIndex);
        pb.writeShort(110 , (short)data.seatIndex);
        pb.writeInt(112 ,7);

        // Waits for the request id with its high bit set; on success the reply is in sendBuffer.
        if( false == sendAndWait(pb, 0 ) ) return null;
        int errorno = 0x02;
        PacketBuffer reply = this.sendBuffer;
        if( reply != null)
        {
            // The result code is the low byte of the int at offset 8 of the reply.
            errorno = reply.readInt(8) & 0xff;
        }

        // Codes 0 and 1 are kept, 2 and 3 both become 2, 4 to 7 go down by one, and anything else
        // becomes 7; only 1 returns the reply buffer.
        switch( errorno )
        {
            case 0:
                errorno = 0; break;
            case 1:
                errorno = 1; break; //进入成功
            case 2:

            case 3:
                errorno = 2; break;
            case 4:
                errorno = 3; break;
            case 5:
                errorno = 4; break;
            case 6:
                errorno = 5; break;
            case 7:
                errorno = 6; break;
            default:
                errorno = 7; break;
        }

        // Resumes the polling that was paused when the reply was matched.
        activate();
        return errorno == 1?this.sendBuffer:null;
    }


    public boolean dispatchPacket()
    {
        // The id at offset 0 selects the handler; ids not caught here go to the listener.
        int type = recvBuffer.readInt(0);
        switch (type)
        {
            case -2147483134:
                return handleUserExit();
            case -1:
                return(handleGameEnd());
            case 557:
                // A nonzero int at offset 8 marks the game active, as reported by isActive.
                gameActive = recvBuffer.readInt(8) != 0;
                return true;
            case -2147483111:
                return handleMatchEnd();
            case 352:
                return true;
            default:
                break;
        }
        //其他数据包交给监听者处理
        if (listener != null)
        {
            try
            {
                // An exception thrown by the listener is caught and reported as false.
                return(listener.onPacket(type, recvBuffer));
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }

    public boolean isActive()
    {
        return gameActive;
    }

    public void sendQuit()
    {
		if( null == output) return;
        PacketBuffer pb = new PacketBuffer(8);
        pb.writeInt(0, 0x201);
        pb.writeInt(4, 0);
        write(pb.getData(), 0, 8);
    }

    private boolean handleGameEnd()
    {
        int reason;
        String userName = null;

        // Reason code at offset 8, and a user name of up to 20 zero-terminated bytes at offset 12.
        reason = recvBuffer.readInt(8);
        userName = recvBuffer.readString(12, 20);

        switch (reason)
        {
            case 1:
                exitcode = 1;
                message = "["+userName+"]"+"已强行退出游戏，游戏结束。";
                break;
            case 2:
                exitcode = 2;
                message = "有人用您的名字进了游戏室，请保护好您的密码。\n您与服务器连接已断开。";
                break;
            case 4:
                exitcode = 3;
                // Case 4 checks the same 20 bytes with AppUtil.matchesHash to choose between a
                // message about the user's own room and one naming another user, decoded by
                // readGbkString.
                byte[] contToHash = new byte[20];
                recvBuffer.readBytes(12,contToHash,20);
                if(AppUtil.matchesHash(contToHash))
                    message = "您的游戏室已经与服务器失去联系，游戏无法继续进行。";
                else
                    message = "["+recvBuffer.readGbkString(12)+"]"+"的游戏室已经与服务器失去联系，游戏无法继续进行。";
                break;
            case 8:
                exitcode = 4;
                message = "["+userName+"]"+"与游戏服务器失去联系，可能已经断线，游戏结束。";
                break;
            case 16777215:
                // Marks the connection lost, which stops readPackets and ends any sendAndWait
                // loop.
                disconnected = true;
                exitcode = 11;
                message = "与服务器失去联系，可能连接被服务器中断。";
                break;
            default:
                exitcode = 0;
                message = "出现未知错误，游戏结束。\n错误号="+String.valueOf(reason);
                break;
        }
        if( listener != null )
            listener.onMessage(exitcode, message );
        return true;
    }

    private boolean handleUserExit()
    {
        String userName;
        userName = recvBuffer.readString(12, 20);
        message = "["+userName+"]"+"已经退出该游戏，游戏结束。";
        // Closes the streams and unregisters from the monitor before notifying the listener, so
        // nothing more is read.
        this.closeStreams();
        exitcode = 5;
        if( listener != null )
            listener.onMessage(exitcode, message );
        return true;
    }

    private boolean handleMatchEnd()
    {
        int dataLen;
        byte[] msgData = null;

        gameActive = true;//比赛结束
        // A body longer than 4 bytes means a message decoded from offset 16; otherwise a fixed
        // text is used, and the listener gets reason 10.
        dataLen = recvBuffer.readInt(4);

        if( dataLen > 4 ) msgData = recvBuffer.getData();

        if( msgData != null)
            message = AppUtil.decodeStringAt(msgData,16);
        else
			message = "本局比赛结束，请退出游戏!";
        if( listener != null)
           listener.onMessage(10, message);
        return true;
    }
}
