/*
 * Sends a POST body and returns the whole response when the status is 200. The sequence is to open
 * with openProxy or openDirect and then call sendRequest, which closes the connection itself after
 * a successful read.
 */
package jaldaRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.ui.AppUtil;

/**
 * Posts one request body over HttpConnection, either via the gateway in gatewayUrl or straight to
 * host targetHost. The path must be set before either open method is called.
 */
public class HttpPoster
{
    HttpConnection conn;
    /**
     * Static, so a setting read by any constructor changes it for all instances.
     */
    private static String targetHost = "pda.monternet.com";
    protected String path;
    private String gatewayUrl = "http://10.0.0.172:80/";
    private final int chunkSize = 1024;

    /**
     * The descriptor's GL-Portal-Host and GL-Portal-Gateway settings replace the host and the
     * gateway.
     */
    public HttpPoster ()
    {
        String setting = AppUtil.world.getAppProperty("GL-Portal-Host");
        if (setting != null) targetHost = setting;
        setting = AppUtil.world.getAppProperty("GL-Portal-Gateway");
        if (setting != null) gatewayUrl = setting;
    }

    public boolean openProxy()
    {
        if(targetHost == null) return false;
        try{
			// The request goes to the gateway, with the real host named in the X-Online-Host
			// header and the connection asked to close after the reply.
			conn = (HttpConnection)Connector.open(gatewayUrl+path,
                  Connector.READ_WRITE, true);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("X-Online-Host", targetHost);
            conn.setRequestProperty("Content-Type",
                                "text/plain");
            conn.setRequestProperty("Connection","Close");
            return true;
        }catch (IOException ioe)
        {
            System.out.print("Open hconn error"+ioe);
            return false;
        }
    }

    public boolean openDirect()
    {
        if(targetHost == null) return false;
        try{
			conn = (HttpConnection)Connector.open("http://"+targetHost+"/"+path,
                  Connector.READ_WRITE, true);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type",
                                "text/plain");
            return true;
        }catch (IOException ioe)
        {
            System.out.print("Open hconn error"+ioe);
            return false;
        }
    }

    public boolean close()
    {
        try
        {
            // Returns false only when closing throws IOException.
            conn.close();
        }catch (IOException ioe)
        {
            System.out.print("Close hconn error"+ioe);
            return false;
        }
        return true;
    }

    public byte[] sendRequest(StringBuffer body) throws IOException
    {
        // The text is encoded with the platform default charset.
        return sendRequest(body.toString().getBytes());
    }

    public byte[] sendRequest(byte[] body) throws IOException
    {
        OutputStream os = conn.openOutputStream();
        os.write(body);
        // Closing the output stream ends the body before the status is read.
        os.close();
        if(conn.getResponseCode() == HttpConnection.HTTP_OK)
        {
            InputStream inp = conn.openInputStream();
            byte[] abuf = new byte[0];
            int i=0; int size = 0; int total = 0;
            while( i >= 0)
            {
                // The buffer grows by 1024 bytes before every read; e.g. reads of 1024 and 300
                // bytes, then end of stream, use buffers of 1024, 2048 and 3072 and return 1324
                // bytes.
                abuf = growBuffer(abuf, chunkSize*(total+1));
                i = inp.read(abuf,size,abuf.length-size);
                if (i < 0) break;
                size += i; total++;
            }
            inp.close();
            close();
            byte [] tmpbuf = new byte[size];
            System.arraycopy(abuf, 0, tmpbuf, 0, size);
            return tmpbuf;
        }

        // Any other status gives an empty array and leaves the connection open.
        return new byte[0];
    }

    /*
      使原byte[]的长度增加至size, 返回增加后数组buf的引用，原数组内容仍然保留

    */
    private byte[] growBuffer(byte[] buf, int size)
    {
        // Copies the old contents into the new array, so size must be at least buf.length, and
        // then asks for a garbage collection.
        byte[] newbuf = new byte[size];
        System.arraycopy(buf, 0, newbuf, 0, buf.length);
        buf = null;
        System.gc();
        return newbuf;
    }

}
