/*
 * Stand-in for the Microsoft Java VM's com.ms.security.PermissionID, which
 * can't be had. Only the permissions that Tiffy asserts are declared.
 */
package com.ms.security;

public class PermissionID {

    public static final PermissionID FILEIO = new PermissionID();
    public static final PermissionID PROPERTY = new PermissionID();
    public static final PermissionID PRINTING = new PermissionID();
}
