/*
 * Stand-in for the Netscape browser's netscape.security.PrivilegeManager,
 * which can't be had. A JVM without that security manager grants every
 * privilege, so enabling one has nothing to do.
 */
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String privilege) {
    }
}
