/*
 * Enumerates why a contextual paywall appears. Each constant carries the translation keys for the
 * paywall's title and subtitle, so a caller picks a reason and looks up both strings by key. Every
 * key follows one pattern: prem_reason_, a short tag, then _title or _sub.
 */
package org.mibetec.mibetec.data

/**
 * Důvod, proč vzniká kontextový paywall. Každá hodnota nese klíče překladů
 * titulku a podtitulku.
 */
enum class PaywallReason(val titleKey: String, val subKey: String) {
    GENERAL("prem_reason_general_title", "prem_reason_general_sub"),
    LOCKED_BOOK("prem_reason_book_title", "prem_reason_book_sub"),
    LOCKED_LESSON("prem_reason_lesson_title", "prem_reason_lesson_sub"),
    DAILY_LIMIT("prem_reason_daily_title", "prem_reason_daily_sub"),
    CSHARP_LIMIT("prem_reason_csharp_title", "prem_reason_csharp_sub"),
    MOCK_EXAM("prem_reason_exam_title", "prem_reason_exam_sub"),
    MISTAKES("prem_reason_mistakes_title", "prem_reason_mistakes_sub"),
    PDF_EXPORT("prem_reason_pdf_title", "prem_reason_pdf_sub"),
    SMART_EXPLAIN("prem_reason_explain_title", "prem_reason_explain_sub"),
    GRAD_AI("prem_reason_gradai_title", "prem_reason_gradai_sub"),
    LEADERBOARD("prem_reason_lb_title", "prem_reason_lb_sub"),
    CLOUD_SYNC("prem_reason_sync_title", "prem_reason_sync_sub"),
    /**
     * Each constant uses a distinct tag in its keys, so no two reasons share a title or a
     * subtitle.
     */
    AFTER_FREE_LESSONS("prem_reason_after_free_title", "prem_reason_after_free_sub"),
}
