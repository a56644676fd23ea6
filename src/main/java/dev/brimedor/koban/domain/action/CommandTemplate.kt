package dev.brimedor.koban.domain.action

/**
 * A parsed command template: a string containing `{placeholders}`, turned into a literal command
 * only in [render]. We never concatenate fragments into a command string ourselves. The template
 * is split **once**, at parse time, into literal text and typed slots; [render] walks these parts
 * and builds a [StringBuilder], filling each slot with its value.
 *
 * Operator text is confined to the literal parts, the command's *shape*. Values only ever fill a
 * slot, so a username containing a `{reason}` token cannot turn one slot into two: the parts are
 * already fixed.
 *
 * Placeholders are a fixed set ([Placeholder]), not arbitrary expansions.
 */
class CommandTemplate private constructor(
    val source: String,
    private val parts: List<Part>,
) {
    /** Every placeholder the template uses. */
    val placeholders: Set<Placeholder> =
        parts.filterIsInstance<Part.Slot>().map { it.placeholder }.toSet()

    /**
     * Fill the placeholders with [values]. Runs of whitespace in the result, line breaks included,
     * collapse to a single space, and the result is trimmed.
     *
     * [reasonFallback] stands in for `{reason}` when the report's reason is empty.
     */
    fun render(
        values: TemplateValues,
        allowedNamePrefixes: Set<Char> = emptySet(),
        reasonFallback: String = "No reason given",
    ): Rendered {
        // The name is checked only when the template uses {player}, because otherwise the value is
        // never written.
        if (Placeholder.PLAYER in placeholders &&
            !MinecraftName.isValid(values.player, allowedNamePrefixes)
        ) {
            // The player slot is filled unescaped, so it must hold a valid Minecraft name.
            return Rendered.Refused("\"${values.player.take(32)}\" isn't a valid Minecraft name")
        }
        // The report number goes in unescaped, so only non-negative values pass; zero is allowed.
        if (values.report < 0) {
            return Rendered.Refused("invalid report number")
        }
        val command = buildString {
            for (part in parts) when (part) {
                is Part.Literal -> append(part.text)
                is Part.Slot -> append(
                    when (part.placeholder) {
                        Placeholder.PLAYER -> values.player
                        Placeholder.UUID -> values.uuid.toString()
                        // Falls back when the escaped reason comes out empty, not only when the
                        // raw reason is. The fallback is escaped and capped too.
                        Placeholder.REASON -> PlaceholderEscaper.text(values.reason, MAX_REASON)
                            .ifEmpty { PlaceholderEscaper.text(reasonFallback, MAX_REASON) }
                        Placeholder.CATEGORY -> PlaceholderEscaper.text(values.category, MAX_SHORT)
                        Placeholder.REPORT -> values.report.toString()
                        Placeholder.STAFF -> PlaceholderEscaper.text(values.staff, MAX_SHORT)
                        Placeholder.SERVER -> PlaceholderEscaper.text(values.server, MAX_SHORT)
                    },
                )
            }
        }.replace(WHITESPACE, " ").trim()
        // A leading literal of only whitespace plus empty slots can still collapse and trim to
        // nothing.
        if (command.isEmpty()) return Rendered.Refused("the command is empty")
        return Rendered.Ok(command)
    }

    /**
     * Returns the trimmed, slash-less form, not the text originally passed to parse.
     */
    override fun toString(): String = source

    sealed interface Parsed {
        data class Ok(val template: CommandTemplate) : Parsed
        data class Invalid(val problems: List<String>) : Parsed
    }

    sealed interface Rendered {
        data class Ok(val command: String) : Rendered
        data class Refused(val reason: String) : Rendered
    }

    /** One segment of a parsed template: fixed operator text, or a typed placeholder hole. */
    private sealed interface Part {
        data class Literal(val text: String) : Part
        data class Slot(val placeholder: Placeholder) : Part
    }

    companion object {
        /** Longest reason substituted into a command. */
        const val MAX_REASON = 200
        const val MAX_SHORT = 48

        /** Matches one `{placeholder}` slot. */
        private val SLOT = Regex("\\{([a-z_]+)}")

        /** Collapses runs of whitespace to a single space. */
        private val WHITESPACE = Regex("\\s+")

        fun parse(source: String): Parsed {
            val problems = mutableListOf<String>()
            // "/ban {player}" and "ban {player}" parse the same, and the stored source never has
            // the slash.
            val trimmed = source.trim().removePrefix("/")
            if (trimmed.isEmpty()) problems += "the command is empty"
            // One action runs one command: line breaks and control characters are refused.
            if (trimmed.any { it == '\n' || it == '\r' || it.isISOControl() }) {
                problems += "it contains a line break or control character (one action runs one command)"
            }
            // § colour codes are refused outright.
            if (trimmed.contains('§')) problems += "it contains a § colour code"

            val parts = mutableListOf<Part>()
            var last = 0
            for (match in SLOT.findAll(trimmed)) {
                if (match.range.first > last) {
                    parts += Part.Literal(trimmed.substring(last, match.range.first))
                }
                val key = match.groupValues[1]
                val placeholder = Placeholder.of(key)
                if (placeholder == null) {
                    problems += "unknown placeholder {$key} (known: ${Placeholder.entries.joinToString { "{${it.key}}" }})"
                } else {
                    parts += Part.Slot(placeholder)
                }
                // IntRange is inclusive, so the next literal starts one past the closing brace.
                last = match.range.last + 1
            }
            if (last < trimmed.length) parts += Part.Literal(trimmed.substring(last))

            // A stray brace outside a known placeholder is treated as a mistake.
            val literalText = parts.filterIsInstance<Part.Literal>().joinToString("") { it.text }
            // Catches braces the slot pattern skips, such as "{Player}" or "{}". Unknown
            // placeholders are left out of parts, so they are reported only once.
            if ('{' in literalText || '}' in literalText) {
                problems += "it has a stray { or } (placeholders look like {player})"
            }
            // Also fails when parts is empty, so an empty template reports this as well as "the
            // command is empty". Requiring a leading literal keeps the command name in operator
            // text, never in a value.
            if (parts.firstOrNull() !is Part.Literal) {
                problems += "it must start with the command name, not a placeholder"
            }
            return if (problems.isEmpty()) Parsed.Ok(CommandTemplate(trimmed, parts))
            else Parsed.Invalid(problems)
        }
    }
}
