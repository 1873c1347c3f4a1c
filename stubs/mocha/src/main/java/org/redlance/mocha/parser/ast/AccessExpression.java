// Working replacement of the Molang library's member access node (object.property).
package org.redlance.mocha.parser.ast;

public record AccessExpression(Expression object, String property) implements Expression {

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitAccess(this);
    }

}
