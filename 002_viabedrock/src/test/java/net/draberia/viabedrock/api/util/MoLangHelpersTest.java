/*
 * Tests for Molang helper code: expression batches run before animation, Bedrock math functions
 * added to the standard library, indexed slot storage, and reads from arrays. Like the engine
 * tests, it binds its own query and variable objects into a copy of the standard scope before each
 * test. Scripts then read inputs from those bindings and write results back through them.
 */
package net.draberia.viabedrock.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.ArrayValue;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.Value;

class MoLangHelpersTest {

    private final MutableObjectBinding query = new MutableObjectBinding();
    private final MutableObjectBinding variables = new MutableObjectBinding();
    private Scope scope;

    @BeforeEach
    void scope() {
        this.scope = MolangInterpreter.standard().scope().copy();
        this.scope.set("query", this.query);
        this.scope.set("variable", this.variables);
        this.scope.set("v", this.variables);
    }

    @Test
    void preAnimationRunsEveryValidExpressionAndSkipsAFailedOneLater() throws IOException {
        // Registers property queries on the query binding from the map, so
        // query.property('minecraft:size') reads 3 and has_property reports only keys that are
        // present.
        MoLangEngine.bindPropertyQueries(this.query, Map.of("minecraft:size", 3));
        final MoLangEngine.CompiledExpressions expressions = new MoLangEngine.CompiledExpressions();
        final List<String> sources = List.of("v.size = query.property('minecraft:size');", "v.broken = 1 +;",
            "v.known = query.has_property('minecraft:size') + query.has_property('minecraft:age');");

        // The broken middle source makes the run throw an IOException, but the valid sources
        // before and after it have still run.
        assertThrows(IOException.class, () -> expressions.runPreAnimation(this.scope, sources));
        assertEquals(3F, this.variables.get("size").getAsNumber());
        // has_property gives 1 for the registered key and 0 for minecraft:age, so the sum is 1.
        assertEquals(1F, this.variables.get("known").getAsNumber());

        this.variables.set("size", NumberValue.of(0F));
        // The same CompiledExpressions is run again, this time without throwing, and it restores
        // size to 3. This shows the failed source is skipped on later runs.
        expressions.runPreAnimation(this.scope, sources);
        assertEquals(3F, this.variables.get("size").getAsNumber());
    }

    @Test
    void bedrockMathExtendsTheStandardLibrary() throws IOException {
        // Rotation is interpolated the short way round and not wrapped.
        assertEquals(360F, MoLangEngine.eval(this.scope, "math.lerprotate(350, 10, 0.5)").getAsNumber());
        assertEquals(-170F, MoLangEngine.eval(this.scope, "math.min_angle(190)").getAsNumber());
        // At t = 0.75 the second half of the ease applies: 1 - (-2 * 0.75 + 2)^2 / 2 = 0.875 of
        // the range 0 to 10, which gives 8.75.
        assertEquals(8.75F, MoLangEngine.eval(this.scope, "math.ease_in_out_quad(0, 10, 0.75)").getAsNumber());
        assertEquals(1F, MoLangEngine.eval(this.scope, "math.sign(0)").getAsNumber());
    }

    @Test
    void slotsKeepNumbersAndValuesUnderRegisteredIndices() {
        // The registry holds at most two names. Indices are given in first-seen order, a repeated
        // name gets its old index back, and a name seen after the registry is full gets -1.
        final MoLangSlots.Registry<String> names = new MoLangSlots.Registry<>(2);
        assertEquals(0, names.index("v.speed"));
        assertEquals(1, names.index("v.owner"));
        assertEquals(0, names.index("v.speed"));
        assertEquals(-1, names.index("v.third"));
        assertEquals(-1, names.find("v.third"));

        final MoLangSlots slots = new MoLangSlots();
        final MutableObjectBinding owner = new MutableObjectBinding();
        slots.set(0, 2.5F);
        slots.set(40, owner);
        final MoLangSlots copy = new MoLangSlots();
        // Copies both the number slot and the value slot, passing each value through the identity
        // mapping.
        copy.putAll(slots, value -> value);
        assertEquals(2.5F, copy.number(0));
        assertEquals(owner, copy.value(40));
        // A number slot that was never set reads as 0.
        assertEquals(0F, copy.number(17));

        copy.set(40, (Value) null);
        // Storing a null value clears the slot instead of keeping a null entry.
        assertFalse(copy.has(40));
    }

    @Test
    void anEmptyArrayReadsAsNothing() throws IOException {
        this.variables.set("list", new ArrayValue(new Value[0]));
        assertEquals(0F, MoLangEngine.eval(this.scope, "v.list[2]").getAsNumber());
    }

}
