/*
 * The app's navigation targets that the free-plan rules tell apart. Objects stand for screens
 * without parameters; classes carry the ids and years the rules read.
 */
package org.mibetec.mibetec

/**
 * Sealed, so a `when` over Route can be exhaustive without an else branch, and the compiler flags
 * every such `when` that lacks a new member. Data classes compare and hash by their fields, so
 * Exam(3) equals any other Exam(3) and both act as the same map key. Data objects print as their
 * own name.
 */
sealed interface Route {
    data object Mistakes : Route
    data class Exam(val id: Int) : Route

    /**
     * Book routes take a String id, the form in which MainActivityTest reads a book's id through
     * J.str("id"). Exam takes an Int.
     */
    data class Book(val id: String) : Route
    data class BookQuiz(val id: String) : Route
    data class BookPlot(val id: String) : Route

    /**
     * Fixed-year map objects are declared only for years 2 to 4 of these subjects. No year-one map
     * object exists here, and each year is a separate object rather than one class with a year
     * field.
     */
    data object Net2Map : Route; data object Net3Map : Route; data object Net4Map : Route
    data object Hw2Map : Route; data object Hw3Map : Route; data object Hw4Map : Route
    data object On2Map : Route; data object On3Map : Route; data object On4Map : Route
    data object Lit2Map : Route; data object Lit3Map : Route; data object Lit4Map : Route
    data object Mat2Map : Route; data object Mat3Map : Route; data object Mat4Map : Route
    data object Fyz2Map : Route; data object Fyz3Map : Route; data object Fyz4Map : Route
    data object Tg2Map : Route; data object Tg3Map : Route; data object Tg4Map : Route
    data object Pg2Map : Route; data object Pg3Map : Route; data object Pg4Map : Route
    data object Sw2Map : Route; data object Sw3Map : Route; data object Sw4Map : Route
    data object Cs2Map : Route; data object Cs3Map : Route; data object Cs4Map : Route

    /**
     * English, German and courses carry the year as a field instead. Nothing here bounds it, and
     * Content.enYear and deYear read any year of 1 or less as year one.
     */
    data class EnMap(val year: Int) : Route
    data class DeMap(val year: Int) : Route
    data class CourseMap(val year: Int) : Route

    /**
     * Each lesson list has one Lesson route and one Ex route. The year-one pair has no digit, like
     * the unsuffixed keys Content reads ("net" beside "net2"). The id is not checked against the
     * list's size here.
     */
    data class NetLesson(val id: Int) : Route; data class NetEx(val id: Int) : Route
    data class Net2Lesson(val id: Int) : Route; data class Net2Ex(val id: Int) : Route
    data class Net3Lesson(val id: Int) : Route; data class Net3Ex(val id: Int) : Route
    data class Net4Lesson(val id: Int) : Route; data class Net4Ex(val id: Int) : Route
    data class HwLesson(val id: Int) : Route; data class HwEx(val id: Int) : Route
    data class Hw2Lesson(val id: Int) : Route; data class Hw2Ex(val id: Int) : Route
    data class Hw3Lesson(val id: Int) : Route; data class Hw3Ex(val id: Int) : Route
    data class Hw4Lesson(val id: Int) : Route; data class Hw4Ex(val id: Int) : Route
    data class OnLesson(val id: Int) : Route; data class OnEx(val id: Int) : Route
    data class On2Lesson(val id: Int) : Route; data class On2Ex(val id: Int) : Route
    data class On3Lesson(val id: Int) : Route; data class On3Ex(val id: Int) : Route
    data class On4Lesson(val id: Int) : Route; data class On4Ex(val id: Int) : Route
    data class LitLesson(val id: Int) : Route; data class LitEx(val id: Int) : Route
    data class Lit2Lesson(val id: Int) : Route; data class Lit2Ex(val id: Int) : Route
    data class Lit3Lesson(val id: Int) : Route; data class Lit3Ex(val id: Int) : Route
    data class Lit4Lesson(val id: Int) : Route; data class Lit4Ex(val id: Int) : Route
    /**
     * Mat0 matches Content's separate mat0 key, so mathematics has five pairs where the other
     * subjects here have four.
     */
    data class Mat0Lesson(val id: Int) : Route; data class Mat0Ex(val id: Int) : Route
    data class MatLesson(val id: Int) : Route; data class MatEx(val id: Int) : Route
    data class Mat2Lesson(val id: Int) : Route; data class Mat2Ex(val id: Int) : Route
    data class Mat3Lesson(val id: Int) : Route; data class Mat3Ex(val id: Int) : Route
    data class Mat4Lesson(val id: Int) : Route; data class Mat4Ex(val id: Int) : Route
    data class FyzLesson(val id: Int) : Route; data class FyzEx(val id: Int) : Route
    data class Fyz2Lesson(val id: Int) : Route; data class Fyz2Ex(val id: Int) : Route
    data class Fyz3Lesson(val id: Int) : Route; data class Fyz3Ex(val id: Int) : Route
    data class Fyz4Lesson(val id: Int) : Route; data class Fyz4Ex(val id: Int) : Route
    data class TgLesson(val id: Int) : Route; data class TgEx(val id: Int) : Route
    data class Tg2Lesson(val id: Int) : Route; data class Tg2Ex(val id: Int) : Route
    data class Tg3Lesson(val id: Int) : Route; data class Tg3Ex(val id: Int) : Route
    data class Tg4Lesson(val id: Int) : Route; data class Tg4Ex(val id: Int) : Route
    data class PgLesson(val id: Int) : Route; data class PgEx(val id: Int) : Route
    data class Pg2Lesson(val id: Int) : Route; data class Pg2Ex(val id: Int) : Route
    data class Pg3Lesson(val id: Int) : Route; data class Pg3Ex(val id: Int) : Route
    data class Pg4Lesson(val id: Int) : Route; data class Pg4Ex(val id: Int) : Route
    data class SwLesson(val id: Int) : Route; data class SwEx(val id: Int) : Route
    data class Sw2Lesson(val id: Int) : Route; data class Sw2Ex(val id: Int) : Route
    data class Sw3Lesson(val id: Int) : Route; data class Sw3Ex(val id: Int) : Route
    data class Sw4Lesson(val id: Int) : Route; data class Sw4Ex(val id: Int) : Route
    /**
     * The Cs lists get lesson routes only. No CsEx or Cs2Ex to Cs4Ex is declared, so an exercise
     * of these lists has no route.
     */
    data class CsLesson(val id: Int) : Route
    data class Cs2Lesson(val id: Int) : Route; data class Cs3Lesson(val id: Int) : Route; data class Cs4Lesson(val id: Int) : Route
    data class ChemLesson(val id: Int) : Route; data class ChemEx(val id: Int) : Route
    data class BioLesson(val id: Int) : Route; data class BioEx(val id: Int) : Route
    /**
     * MluvEx's number is named n, not id, and no lesson or map route pairs with it.
     */
    data class MluvEx(val n: Int) : Route

    /**
     * These need both numbers, so EnLesson(2, 5) and EnLesson(3, 5) are different routes although
     * the id is the same.
     */
    data class EnLesson(val year: Int, val id: Int) : Route; data class EnEx(val year: Int, val id: Int) : Route
    data class DeLesson(val year: Int, val id: Int) : Route; data class DeEx(val year: Int, val id: Int) : Route
    data class CourseLesson(val year: Int, val id: Int) : Route; data class CourseEx(val year: Int, val id: Int) : Route

    /**
     * The unit routes key on unitId. GermanEx also carries ex, so GermanEx(4, 1) and GermanEx(4,
     * 2) are two exercises of one unit.
     */
    data class UnitMap(val unitId: Int) : Route
    data class GermanEx(val unitId: Int, val ex: Int) : Route
    data class Vocab(val unitId: Int) : Route
}
