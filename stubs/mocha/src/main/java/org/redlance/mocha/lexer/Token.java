// Working replacement of the Molang library's lexer token.
package org.redlance.mocha.lexer;

/**
 * One token: its kind, its text (the name, the digits or the unquoted string) and the offsets of
 * its first character and of the character after it in the source.
 */
public record Token(TokenKind kind, String value, int start, int end) {
}
