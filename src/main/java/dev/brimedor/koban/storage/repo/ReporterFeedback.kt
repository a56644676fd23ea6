package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.Reporter

/** A report paired with one of its reporters. */
data class ReporterFeedback(val report: Report, val reporter: Reporter)
