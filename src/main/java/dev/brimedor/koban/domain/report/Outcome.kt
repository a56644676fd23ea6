package dev.brimedor.koban.domain.report

/** Whether a closed report led to action. */
enum class Outcome { ACTION_TAKEN, NO_ACTION }
