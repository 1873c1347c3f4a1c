package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParser;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class BedrockAppearanceRulesTest {

    /**
     * Queries layer over their base: the top wins, and a hidden key masks only the base value.
     */
    @Test
    void queryLayersHideBaseKeysButNotTopOnes() {
        final Map<String, Object> queries = BedrockQueryLayer.owning(Map.of("a", 1, "b", 2, "c", 0), Set.of("b", "c"), Map.of("c", 3));
        assertNull(queries.get("b"));
        assertFalse(queries.containsKey("b"));
        assertEquals(3, queries.get("c"));
        assertEquals(Map.of("a", 1, "c", 3), Map.copyOf(queries));
    }

    /**
     * A bone pattern's only wildcard is the star; other characters match themselves, and humanoid
     * matching ignores case.
     */
    @Test
    void bonePatternsTreatOnlyTheStarAsAWildcard() {
        final BedrockBonePattern pattern = BedrockBonePattern.wildcard("arm.*");
        assertTrue(pattern.matches("arm.left", false));
        assertFalse(pattern.matches("armXleft", false));
        assertFalse(pattern.matches("ARM.left", false));
        assertTrue(pattern.matches("ARM.left", true));
    }

    /**
     * A render controller color takes full names before their one-letter aliases, reads "this"
     * as 1 and leaves missing channels at 1.
     */
    @Test
    void controllerColorsReadNamesAliasesAndThis() {
        assertEquals(new BedrockControllerColor("variable.r", "0.5", "1", "1"),
                BedrockControllerColor.read(JsonParser.parseString("{\"red\":\"variable.r\",\"r\":\"0\",\"g\":0.5,\"blue\":\"this\"}").getAsJsonObject()));
    }

    /**
     * A registry particle follows the interpolated entity along the shorter turn; an actor
     * particle turns with the actor's yaw and moves by its offset; a locator replaces both.
     */
    @Test
    void particleFramesFollowTheirActorOrRegistryEntry() {
        final BedrockParticleAttachment registry = BedrockParticleAttachment.registry(new Vec3(0, 64, 0), new Vec3(2, 64, 0), 350, 10, 0.5f, null);
        assertEquals(new Vec3(1, 64, 0), registry.matrix(true, true).origin());
        assertEquals(new Vector3f(0, 0, 1), round(registry.matrix(false, true).direction(new Vector3f(0, 0, 1))));

        final BedrockParticleAttachment actor = new BedrockParticleAttachment(new Vec3(5, 0, 5), 90, null, null, Map.of()).withOffset(new Vec3(0, 1, 0));
        assertEquals(new Vec3(5, 1, 5), actor.matrix(true, true).origin());
        assertEquals(new Vector3f(1, 0, 0), round(actor.matrix(true, true).direction(new Vector3f(0, 0, 1))));

        final BedrockParticleAttachment located = new BedrockParticleAttachment(new Vec3(5, 0, 5), 90, new Matrix4f().translation(7, 8, 9), null, Map.of());
        assertEquals(new Vec3(7, 8, 9), located.matrix(true, false).origin());
    }

    private static Vector3f round(final Vector3f vector) {
        return vector.set(Math.round(vector.x), Math.round(vector.y), Math.round(vector.z));
    }

    /**
     * A Molang scope finds names whatever their case; rebinding a name is seen by the next
     * lookup and moves the revision on, and a read-only scope keeps its bindings.
     */
    @Test
    void molangScopeRebindsCaseInsensitivelyUnlessReadOnly() {
        final BedrockMolangScope scope = new BedrockMolangScope(Scope.create());
        final Value first = Value.of(1.0);
        final Value second = Value.of(2.0);
        scope.set("Variable.Speed", first);
        final String name = "variable.SPEED";
        assertEquals(first, scope.getProperty(name).value());
        final long revision = scope.revision();
        scope.set("variable.speed", second);
        assertEquals(second, scope.getProperty(name).value());
        assertEquals(revision + 1, scope.revision());
        scope.readOnly(true);
        assertFalse(scope.set("variable.speed", first));
        assertEquals(second, scope.getProperty(name).value());
    }

    /**
     * A bone's box spans all its cubes grown by their inflate, under its lowercased name; a cube
     * with a malformed inflate adds nothing.
     */
    @Test
    void boneBoundsSpanTheInflatedCubes() {
        final var bounds = BedrockBoneBounds.read(JsonParser.parseString("""
                {"bones":[{"name":"Head","cubes":[{"origin":[0,0,0],"size":[2,4,2],"inflate":0.5},
                {"origin":[-1,0,0],"size":[1,1,1]},{"origin":[-9,-9,-9],"size":[1,1,1],"inflate":"big"}]}]}""").getAsJsonObject());
        final ObjectValue head = bounds.get("head");
        assertEquals(-1.0f, coordinate(head, "min", "x"));
        assertEquals(-0.5f, coordinate(head, "min", "y"));
        assertEquals(4.5f, coordinate(head, "max", "y"));
    }

    private static float coordinate(final ObjectValue box, final String corner, final String axis) {
        return ((ObjectValue) box.getProperty(corner).value()).getProperty(axis).value().getAsNumber();
    }
}
