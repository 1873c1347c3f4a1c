// Working replacement of the Molang library's number literal node.
package org.redlance.mocha.parser.ast;

public record FloatExpression(float value) implements Expression {

    public static final FloatExpression ZERO = new FloatExpression(0.0F);
    public static final FloatExpression ONE = new FloatExpression(1.0F);

    public static FloatExpression of(final float value) {
        return new FloatExpression(value);
    }

    @Override
    public <R> R visit(final ExpressionVisitor<R> visitor) {
        return visitor.visitFloat(this);
    }

}
