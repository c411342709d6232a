/*
 * Runs System.gc() on a daemon thread every millis milliseconds. shutDown() clears the volatile
 * flag and interrupts the sleep, which ends the loop.
 */
package ach;

/**
 * A thread that runs the garbage collector periodically until shutDown().
 */
public class GcTimer extends Thread {
    private int millis;
    private volatile boolean running = true;

    public GcTimer(int millis) {
        this.millis = millis;
        setDaemon(true);
    }

    public void run() {
        while (running) {
            try {
                sleep(millis);
            } catch (InterruptedException e) {
            }
            // Checked again because shutDown() wakes the sleep, and no collection should follow a
            // stop.
            if (running)
                System.gc();
        }
    }

    public void shutDown() {
        running = false;
        interrupt();
    }
}
