/*
 * Owns one stream socket and the polling state for it, shared with a single static SocketMonitor
 * thread. The first instance creates and starts that thread, and every instance registers itself
 * with it on construction. The monitor calls pollIncoming, which reads only while the connection
 * is open and active and leaves parsing to readPackets, which subclasses override. write and read
 * report failure through their return values, and closeStreams unregisters the client and closes
 * all streams.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class SocketConnection
{
    public static SocketMonitor monitor = null;

    /**
     * When true, pollIncoming keeps calling readPackets until it returns false.
     */
    public boolean keepReading = false;
    protected StreamConnection conn = null;
    protected DataInputStream input = null;
    protected DataOutputStream output = null;
    protected GameListener listener = null;

    private boolean active = false;
    private boolean closed = false;

    public SocketConnection()
    {
        if(monitor == null)
        {
            monitor = new SocketMonitor();
            if(monitor != null)
                monitor.start();
        }
        if(monitor != null)
            monitor.addClient(this);
    }

    public boolean open(String strAddr)
    {
        boolean result = true;
        try
        {
            conn = (StreamConnection) Connector.open(strAddr);
            input = new DataInputStream(conn.openDataInputStream());
            output = new DataOutputStream(conn.openDataOutputStream());
        }
        catch (Exception e)
        {
            result = false;
        }

        // The active and closed flags are reset whatever the result.
        this.active = true;
        this.closed = false;

        return result;
    }

    public boolean openAddress(RoomEntry room)
    {
        String strAddr = null;

        // address is used as the host when set, otherwise hostName if it is longer than 2
        // characters.
        if (room.address != null )
        {
            strAddr = new StringBuffer().append("socket://").append(room.address).append(':').append(room.port).toString();
        }
        else if ((room.address == null) && (room.hostName != null) && (room.hostName.length() > 2))
        {
            strAddr = new StringBuffer().append("socket://").append(room.hostName).append(':').append(room.port).toString();
        }

        if( null == strAddr ) return false;

        return(open(strAddr));
    }

    public boolean pollIncoming()
    {
        boolean result = false;

        // A closed or deactivated connection reads nothing; deactivate pauses reading until
        // activate, disconnect until the next open.
        if (closed || !active) return result;
        if( null == input ) return result;

        do
        {
            result = readPackets();
        }
        while(result && keepReading);

        return result;
    }

    public synchronized void activate()
    {
        active = true;
    }

    public synchronized void deactivate()
    {
        active = false;
    }

    public void disconnect()
    {
        active = false;
        closed = true;
        if(monitor != null)
            monitor.removeClient(this);
    }

    public boolean write(byte[] data, int offset, int length)
    {
        if( null == output) return false;
        boolean result = true;
        try
        {
            output.write(data, offset, length);
            // Flushed on each call; an IOException is reported to the listener through
            // onDisconnect.
            output.flush();
        }
        catch (IOException e)
        {
            result = false;
            if(listener != null)
                listener.onDisconnect();
        }
        return result;
    }

    public int read(byte[] data, int offset, int length)
    {
        if( null == input ) return -1;

        int result = -1;
        try
        {
            // Returns -1 at end of stream and also when an exception is swallowed.
            result = input.read(data, offset, length);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    public void closeStreams()
    {
        try
        {
            // Unregisters first so that the monitor stops polling; an exception from one close
            // skips the closes after it.
            this.disconnect();
            if (input != null)
            {
                input.close();
                input = null;
            }
            if (output != null)
            {
                output.close();
                output = null;
            }
            if (conn != null)
            {
                conn.close();
                conn = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void setListener(GameListener game)
    {
        listener = game;
    }

    /**
     * The base version reads nothing; GameClient supplies the parsing.
     */
    protected boolean readPackets()
    {
        return false;
    }

    public void notifyActivity()
    {
        // Called by the monitor after each poll, with the current time in milliseconds.
        if(listener != null)
            listener.onActivity(System.currentTimeMillis());
    }
}
