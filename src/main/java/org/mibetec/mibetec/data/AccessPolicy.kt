/*
 * Decides, from a navigation Route alone, whether the basic plan may open it and, if not, which
 * PaywallReason the paywall should show; it also holds the free plan's daily and per-year usage
 * numbers. lockReasonFor is one large when over Route types. Books defer to isBookFree,
 * single-year subject lessons and exercises defer to lessonLock's id threshold, and year 2–4
 * subject routes are locked outright. Multi-year English, German and course routes check both year
 * and id. isExerciseRoute and isLastFreeLesson classify routes apart from the lock check, but the
 * id == 3 tests in isLastFreeLesson mirror the last id that lockReasonFor still lets through, so
 * both must change together. The object keeps no mutable state, so every answer depends only on
 * the route passed in.
 */
package org.mibetec.mibetec.data

import org.mibetec.mibetec.Route

/** Decides which content the free plan unlocks and which paywall a locked route shows. */
object AccessPolicy {

    // Books whose reader, quiz and plot are open on the free plan.
    val FREE_BOOK_IDS: Set<String> = setOf("1984", "rur", "kytice", "maly-princ", "promena")

    /**
     * Exact, case-sensitive set membership, so "1984" is free while any other spelling of an id is
     * not. The Book, BookQuiz and BookPlot branches all call this check, so adding an id to
     * FREE_BOOK_IDS unlocks the reader, quiz and plot of that title together.
     */
    fun isBookFree(id: String): Boolean = id in FREE_BOOK_IDS

    /**
     * These limits are const val, so Kotlin inlines them as plain numbers wherever they are read;
     * code compiled against an older value keeps that value until it is rebuilt. Each one is a
     * count of uses or items, not an id or index.
     */
    const val FREE_DAILY_EXERCISES = 4              // free plan: exercises per day
    /**
     * This is the year-1 lesson allowance for the free plan. The route checks in lockReasonFor use
     * their own literal id thresholds, so changing this value does not by itself lock or unlock
     * any route.
     */
    const val FREE_LESSONS_PER_YEAR1 = 3     // free plan: lessons of year 1
    /**
     * Zero is a real allowance here, not a missing value: the free plan's daily AI grader count is
     * stated explicitly, in the same way as the other limits.
     */
    const val FREE_DAILY_GRAD_AI = 0         // free plan has no AI grader
    /**
     * This is a daily count of C# runs on the free plan, kept apart from the exercise allowance
     * above.
     */
    const val FREE_DAILY_CSHARP_RUNS = 3     // free plan: C# runs per day
    /**
     * This is the only premium limit in this object. Premium use of the AI grader is still capped
     * per day, while the free plan's cap above is zero.
     */
    const val PREMIUM_DAILY_GRAD_AI = 25     // premium: AI grader uses per day

    /** Route → the paywall it should show, or null when the route is free for the basic plan. */
    fun lockReasonFor(route: Route): PaywallReason? = when (route) {
        is Route.Exam -> PaywallReason.MOCK_EXAM
        // Branches are tried from top to bottom and the first match wins. The final else returns
        // null, so any Route type not listed here, including one added later, opens on the free
        // plan. Singleton routes such as this one are matched by equality, while class routes are
        // matched by is whatever their fields hold. Traced: NetLesson(id = 4) goes to lessonLock
        // and is locked. EnLesson(year = 1, id = 3) passes both tests and is free, while year = 2
        // with id 0 is locked. The thresholds use <=, so a negative id or unit also counts as
        // free.
        Route.Mistakes -> PaywallReason.MISTAKES

        // Books, their quizzes and plots open only for the titles in FREE_BOOK_IDS.
        is Route.Book -> if (isBookFree(route.id)) null else PaywallReason.LOCKED_BOOK
        is Route.BookQuiz -> if (isBookFree(route.id)) null else PaywallReason.LOCKED_BOOK
        is Route.BookPlot -> if (isBookFree(route.id)) null else PaywallReason.LOCKED_BOOK

        // Maps of years 2–4 are always locked.
        Route.Net2Map, Route.Net3Map, Route.Net4Map,
        Route.Hw2Map, Route.Hw3Map, Route.Hw4Map,
        Route.On2Map, Route.On3Map, Route.On4Map,
        Route.Lit2Map, Route.Lit3Map, Route.Lit4Map,
        Route.Mat2Map, Route.Mat3Map, Route.Mat4Map,
        Route.Fyz2Map, Route.Fyz3Map, Route.Fyz4Map,
        Route.Tg2Map, Route.Tg3Map, Route.Tg4Map,
        Route.Pg2Map, Route.Pg3Map, Route.Pg4Map,
        Route.Sw2Map, Route.Sw3Map, Route.Sw4Map,
        Route.Cs2Map, Route.Cs3Map, Route.Cs4Map -> PaywallReason.LOCKED_LESSON
        // Multi-year maps (EN/DE/Course): only year 1 is free.
        is Route.EnMap -> if (route.year > 1) PaywallReason.LOCKED_LESSON else null
        is Route.DeMap -> if (route.year > 1) PaywallReason.LOCKED_LESSON else null
        is Route.CourseMap -> if (route.year > 1) PaywallReason.LOCKED_LESSON else null
        // Lessons and exercises of years 2–4 are always locked.
        is Route.Net2Lesson, is Route.Net2Ex -> PaywallReason.LOCKED_LESSON
        is Route.Net3Lesson, is Route.Net3Ex -> PaywallReason.LOCKED_LESSON
        is Route.Net4Lesson, is Route.Net4Ex -> PaywallReason.LOCKED_LESSON
        is Route.Hw2Lesson, is Route.Hw2Ex -> PaywallReason.LOCKED_LESSON
        is Route.Hw3Lesson, is Route.Hw3Ex -> PaywallReason.LOCKED_LESSON
        is Route.Hw4Lesson, is Route.Hw4Ex -> PaywallReason.LOCKED_LESSON
        is Route.On2Lesson, is Route.On2Ex -> PaywallReason.LOCKED_LESSON
        is Route.On3Lesson, is Route.On3Ex -> PaywallReason.LOCKED_LESSON
        is Route.On4Lesson, is Route.On4Ex -> PaywallReason.LOCKED_LESSON
        is Route.Lit2Lesson, is Route.Lit2Ex -> PaywallReason.LOCKED_LESSON
        is Route.Lit3Lesson, is Route.Lit3Ex -> PaywallReason.LOCKED_LESSON
        is Route.Lit4Lesson, is Route.Lit4Ex -> PaywallReason.LOCKED_LESSON
        is Route.Mat2Lesson, is Route.Mat2Ex -> PaywallReason.LOCKED_LESSON
        is Route.Mat3Lesson, is Route.Mat3Ex -> PaywallReason.LOCKED_LESSON
        is Route.Mat4Lesson, is Route.Mat4Ex -> PaywallReason.LOCKED_LESSON
        is Route.Fyz2Lesson, is Route.Fyz2Ex -> PaywallReason.LOCKED_LESSON
        is Route.Fyz3Lesson, is Route.Fyz3Ex -> PaywallReason.LOCKED_LESSON
        is Route.Fyz4Lesson, is Route.Fyz4Ex -> PaywallReason.LOCKED_LESSON
        is Route.Tg2Lesson, is Route.Tg2Ex -> PaywallReason.LOCKED_LESSON
        is Route.Tg3Lesson, is Route.Tg3Ex -> PaywallReason.LOCKED_LESSON
        is Route.Tg4Lesson, is Route.Tg4Ex -> PaywallReason.LOCKED_LESSON
        is Route.Pg2Lesson, is Route.Pg2Ex -> PaywallReason.LOCKED_LESSON
        is Route.Pg3Lesson, is Route.Pg3Ex -> PaywallReason.LOCKED_LESSON
        is Route.Pg4Lesson, is Route.Pg4Ex -> PaywallReason.LOCKED_LESSON
        is Route.Sw2Lesson, is Route.Sw2Ex -> PaywallReason.LOCKED_LESSON
        is Route.Sw3Lesson, is Route.Sw3Ex -> PaywallReason.LOCKED_LESSON
        is Route.Sw4Lesson, is Route.Sw4Ex -> PaywallReason.LOCKED_LESSON
        is Route.Cs2Lesson, is Route.Cs3Lesson, is Route.Cs4Lesson -> PaywallReason.LOCKED_LESSON
        // Per-subject lessons and exercises: ids 0–3 are free.
        is Route.NetLesson -> lessonLock(route.id)
        is Route.NetEx -> lessonLock(route.id)
        is Route.HwLesson -> lessonLock(route.id)
        is Route.HwEx -> lessonLock(route.id)
        is Route.OnLesson -> lessonLock(route.id)
        is Route.OnEx -> lessonLock(route.id)
        is Route.LitLesson -> lessonLock(route.id)
        is Route.LitEx -> lessonLock(route.id)
        is Route.Mat0Lesson -> lessonLock(route.id)
        is Route.Mat0Ex -> lessonLock(route.id)
        is Route.MatLesson -> lessonLock(route.id)
        is Route.MatEx -> lessonLock(route.id)
        is Route.FyzLesson -> lessonLock(route.id)
        is Route.FyzEx -> lessonLock(route.id)
        is Route.TgLesson -> lessonLock(route.id)
        is Route.TgEx -> lessonLock(route.id)
        is Route.PgLesson -> lessonLock(route.id)
        is Route.PgEx -> lessonLock(route.id)
        is Route.SwLesson -> lessonLock(route.id)
        is Route.SwEx -> lessonLock(route.id)
        is Route.CsLesson -> lessonLock(route.id)
        is Route.ChemLesson -> lessonLock(route.id)
        is Route.ChemEx -> lessonLock(route.id)
        is Route.BioLesson -> lessonLock(route.id)
        is Route.BioEx -> lessonLock(route.id)
        is Route.MluvEx -> lessonLock(route.n)
        // English, German and course lessons and exercises: year 1, ids 0–3 are free.
        is Route.EnLesson ->
            if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.EnEx ->
            if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.DeLesson ->
            if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.DeEx ->
            if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.CourseLesson ->
            if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        is Route.CourseEx ->
            if (route.year <= 1 && route.id <= 3) null else PaywallReason.LOCKED_LESSON
        // Grammar units: only unit 0 is free.
        is Route.UnitMap ->
            if (route.unitId <= 0) null else PaywallReason.LOCKED_LESSON
        is Route.GermanEx ->  // exercises 0–3 of unit 0
            if (route.unitId <= 0 && route.ex <= 3) null else PaywallReason.LOCKED_LESSON
        // Vocabulary: only unit 0 is free.
        is Route.Vocab ->
            if (route.unitId <= 0) null else PaywallReason.LOCKED_LESSON
        else -> null
    }

    /** Ids 0–3 are free, later ones are locked. */
    private fun lessonLock(id: Int): PaywallReason? =
        if (id <= 3) null else PaywallReason.LOCKED_LESSON

    /** Routes that run an exercise session. */
    fun isExerciseRoute(route: Route): Boolean =
        route is Route.GermanEx || route is Route.Vocab ||
        route is Route.NetEx || route is Route.Net2Ex || route is Route.Net3Ex || route is Route.Net4Ex ||
        route is Route.HwEx || route is Route.Hw2Ex || route is Route.Hw3Ex || route is Route.Hw4Ex ||
        route is Route.OnEx || route is Route.On2Ex || route is Route.On3Ex || route is Route.On4Ex ||
        route is Route.EnEx || route is Route.DeEx ||
        route is Route.LitEx || route is Route.Lit2Ex || route is Route.Lit3Ex || route is Route.Lit4Ex ||
        route is Route.ChemEx || route is Route.BioEx ||
        route is Route.Mat0Ex || route is Route.MatEx || route is Route.Mat2Ex || route is Route.Mat3Ex || route is Route.Mat4Ex ||
        route is Route.FyzEx || route is Route.Fyz2Ex || route is Route.Fyz3Ex || route is Route.Fyz4Ex ||
        route is Route.TgEx || route is Route.Tg2Ex || route is Route.Tg3Ex || route is Route.Tg4Ex ||
        route is Route.PgEx || route is Route.Pg2Ex || route is Route.Pg3Ex || route is Route.Pg4Ex ||
        route is Route.SwEx || route is Route.Sw2Ex || route is Route.Sw3Ex || route is Route.Sw4Ex ||
        route is Route.CourseEx || route is Route.MluvEx || route is Route.BookQuiz ||
        route is Route.BookPlot

    /** Whether the route is the last free lesson or exercise of its set. */
    fun isLastFreeLesson(route: Route): Boolean = when (route) {
        is Route.NetEx -> route.id == 3
        is Route.HwEx -> route.id == 3
        is Route.OnEx -> route.id == 3
        is Route.LitEx -> route.id == 3
        is Route.Mat0Ex -> route.id == 3
        is Route.MatEx  -> route.id == 3
        is Route.FyzEx  -> route.id == 3
        is Route.TgEx   -> route.id == 3
        is Route.PgEx   -> route.id == 3
        is Route.SwEx   -> route.id == 3
        is Route.CsLesson -> route.id == 3
        is Route.ChemEx -> route.id == 3
        is Route.BioEx -> route.id == 3
        is Route.MluvEx -> route.n == 3
        is Route.EnEx -> route.year == 1 && route.id == 3
        is Route.DeEx -> route.year == 1 && route.id == 3
        is Route.CourseEx -> route.year == 1 && route.id == 3
        is Route.GermanEx -> route.unitId == 0 && route.ex == 3
        else -> false
    }
}
