/*
 * Types a report's Long number; ReportId(42) prints as #42.
 */
package dev.brimedor.koban.domain.report

@JvmInline
value class ReportId(val value: Long) {
    override fun toString(): String = "#$value"
}
