// Working replacement of the Molang library's ternary node (condition ? a : b).
package org.redlance.mocha.parser.ast;

public record TernaryConditionalExpression(Expression condition, Expression trueExpression, Expression falseExpression) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitTernaryConditional(this);
    }

}
