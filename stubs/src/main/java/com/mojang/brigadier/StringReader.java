// Stand-in for Mojang's brigadier StringReader: a cursor over a typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** An error pointing at the current position. */
    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }

    /** A word of [0-9A-Za-z_.+-], or a text in double or single quotes with backslash escapes. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        char quote = peek();
        if (quote != '"' && quote != '\'') {
            int start = cursor;
            while (canRead() && unquoted(peek())) {
                skip();
            }
            return string.substring(start, cursor);
        }
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = peek();
            skip();
            if (c == quote) {
                return out.toString();
            }
            if (c == '\\') {
                // A backslash ending the line gives this error here, where brigadier reports an
                // unclosed quoted string.
                if (!canRead() || (peek() != quote && peek() != '\\')) {
                    throw error("Invalid escape sequence in quoted string");
                }
                c = peek();
                skip();
            }
            out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    /** A number such as 1, -2.5 or .5. */
    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        // Character.isDigit also takes non-ASCII digits, which brigadier stops at; here they are
        // read in and then fail parseDouble.
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw error("Expected double");
        }
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid double '" + number + "'");
        }
    }

    private static boolean unquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
