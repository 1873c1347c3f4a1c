// Working replacement of the Molang library's lexer.
package org.redlance.mocha.lexer;

import java.io.Closeable;

import org.redlance.mocha.parser.ParseException;

/**
 * Turns Molang source into tokens, one per next() call; after the last one it keeps giving EOF.
 * Keywords match in any case. A number is digits with an optional fraction and exponent; a leading
 * dot is its own DOT token.
 */
public final class MolangLexer implements Closeable {

    private final String source;
    private int position;
    private Token current;

    private MolangLexer(final String source) {
        this.source = source;
    }

    public static MolangLexer lexer(final String source) {
        return new MolangLexer(source);
    }

    public Token current() {
        return this.current;
    }

    /**
     * The offset just past the current token, where an error is reported.
     */
    public int cursor() {
        return this.current == null ? 0 : this.current.end();
    }

    public Token next() throws ParseException {
        while (this.position < this.source.length() && Character.isWhitespace(this.source.charAt(this.position))) {
            this.position++;
        }
        final int start = this.position;
        if (start >= this.source.length()) {
            return this.current = new Token(TokenKind.EOF, "", start, start);
        }
        final char first = this.source.charAt(start);
        if (letter(first)) {
            int end = start + 1;
            while (end < this.source.length() && (letter(this.source.charAt(end)) || digit(this.source.charAt(end)))) end++;
            final String name = this.source.substring(start, end);
            return this.token(keyword(name), name, end);
        }
        if (digit(first)) {
            int end = this.digits(start);
            if (end < this.source.length() && this.source.charAt(end) == '.') end = this.digits(end + 1);
            if (end < this.source.length() && (this.source.charAt(end) == 'e' || this.source.charAt(end) == 'E')) {
                int exponent = end + 1;
                if (exponent < this.source.length() && (this.source.charAt(exponent) == '+' || this.source.charAt(exponent) == '-')) exponent++;
                if (exponent < this.source.length() && digit(this.source.charAt(exponent))) end = this.digits(exponent);
            }
            return this.token(TokenKind.FLOAT, this.source.substring(start, end), end);
        }
        if (first == '\'' || first == '"') {
            final StringBuilder text = new StringBuilder();
            int index = start + 1;
            while (index < this.source.length() && this.source.charAt(index) != first) {
                if (this.source.charAt(index) == '\\' && index + 1 < this.source.length()) index++;
                text.append(this.source.charAt(index++));
            }
            if (index >= this.source.length()) throw new ParseException("Unterminated string", start);
            return this.token(TokenKind.STRING, text.toString(), index + 1);
        }
        final char second = start + 1 < this.source.length() ? this.source.charAt(start + 1) : 0;
        final TokenKind pair = switch (first) {
            case '=' -> second == '=' ? TokenKind.EQEQ : null;
            case '!' -> second == '=' ? TokenKind.BANGEQ : null;
            case '<' -> second == '=' ? TokenKind.LTE : null;
            case '>' -> second == '=' ? TokenKind.GTE : null;
            case '&' -> second == '&' ? TokenKind.AMPAMP : null;
            case '|' -> second == '|' ? TokenKind.BARBAR : null;
            case '?' -> second == '?' ? TokenKind.QUESQUES : null;
            case '-' -> second == '>' ? TokenKind.ARROW : null;
            default -> null;
        };
        if (pair != null) {
            return this.token(pair, this.source.substring(start, start + 2), start + 2);
        }
        final TokenKind single = switch (first) {
            case '+' -> TokenKind.PLUS;
            case '-' -> TokenKind.SUB;
            case '*' -> TokenKind.STAR;
            case '/' -> TokenKind.SLASH;
            case '!' -> TokenKind.BANG;
            case '=' -> TokenKind.EQ;
            case '<' -> TokenKind.LT;
            case '>' -> TokenKind.GT;
            case '?' -> TokenKind.QUES;
            case ':' -> TokenKind.COLON;
            case '.' -> TokenKind.DOT;
            case ',' -> TokenKind.COMMA;
            case ';' -> TokenKind.SEMICOLON;
            case '(' -> TokenKind.LPAREN;
            case ')' -> TokenKind.RPAREN;
            case '[' -> TokenKind.LBRACKET;
            case ']' -> TokenKind.RBRACKET;
            case '{' -> TokenKind.LBRACE;
            case '}' -> TokenKind.RBRACE;
            default -> throw new ParseException("Unexpected character '" + first + "'", start);
        };
        return this.token(single, String.valueOf(first), start + 1);
    }

    private Token token(final TokenKind kind, final String value, final int end) {
        final Token token = new Token(kind, value, this.position, end);
        this.position = end;
        return this.current = token;
    }

    private int digits(int index) {
        while (index < this.source.length() && digit(this.source.charAt(index))) index++;
        return index;
    }

    private static boolean letter(final char value) {
        return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z' || value == '_';
    }

    private static boolean digit(final char value) {
        return value >= '0' && value <= '9';
    }

    private static TokenKind keyword(final String name) {
        if (name.equalsIgnoreCase("true")) return TokenKind.TRUE;
        if (name.equalsIgnoreCase("false")) return TokenKind.FALSE;
        if (name.equalsIgnoreCase("return")) return TokenKind.RETURN;
        if (name.equalsIgnoreCase("break")) return TokenKind.BREAK;
        if (name.equalsIgnoreCase("continue")) return TokenKind.CONTINUE;
        return TokenKind.IDENTIFIER;
    }

    /**
     * close() does nothing in this stub, which lexes a String held in memory, while the Molang
     * library's lexer reads from a Reader and closes that reader here.
     */
    @Override
    public void close() {
    }

}
