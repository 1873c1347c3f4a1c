// Working replacement of the Molang library's infix operator node.
package org.redlance.mocha.parser.ast;

public record BinaryExpression(Op op, Expression left, Expression right) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitBinary(this);
    }

    /**
     * Higher binds tighter, as in C: || below &&, equality below comparison, then + -, then * /.
     * The arrow binds tighter than every other operator, prefix operators included.
     */
    public enum Op {
        ASSIGN(1),
        CONDITIONAL(2),
        NULL_COALESCE(3),
        OR(100),
        AND(200),
        EQ(300),
        NEQ(300),
        LT(400),
        LTE(400),
        GT(400),
        GTE(400),
        ADD(500),
        SUB(500),
        MUL(600),
        DIV(600),
        ARROW(2000);

        private final int precedence;

        Op(final int precedence) {
            this.precedence = precedence;
        }

        public int precedence() {
            return this.precedence;
        }
    }

}
