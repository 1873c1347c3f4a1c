// Working replacement of the Molang library's array index node (array[index]).
package org.redlance.mocha.parser.ast;

public record ArrayAccessExpression(Expression array, Expression index) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitArrayAccess(this);
    }

}
