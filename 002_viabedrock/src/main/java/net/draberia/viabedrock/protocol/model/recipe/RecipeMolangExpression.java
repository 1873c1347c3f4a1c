/*
 * Parses a Molang tag query once into a tree of predicates, then tests item tag collections
 * against it. compile drives a recursive-descent Parser whose or, and and unary methods share one
 * cursor position, with || binding looser than && and ! binding tightest; each query call becomes
 * a leaf predicate. Any parse error surfaces as IllegalArgumentException, which compile turns into
 * an empty result.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The Molang tag queries recipe ingredients use: q.any_tag(...), q.all_tags(...) and
 * q.has_tag(...) (query. works as well), combined with !, &&, || and parentheses.
 */
public final class RecipeMolangExpression {

    private final Node root;

    private RecipeMolangExpression(final Node root) {
        this.root = root;
    }

    /**
     * Empty when the expression is not such a query.
     */
    public static Optional<RecipeMolangExpression> compile(final String expression) {
        try {
            final Parser parser = new Parser(expression);
            final Node root = parser.or();
            parser.skipSpaces();
            // Text left after a complete expression, such as "q.has_tag('a') x", would otherwise
            // be ignored, so it makes the whole expression invalid.
            if (parser.position != expression.length()) {
                return Optional.empty();
            }
            return Optional.of(new RecipeMolangExpression(root));
        } catch (final IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public boolean matches(final Collection<String> tags) {
        return this.root.test(tags);
    }

    private interface Node {
        boolean test(Collection<String> tags);
    }

    private static final class Parser {
        private final String text;
        private int position;

        private Parser(final String text) {
            this.text = text;
        }

        private Node or() {
            Node left = this.and();
            // Chains left to right, so a || b || c becomes (a || b) || c; first and second are
            // copied into finals because the lambda cannot capture the reassigned left.
            while (this.accept("||")) {
                final Node first = left;
                final Node second = this.and();
                left = tags -> first.test(tags) || second.test(tags);
            }
            return left;
        }

        private Node and() {
            Node left = this.unary();
            while (this.accept("&&")) {
                final Node first = left;
                final Node second = this.unary();
                left = tags -> first.test(tags) && second.test(tags);
            }
            return left;
        }

        private Node unary() {
            // ! applies to the next unary, so !!q.has_tag('a') nests two negations.
            if (this.accept("!")) {
                final Node inner = this.unary();
                return tags -> !inner.test(tags);
            }
            if (this.accept("(")) {
                final Node inner = this.or();
                this.expect(")");
                return inner;
            }
            return this.query();
        }

        private Node query() {
            this.skipSpaces();
            final int start = this.position;
            // Reads the function name as letters, digits, dots and underscores, then lowercases
            // it, so Q.HAS_TAG matches too; an unknown or empty name is rejected by the switch
            // default.
            while (this.position < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.position)) || "._".indexOf(this.text.charAt(this.position)) >= 0)) {
                this.position++;
            }
            final String name = this.text.substring(start, this.position).toLowerCase(Locale.ROOT);
            final List<String> arguments = new ArrayList<>();
            this.expect("(");
            // An empty argument list, q.any_tag(), is allowed: any_tag then matches nothing and
            // all_tags matches every collection.
            if (!this.accept(")")) {
                do {
                    arguments.add(this.string());
                } while (this.accept(","));
                this.expect(")");
            }
            return switch (name) {
                // has_tag is handled as any_tag: with several arguments it is true if one of them
                // is present, e.g. q.has_tag('a','b') on tags [b] is true.
                case "q.any_tag", "query.any_tag", "q.has_tag", "query.has_tag" -> tags -> arguments.stream().anyMatch(tags::contains);
                case "q.all_tags", "query.all_tags" -> tags -> tags.containsAll(arguments);
                default -> throw new IllegalArgumentException("Unsupported recipe query " + name);
            };
        }

        private String string() {
            this.skipSpaces();
            if (this.position >= this.text.length() || this.text.charAt(this.position) != '\'') {
                throw new IllegalArgumentException("Expected a string");
            }
            // Strings are single-quoted with no escape handling; the first following quote ends
            // the value.
            final int end = this.text.indexOf('\'', this.position + 1);
            if (end < 0) {
                throw new IllegalArgumentException("Unterminated string");
            }
            final String value = this.text.substring(this.position + 1, end);
            this.position = end + 1;
            return value;
        }

        private boolean accept(final String token) {
            this.skipSpaces();
            // skipSpaces runs first, so every token may be preceded by whitespace.
            if (this.text.startsWith(token, this.position)) {
                this.position += token.length();
                return true;
            }
            return false;
        }

        private void expect(final String token) {
            if (!this.accept(token)) {
                throw new IllegalArgumentException("Expected " + token);
            }
        }

        private void skipSpaces() {
            while (this.position < this.text.length() && Character.isWhitespace(this.text.charAt(this.position))) {
                this.position++;
            }
        }
    }

}
