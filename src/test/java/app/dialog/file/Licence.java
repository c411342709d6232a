package app.dialog.file;

/**
 * Sets the registration state of pr for the tests, which start behind the
 * licence check (no registration notice is shown).
 */
public class Licence {

    /**
     * Call before loading pictures. registeredState becomes 1 when registered, 0 otherwise.
     */
    public static void set(boolean registered) {
        pr.instanceCount = 1;
        pr.registeredState = registered ? 1 : 0;
    }
}
