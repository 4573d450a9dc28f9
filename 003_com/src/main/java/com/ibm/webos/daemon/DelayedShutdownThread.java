package com.ibm.webos.daemon;

/**
 * 
 * Class that will sleep for a short time and then shutdown the owner daemon.
 */
class DelayedShutdownThread extends Thread
{
    private final Daemon owner;

    DelayedShutdownThread(Daemon owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        try {
            Thread.sleep(1000); // 1 second
        } catch (Throwable e) {
        }
        Thread.yield();
        owner.shutdown();
    }
}
