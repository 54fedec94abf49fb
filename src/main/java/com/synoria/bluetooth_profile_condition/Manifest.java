/*
 * Declares this app's custom permission name as a string constant.
 */
package com.synoria.bluetooth_profile_condition;

final public class Manifest {
  final public static class permission {
    public static final String C2D_MESSAGE = "com.synoria.bluetooth_profile_condition.permission.C2D_MESSAGE";
  }
}
