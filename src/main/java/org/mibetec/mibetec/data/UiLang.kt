package org.mibetec.mibetec.data

/** Language of the app's texts. */
enum class UiLang { Cs, En }
