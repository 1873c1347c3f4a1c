// Working replacement of the Molang library's syntax tree visitor.
package org.redlance.mocha.parser.ast;

public interface ExpressionVisitor<R> {

    R visitAccess(AccessExpression expression);

    R visitArrayAccess(ArrayAccessExpression expression);

    R visitBinary(BinaryExpression expression);

    R visitCall(CallExpression expression);

    R visitExecutionScope(ExecutionScopeExpression expression);

    R visitFloat(FloatExpression expression);

    R visitIdentifier(IdentifierExpression expression);

    R visitStatement(StatementExpression expression);

    R visitString(StringExpression expression);

    R visitTernaryConditional(TernaryConditionalExpression expression);

    R visitUnary(UnaryExpression expression);

}
