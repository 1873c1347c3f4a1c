// Working replacement of the Molang library's prefix operator node (-a, !a, return a).
package org.redlance.mocha.parser.ast;

public record UnaryExpression(Op op, Expression expression) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitUnary(this);
    }

    public enum Op {
        LOGICAL_NEGATION,
        ARITHMETICAL_NEGATION,
        RETURN
    }

}
