package org.mibetec.mibetec.data

/** Light or dark colour scheme. */
enum class ColorMode { Light, Dark }
