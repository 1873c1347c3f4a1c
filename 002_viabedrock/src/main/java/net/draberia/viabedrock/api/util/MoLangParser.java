/*
 * Turns a Molang source string into a list of expression trees built from mocha AST nodes.
 * parseSyntax first strips f/F suffixes from float literals and then runs a precedence-climbing
 * parser over the lexer. statements splits semicolon-separated statements; expression handles
 * binary operators, member access, calls, indexing and ternaries; prefix handles literals, groups,
 * scopes and unary operators. Each parser instance is used once and keeps state across these
 * calls: the nesting depth, whether any = or ; was consumed, the last consumed token kind, and the
 * identity set of parenthesized nodes that Syntax exposes.
 */
package net.draberia.viabedrock.api.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.redlance.mocha.lexer.MolangLexer;
import org.redlance.mocha.lexer.Token;
import org.redlance.mocha.lexer.TokenKind;
import org.redlance.mocha.parser.ParseException;
import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StatementExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;

public final class MoLangParser {

    /**
     * Precedences for assignment, bare conditional and null coalescing; every other binary
     * operator uses the library's own precedence. A right operand is parsed with its operator's
     * precedence as the minimum, so operators of equal precedence chain to the left.
     */
    private static final int ASSIGNMENT = 1;
    private static final int CONDITIONAL = 2;
    private static final int COALESCE = 3;
    /**
     * Minimum for the operand of unary minus and logical not. Binary operators with precedence up
     * to 1100 are left to the caller, while member access, calls and indexing still bind to the
     * operand.
     */
    private static final int UNARY = 1100;
    /**
     * Matches a float literal ending in f or F, such as 1.5f, .5F or 2e3f. The lookahead rejects a
     * match followed by a word character or a dot, so 2fx is left alone.
     */
    private static final Pattern FLOAT_SUFFIX = Pattern.compile("(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?[fF](?![\\w.])");

    private final MolangLexer lexer;
    /**
     * This is the text after suffix stripping, so lexer token offsets index into it, and member
     * reads raw resource names from it.
     */
    private final String source;
    /**
     * An identity set, so only the exact node written in parentheses counts, not another node that
     * compares equal to it.
     */
    private final Set<Expression> parenthesized = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Count of nested expression calls, capped at 64.
     */
    private int depth;
    /**
     * Becomes true once any = or ; token has been consumed.
     */
    private boolean complex;
    /**
     * Kind of the last consumed token, checked for the trailing semicolon.
     */
    private TokenKind previous;

    private MoLangParser(final MolangLexer lexer, final String source) {
        this.lexer = lexer;
        this.source = source;
    }

    /**
     * Returns only the statements and drops the parenthesized information.
     */
    public static List<Expression> parse(final String expression) throws IOException {
        return parseSyntax(expression).expressions();
    }

    public static Syntax parseSyntax(final String expression) throws IOException {
        final String source = numericSuffixes(expression);
        try (final MolangLexer lexer = MolangLexer.lexer(source)) {
            // Loads the first token; kind() reads the current token, so this must come before any
            // other parser call.
            lexer.next();
            final MoLangParser parser = new MoLangParser(lexer, source);
            if (parser.kind() == TokenKind.SEMICOLON) throw parser.error("An expression cannot begin with a semicolon");
            final List<Expression> expressions = parser.statements(TokenKind.EOF);
            // For example, a = 1 fails because the last consumed token is 1, while a = 1; passes.
            if (parser.complex && parser.previous != TokenKind.SEMICOLON) {
                throw parser.error("An expression with assignments or statements must end with a semicolon");
            }
            // A plain expression that starts with return and has no semicolon, such as return 1,
            // yields a single constant 0 instead of its value.
            if (!parser.complex && !expressions.isEmpty()
                    && expressions.getFirst() instanceof final UnaryExpression unary
                    && unary.op() == UnaryExpression.Op.RETURN) {
                return new Syntax(List.of(FloatExpression.ZERO), parser.parenthesized);
            }
            // Statement bodies get a trailing constant 0, so a = 1; parses to the assignment
            // followed by 0.
            if (parser.complex) {
                final List<Expression> body = new ArrayList<>(expressions);
                body.add(FloatExpression.ZERO);
                return new Syntax(body, parser.parenthesized);
            }
            return new Syntax(expressions, parser.parenthesized);
        }
    }

    /**
     * Every token is consumed through here, which keeps previous and complex current; advancing
     * the lexer directly would skip that bookkeeping.
     */
    private void next() throws IOException {
        this.previous = this.kind();
        this.complex |= this.previous == TokenKind.EQ || this.previous == TokenKind.SEMICOLON;
        this.lexer.next();
    }

    private TokenKind kind() {
        return this.lexer.current().kind();
    }

    private void expect(final TokenKind kind) throws IOException {
        if (this.kind() != kind) throw this.error("Expected " + kind);
        this.next();
    }

    /**
     * Reports the current token and the lexer cursor, so call it before the offending token is
     * consumed.
     */
    private ParseException error(final String message) {
        return new ParseException(message + ", found " + this.kind(), this.lexer.cursor());
    }

    /**
     * Parses statements up to the end token and leaves that token for the caller to expect. Stray
     * semicolons are skipped, and every statement except the last must be followed by a semicolon.
     * A return may be followed only by semicolons. The result is empty when the end token comes
     * first.
     */
    private List<Expression> statements(final TokenKind end) throws IOException {
        final List<Expression> expressions = new ArrayList<>();
        while (this.kind() != end) {
            if (this.kind() == TokenKind.SEMICOLON) {
                this.next();
                continue;
            }
            final boolean returning = this.kind() == TokenKind.RETURN;
            if (returning) this.next();
            final Expression parsed = this.expression(0);
            // A scope used as a statement is wrapped as 1 ? scope, the same wrapping prefix gives
            // the first item of a parenthesized statement list.
            final Expression expression = parsed instanceof ExecutionScopeExpression
                    ? new BinaryExpression(BinaryExpression.Op.CONDITIONAL, FloatExpression.ONE, parsed)
                    : parsed;
            expressions.add(returning ? new UnaryExpression(UnaryExpression.Op.RETURN, expression) : expression);
            if (this.kind() != end) this.expect(TokenKind.SEMICOLON);
            if (returning) {
                while (this.kind() == TokenKind.SEMICOLON) this.next();
                if (this.kind() != end) throw this.error("A return must be the final statement in its scope");
            }
        }
        return List.copyOf(expressions);
    }

    /**
     * Parses one prefix term, then folds postfix forms and operators into it until it meets an
     * operator whose precedence is at most minimum. Member access, calls and indexing apply at any
     * minimum. Each call counts toward the depth limit, and the finally block undoes the increment
     * even when parsing fails.
     */
    private Expression expression(final int minimum) throws IOException {
        if (++this.depth > 64) throw new IOException("The Molang expression is too deeply nested");
        try {
            Expression left = this.prefix();
            while (true) {
                if (this.kind() == TokenKind.DOT) {
                    left = this.member(left);
                    continue;
                }
                if (this.kind() == TokenKind.LPAREN) {
                    this.next();
                    final List<Expression> arguments = new ArrayList<>();
                    if (this.kind() != TokenKind.RPAREN) {
                        while (true) {
                            arguments.add(this.expression(0));
                            if (this.kind() != TokenKind.COMMA) break;
                            this.next();
                        }
                    }
                    this.expect(TokenKind.RPAREN);
                    left = this.call(left, List.copyOf(arguments));
                    continue;
                }
                if (this.kind() == TokenKind.LBRACKET) {
                    this.next();
                    final Expression index = this.expression(0);
                    this.expect(TokenKind.RBRACKET);
                    left = new ArrayAccessExpression(left, index);
                    continue;
                }
                if (this.kind() == TokenKind.QUES) {
                    // Inside the right side of ?? or a bare conditional, a ? ends the operand, so
                    // a ?? b ? c parses as (a ?? b) ? c. An assignment's right side uses minimum
                    // 1, so a = b ? c : d assigns the whole ternary.
                    if (minimum >= CONDITIONAL) return left;
                    this.next();
                    final Expression selected = this.expression(0);
                    if (this.kind() == TokenKind.COLON) {
                        this.next();
                        left = new TernaryConditionalExpression(left, selected, this.expression(0));
                        continue;
                    }
                    // Without a colon, the result is a binary conditional with no else branch.
                    left = new BinaryExpression(BinaryExpression.Op.CONDITIONAL, left, selected);
                    continue;
                }
                final BinaryExpression.Op operation = operation(this.kind());
                if (operation == null) return left;
                final int precedence = switch (operation) {
                    case ASSIGN -> ASSIGNMENT;
                    case CONDITIONAL -> CONDITIONAL;
                    case NULL_COALESCE -> COALESCE;
                    default -> operation.precedence();
                };
                // Tracing 1 - 2 - 3: the first minus parses its right side with minus's precedence
                // as the minimum. That parse stops at the second minus and returns 2, so the tree
                // is (1 - 2) - 3.
                if (minimum >= precedence) return left;
                // Because assignment chains to the left, a = b = 1 fails here at its second =,
                // where the left side is already a binary node.
                if (operation == BinaryExpression.Op.ASSIGN && !(left instanceof AccessExpression)) {
                    throw this.error("An assignment requires a variable member on its left side");
                }
                this.next();
                left = new BinaryExpression(operation, left, this.expression(precedence));
            }
        } finally {
            this.depth--;
        }
    }

    /**
     * Expects the current token to be the dot, and consumes both the dot and the property name.
     */
    private Expression member(final Expression object) throws IOException {
        this.next();
        if (this.kind() != TokenKind.IDENTIFIER) throw this.error("Expected " + TokenKind.IDENTIFIER);
        if (object instanceof final IdentifierExpression identifier
                && (identifier.name().equalsIgnoreCase("texture")
                || identifier.name().equalsIgnoreCase("geometry")
                || identifier.name().equalsIgnoreCase("material"))) {
            // Resource names may contain dots, so the property is taken from the raw source text
            final int start = this.lexer.current().start();
            // Extends the name over letters, digits, underscores and dots, so texture.my.skin
            // yields the property my.skin.
            int end = this.lexer.current().end();
            while (end < this.source.length() && resourceNamePart(this.source.charAt(end))) end++;
            final String property = this.source.substring(start, end);
            // Skips each token that starts inside the raw name, stopping at EOF.
            do {
                this.next();
            } while (this.kind() != TokenKind.EOF && this.lexer.current().start() < end);
            return new AccessExpression(object, property);
        }
        final String property = this.lexer.current().value();
        this.next();
        return new AccessExpression(object, property);
    }

    private static boolean resourceNamePart(final char value) {
        return value >= 'a' && value <= 'z'
                || value >= 'A' && value <= 'Z'
                || value >= '0' && value <= '9'
                || value == '_'
                || value == '.';
    }

    /**
     * Consumes the current token before dispatching on it, so every branch sees the token after
     * it.
     */
    private Expression prefix() throws IOException {
        final Token token = this.lexer.current();
        this.next();
        return switch (token.kind()) {
            case FLOAT -> FloatExpression.of(Float.parseFloat(token.value()));
            // A dot followed by a digits-only number is read as a leading-dot float, so .5 becomes
            // 0.5; anything else after the dot fails.
            case DOT -> {
                if (this.kind() != TokenKind.FLOAT
                        || !this.lexer.current().value().chars().allMatch(digit -> digit >= '0' && digit <= '9')) {
                    throw this.error("Expected decimal digits after the decimal point");
                }
                final Expression value = FloatExpression.of(Float.parseFloat("." + this.lexer.current().value()));
                this.next();
                yield value;
            }
            case STRING -> new StringExpression(token.value());
            case TRUE -> FloatExpression.ONE;
            case FALSE -> FloatExpression.ZERO;
            case IDENTIFIER -> new IdentifierExpression(token.value());
            case LPAREN -> {
                final Expression value = this.expression(0);
                // A semicolon after the first expression turns the group into a statement list, so
                // (a = 1; b = 2) becomes a scope that holds both statements.
                if (this.kind() == TokenKind.SEMICOLON) {
                    this.next();
                    final List<Expression> body = new ArrayList<>();
                    body.add(value instanceof ExecutionScopeExpression
                            ? new BinaryExpression(BinaryExpression.Op.CONDITIONAL, FloatExpression.ONE, value)
                            : value);
                    body.addAll(this.statements(TokenKind.RPAREN));
                    this.expect(TokenKind.RPAREN);
                    yield new ExecutionScopeExpression(List.copyOf(body));
                }
                this.expect(TokenKind.RPAREN);
                // Literals and bare identifiers are never recorded as parenthesized.
                if (!(value instanceof FloatExpression)
                        && !(value instanceof StringExpression)
                        && !(value instanceof IdentifierExpression)) {
                    this.parenthesized.add(value);
                }
                yield value;
            }
            case LBRACE -> {
                // Rejects an empty scope and a scope that starts with a semicolon.
                if (this.kind() == TokenKind.SEMICOLON || this.kind() == TokenKind.RBRACE) {
                    throw this.error("A scope must begin with an expression");
                }
                final List<Expression> body = this.statements(TokenKind.RBRACE);
                this.expect(TokenKind.RBRACE);
                yield new ExecutionScopeExpression(body);
            }
            case SUB -> new UnaryExpression(UnaryExpression.Op.ARITHMETICAL_NEGATION, this.expression(UNARY));
            case BANG -> new UnaryExpression(UnaryExpression.Op.LOGICAL_NEGATION, this.expression(UNARY));
            case BREAK -> new StatementExpression(StatementExpression.Op.BREAK);
            case CONTINUE -> new StatementExpression(StatementExpression.Op.CONTINUE);
            // The token is already consumed, so the message names it directly; error would report
            // the following token instead.
            default -> throw new ParseException("Expected an expression, found " + token.kind(), this.lexer.cursor());
        };
    }

    /**
     * Checks the argument shape of loop and for_each, whose names are matched case-insensitively.
     * Any other function is built with its arguments unchecked.
     */
    private Expression call(final Expression function, final List<Expression> arguments) throws IOException {
        if (function instanceof final IdentifierExpression identifier) {
            if (identifier.name().equalsIgnoreCase("loop")) {
                if (arguments.size() != 2 || !(arguments.get(1) instanceof ExecutionScopeExpression)) {
                    throw this.error("A loop requires a count and a scope");
                }
            } else if (identifier.name().equalsIgnoreCase("for_each")
                    && (arguments.size() != 3 || !(arguments.getFirst() instanceof AccessExpression)
                    || !(arguments.get(2) instanceof ExecutionScopeExpression))) {
                throw this.error("A for_each requires a variable, an array and a scope");
            }
        }
        return new CallExpression(function, arguments);
    }

    /**
     * Maps a token to its binary operator, or to null when the token ends an operand.
     */
    private static BinaryExpression.Op operation(final TokenKind kind) {
        return switch (kind) {
            case PLUS -> BinaryExpression.Op.ADD;
            case SUB -> BinaryExpression.Op.SUB;
            case STAR -> BinaryExpression.Op.MUL;
            case SLASH -> BinaryExpression.Op.DIV;
            case EQ -> BinaryExpression.Op.ASSIGN;
            case EQEQ -> BinaryExpression.Op.EQ;
            case BANGEQ -> BinaryExpression.Op.NEQ;
            case ARROW -> BinaryExpression.Op.ARROW;
            case LT -> BinaryExpression.Op.LT;
            case LTE -> BinaryExpression.Op.LTE;
            case GT -> BinaryExpression.Op.GT;
            case GTE -> BinaryExpression.Op.GTE;
            case AMPAMP -> BinaryExpression.Op.AND;
            case BARBAR -> BinaryExpression.Op.OR;
            case QUESQUES -> BinaryExpression.Op.NULL_COALESCE;
            default -> null;
        };
    }

    // Removes the f/F suffix of float literals outside of string literals
    private static String numericSuffixes(final String expression) {
        final StringBuilder result = new StringBuilder();
        // Holds the open quote character inside a string literal, and 0 outside one.
        char quote = 0;
        int index = 0;
        while (index < expression.length()) {
            char current = expression.charAt(index++);
            if (quote != 0) {
                result.append(current);
                // An escaped character is copied with its backslash, so an escaped quote does not
                // close the string.
                if (current == '\\' && index < expression.length()) {
                    result.append(expression.charAt(index++));
                } else if (current == quote) {
                    quote = 0;
                }
                continue;
            }
            if (current == '\'' || current == '"') quote = current;
            // A literal may start only at the beginning or after a character that is neither an
            // identifier part nor a dot, so the 1 in a1f and the 2 in x.2f are not read as
            // numbers.
            if ((Character.isDigit(current) || current == '.') && (index == 1
                    || !Character.isJavaIdentifierPart(expression.charAt(index - 2)) && expression.charAt(index - 2) != '.')) {
                final Matcher match = FLOAT_SUFFIX.matcher(expression).region(index - 1, expression.length());
                if (match.lookingAt()) {
                    // Copies the literal without its final f, so 1.5f + x becomes 1.5 + x.
                    result.append(expression, index - 1, match.end() - 1);
                    index = match.end();
                    continue;
                }
            }
            result.append(current);
        }
        return result.toString();
    }

    /**
     * Immutable result of parseSyntax, holding the statements and the identity set of
     * parenthesized nodes, both copied at construction.
     */
    public static final class Syntax {

        private final List<Expression> expressions;
        private final Set<Expression> parenthesized;

        private Syntax(final List<Expression> expressions, final Set<Expression> parenthesized) {
            this.expressions = List.copyOf(expressions);
            final Set<Expression> copy = Collections.newSetFromMap(new IdentityHashMap<>());
            copy.addAll(parenthesized);
            this.parenthesized = Collections.unmodifiableSet(copy);
        }

        public List<Expression> expressions() {
            return this.expressions;
        }

        /**
         * Compares by identity, so only nodes taken from this result's own trees can match.
         */
        public boolean isParenthesized(final Expression expression) {
            return this.parenthesized.contains(expression);
        }

    }

}
