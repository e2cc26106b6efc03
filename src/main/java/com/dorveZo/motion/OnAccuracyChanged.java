/*
 * Declares an empty interface in the motion package, with no methods.
 */
package com.dorvezo.motion;

public interface OnAccuracyChanged
{
}
