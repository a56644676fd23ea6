package dev.brimedor.koban.config

/** A value that must never be logged or echoed; its rendering is redacted. */
class Secret(private val value: String) {
    val isBlank get() = value.isBlank()

    fun reveal(): String = value

    /**
     * Blank and set values render differently, showing presence without content.
     */
    override fun toString() = if (value.isBlank()) "<empty>" else "<hidden>"

    override fun equals(other: Any?) = other is Secret && other.value == value

    override fun hashCode() = value.hashCode()
}
