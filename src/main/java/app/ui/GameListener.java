/*
 * Callbacks from a connection: unhandled packets, end-of-game messages, write failures and poll
 * times.
 */
package app.ui;

public abstract interface GameListener
{
    public abstract boolean onPacket( int packetType, PacketBuffer packet );
    public abstract void onMessage(int reason, String msg);
    public abstract void onDisconnect();
    public abstract void onActivity(long current);
}
