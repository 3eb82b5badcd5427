package org.mibetec.mibetec.ui

/** Loading state of the Studio audio track. */
private enum class StudioAudioLoadState { LOADING, READY, UNAVAILABLE }
