/*
 * Runs on its own thread and passes one stored int to the target's onValue, doing nothing when the
 * target is null.
 */
package app.ui;

public class CallbackThread extends Thread
{
    IntListener target;
    int event;

    public CallbackThread( IntListener target, int event )
    {
        this.target = target;
        this.event = event;
    }

    public void run()
    {
        if( target != null ) target.onValue(event);
    }
}
