/*
 * Sorts a scene's beats into intro, point and tip.
 */
package org.mibetec.mibetec.data

enum class VideoBeatKind { INTRO, POINT, TIP }
