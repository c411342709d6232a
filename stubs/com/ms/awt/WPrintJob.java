/*
 * Stand-in for the Microsoft Java VM's print job com.ms.awt.WPrintJob, which
 * can't be had. No JVM here hands one out; the page dimensions of other
 * print jobs are fixed by the job itself, so there is nothing to do.
 */
package com.ms.awt;

import java.awt.PrintJob;

public abstract class WPrintJob extends PrintJob {

    public void setPageDimensions(int width, int height) {
    }
}
