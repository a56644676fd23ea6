package dev.brimedor.koban.domain.report

/** A priority tier and the evidence (reporter count) that earns it. */
data class PriorityTier(val name: String, val minReporters: Int, val color: Int)
