// Working replacement of the Molang library's break/continue statement node.
package org.redlance.mocha.parser.ast;

public record StatementExpression(Op op) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitStatement(this);
    }

    public enum Op {
        BREAK,
        CONTINUE
    }

}
