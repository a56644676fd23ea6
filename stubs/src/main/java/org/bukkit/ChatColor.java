// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

import java.util.regex.Pattern;

/** Legacy {@code §} colour and format codes. */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), MAGIC('k', true), BOLD('l', true), STRIKETHROUGH('m', true), UNDERLINE('n', true),
    ITALIC('o', true), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private static final Pattern HEX = Pattern.compile("(?i)" + COLOR_CHAR + "x(" + COLOR_CHAR + "[0-9A-F]){6}");

    private final char code;
    private final boolean format;

    ChatColor(char code) { this(code, false); }

    ChatColor(char code, boolean format) {
        this.code = code;
        this.format = format;
    }

    public static ChatColor getByChar(char code) {
        for (ChatColor c : values()) if (c.code == Character.toLowerCase(code)) return c;
        return null;
    }

    /** The text without any colour or format codes. */
    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    /**
     * The codes in effect at the end of {@code input}: the last colour (hex or named) together
     * with the formats that follow it.
     */
    public static String getLastColors(String input) {
        StringBuilder result = new StringBuilder();
        for (int i = input.length() - 2; i >= 0; i--) {
            if (input.charAt(i) != COLOR_CHAR) continue;
            if (i >= 12 && HEX.matcher(input.substring(i - 12, i + 2)).matches()) {
                result.insert(0, input, i - 12, i + 2);
                break;
            }
            ChatColor c = getByChar(input.charAt(i + 1));
            if (c != null) {
                result.insert(0, c);
                if (!c.format) break;
            }
        }
        return result.toString();
    }

    @Override public String toString() { return new String(new char[] {COLOR_CHAR, code}); }
}
