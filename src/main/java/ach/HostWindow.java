package ach;

import java.awt.Frame;

/**
 * A Frame that only hosts a dialog: OkBox and YesNoBox dispose it with
 * themselves when it is their owner.
 */
public class HostWindow extends Frame {
}
