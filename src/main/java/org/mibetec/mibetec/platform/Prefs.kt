/*
 * The key-value storage every store keeps its state in: Android's SharedPreferences itself.
 */
package org.mibetec.mibetec.platform

typealias Prefs = android.content.SharedPreferences
