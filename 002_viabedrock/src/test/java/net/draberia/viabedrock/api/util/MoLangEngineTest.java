/*
 * Tests for MoLangEngine that check parsing, compiling and evaluating Molang against a standard
 * interpreter scope with the query and variable roots bound. Before each test a fresh copy of the
 * standard scope is made, and the test's own bindings are attached to it. Tests then change those
 * bindings directly to set inputs and read results. Most cases go through number(), which parses,
 * compiles and evaluates in one step. Other cases keep one Evaluation across several runs to show
 * that state and limits carry over between runs.
 */
package net.draberia.viabedrock.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redlance.mocha.parser.ParseException;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;

class MoLangEngineTest {

    /**
     * JUnit makes a new instance for each test method by default, so every test starts with empty
     * bindings, while calls within one test share them.
     */
    private final MutableObjectBinding query = new MutableObjectBinding();
    private final MutableObjectBinding variables = new MutableObjectBinding();
    private Scope scope;

    @BeforeEach
    void scope() {
        // As the appearance code builds it: the standard scope with query and variable roots.
        this.scope = MolangInterpreter.standard().scope().copy();
        this.scope.set("query", this.query);
        this.scope.set("variable", this.variables);
        // "variable" and "v" name the same binding, so a write through v.x can be read back as
        // variable.x and through this.variables.
        this.scope.set("v", this.variables);
    }

    private float number(final String source) throws IOException {
        // Builds a new reusable evaluation on every call, so only the bindings, not the
        // evaluation, carry state between calls in one test.
        return MoLangEngine.createReusableEvaluation(this.scope).number(MoLangEngine.compile(MoLangParser.parse(source)));
    }

    @Test
    void evaluatesMathOverABoundQuery() throws IOException {
        final List<Expression> program = MoLangEngine.compile(MoLangParser.parse("math.clamp(query.x * 2, 0, 1)"));
        final MoLangEngine.Evaluation evaluation = MoLangEngine.createReusableEvaluation(this.scope);
        // The query is set after compiling, which shows the program reads the binding at
        // evaluation time: 0.3 * 2 gives 0.6, and 0.8 * 2 = 1.6 is clamped to 1.
        this.query.set("x", NumberValue.of(0.3F));
        assertEquals(0.6F, evaluation.number(program), 1.0E-6F);
        this.query.set("x", NumberValue.of(0.8F));
        assertEquals(1.0F, evaluation.number(program));
    }

    @Test
    void loopStopsAtBreakAndReturnsTheVariable() throws IOException {
        assertEquals(4.0F, number("v.a = 0; loop(10, { v.a = v.a + 1; v.a >= 4 ? break; }); return v.a;"));
        assertEquals("big", MoLangEngine.eval(this.scope, "v.a > 3 ? 'big' : 'small'").getAsString());
    }

    @Test
    void generatedClassGivesTheClosureResult() throws IOException {
        final List<Expression> program = MoLangEngine.parse("t.s = 0; loop(3, { t.s = t.s + math.sin(90); }); return t.s;");
        final MoLangEngine.Evaluation evaluation = MoLangEngine.createReusableEvaluation(this.scope);
        assertEquals(3.0F, evaluation.number(program));
        // Running the program before and after bytecode generation must give the same sum: three
        // passes of sin(90) = 1 each give 3.
        assertTrue(MoLangBytecode.compile((MoLangControlFlow.Lowered) program));
        assertEquals(3.0F, evaluation.number(program));
    }

    @Test
    void operatorsBindByPrecedence() throws IOException {
        // Subtraction groups from the left: (2 - 3) - 4 = -5, not 2 - (3 - 4) = 3.
        assertEquals(-5.0F, number("2 - 3 - 4"));
        assertEquals(7.0F, number("1 + 2 * 3"));
        assertEquals(1.0F, number("!0 && 2 > 1"));
        assertEquals(2.0F, number("v.x = 1 > 0 ? 2 : 3; return v.x;"));
    }

    @Test
    void coalescingFallsBackOnlyForMissingMembers() throws IOException {
        assertEquals(7.0F, number("v.missing ?? 7"));
        assertEquals(0.0F, number("v.zero = 0; return v.zero ?? 7;"));
    }

    @Test
    void logicalOperatorsShortCircuit() throws IOException {
        // The assignment on the right is never evaluated, so v.c stays missing and ?? falls back
        // to 3.
        assertEquals(3.0F, number("0 && (v.c = 5); return v.c ?? 3;"));
        assertEquals(3.0F, number("1 || (v.c = 5); return v.c ?? 3;"));
    }

    @Test
    void continueSkipsTheRestOfTheBody() throws IOException {
        // t.i runs from 1 to 5 and 2 is skipped, so the sum is 1 + 3 + 4 + 5 = 13.
        assertEquals(13.0F, number("t.i = 0; t.s = 0; loop(5, { t.i = t.i + 1; t.i == 2 ? continue; t.s = t.s + t.i; }); return t.s;"));
    }

    @Test
    void loopBudgetEndsTheEvaluationWithZero() throws IOException {
        assertEquals(0.0F, number("v.n = 0; loop(20000, { v.n = v.n + 1; }); return v.n;"));
        // The loop was cut off after 16384 iterations: the variable keeps the count it reached,
        // while the script as a whole returns 0.
        assertEquals(16384.0F, this.variables.get("n").getAsNumber());
        // A script that a loop body evaluates through the same evaluation draws on the same budget.
        final MoLangEngine.Evaluation evaluation = MoLangEngine.createGroupEvaluation(this.scope);
        final List<Expression> inner = MoLangEngine.parse("loop(2, { v.m = 1; });");
        this.query.set("inner", (Function) (context, arguments) -> evaluation.eval(inner));
        // 10000 outer iterations plus 2 inner iterations for each call would go past the 16384
        // reached above, so this run also ends with 0.
        assertEquals(0.0F, evaluation.number(MoLangEngine.parse("v.n = 0; loop(10000, { query.inner(); v.n = v.n + 1; }); return v.n;")));
    }

    @Test
    void stringsNeverEqualNumbers() throws IOException {
        assertEquals(0.0F, number("1 == '1'"));
        assertEquals(1.0F, number("'a' != 1"));
    }

    @Test
    void statementsMustEndWithASemicolon() {
        assertThrows(ParseException.class, () -> MoLangParser.parse("v.x = 1"));
    }

    @Test
    void uncompiledListsRunThroughTheInterpreter() throws IOException {
        // The list from the parser goes to eval without compile(), and the loop still doubles 2
        // three times to give 16.
        assertEquals(16.0F, MoLangEngine.eval(this.scope, MoLangParser.parse("v.k = 2; loop(3, { v.k = v.k * 2; }); return v.k;")).getAsNumber());
    }

}
