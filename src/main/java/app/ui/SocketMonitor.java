/*
 * Runs one low-priority thread that polls every registered connection about every 200 ms. Each
 * connection reads and parses its input and then reports activity to its listener.
 */
package app.ui;

import java.util.Vector;

public class SocketMonitor extends Thread
{
    private Vector clients;
    private boolean stopped = false;

    public SocketMonitor()
    {
        super();
        clients = new Vector();
        setPriority(Thread.MIN_PRIORITY);
    }

    public synchronized void addClient(SocketConnection client)
    {
        clients.addElement(client);
    }

    public synchronized void removeClient(SocketConnection client)
    {
        clients.removeElement(client);
    }

    /**
     * Synchronized, so addClient and removeClient wait for a full pass. nClients is read once, and
     * another pass runs while any client reports more input.
     */
    private synchronized void pollAll()
    {
        int nClients = clients.size();
        boolean keepReading = false;
        do
        {
            keepReading = false;
            for(int i=0; i<nClients; ++i)
            {
                SocketConnection client =
                        (SocketConnection)clients.elementAt(i);
                if(client != null)
                {
                    keepReading |= client.pollIncoming();
                    client.notifyActivity();
                }
            }
        }while(keepReading);
    }

    public void run()
    {
        while(!stopped)
        {
            try
            {
                // An exception from a poll is printed and the loop continues, so the thread keeps
                // running.
                pollAll(); // 200毫秒间隔循环
                sleep(200);
            }catch(Exception e) {System.out.println("SocketMonitor run "+e);}
        }
    }
}
