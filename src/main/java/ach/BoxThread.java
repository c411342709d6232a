package ach;

/**
 * Keeps an OkBox in front while it is showing; ends when it is gone.
 */
public class BoxThread extends Thread {
    private OkBox box;

    public BoxThread(OkBox box) {
        this.box = box;
        setDaemon(true);
    }

    public void run() {
        try {
            // the box is shown after this thread starts
            for (int i = 0; i < 50 && !box.isShowing(); i++)
                sleep(100);
            while (box.isShowing()) {
                box.toFront();
                sleep(500);
            }
        } catch (InterruptedException e) {
        }
    }
}
