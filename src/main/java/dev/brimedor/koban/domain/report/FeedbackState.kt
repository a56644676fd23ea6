package dev.brimedor.koban.domain.report

/** Whether the reporter's closure feedback is pending or has been delivered. */
enum class FeedbackState { NONE, PENDING, DELIVERED }
