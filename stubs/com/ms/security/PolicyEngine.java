/*
 * Stand-in for the Microsoft Java VM's com.ms.security.PolicyEngine, which
 * can't be had. A JVM without that security manager grants every
 * permission, so asserting one has nothing to do.
 */
package com.ms.security;

public class PolicyEngine {

    public static void assertPermission(PermissionID permission) {
    }
}
