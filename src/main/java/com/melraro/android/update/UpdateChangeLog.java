/*
 * Declares an empty public class that has no fields or methods.
 */
package com.melraro.android.update;

public class UpdateChangeLog {
}
