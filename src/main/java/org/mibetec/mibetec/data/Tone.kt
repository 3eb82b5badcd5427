/*
 * Holds one palette's paper, surface and ink colours plus a dark flag.
 */
package org.mibetec.mibetec.data

internal class Tone(val paper: Long, val surface: Long, val ink: Long, val dark: Boolean)
