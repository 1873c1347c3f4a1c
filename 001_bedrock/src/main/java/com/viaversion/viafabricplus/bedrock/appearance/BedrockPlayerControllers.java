/*
 * Evaluates an entity's Bedrock render controllers with Molang and turns each controller that
 * passes into a Surface record carrying geometry, textures, materials, UV, bone visibility,
 * lighting and tint. The constructor keeps only the controllers the entity references, resolves a
 * UV animation for each and precompiles the visibility patterns. The public select installs a
 * query frame, runs the initialize script on the first call only, applies the caller's variables
 * and runs pre_animation. It then hands off to the package-level select, which walks the
 * controllers. Parsed programs are cached per expression and per script list. bindings and
 * parentSetup work on the same molang instance, so they see whatever state the latest call left
 * there.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.redlance.mocha.runtime.value.Value;

public final class BedrockPlayerControllers {
    private final BedrockEntityData entity;
    /**
     * Only controllers named by one of the entity's references, keyed by identifier; references
     * whose identifier is absent from the supplied map are dropped here and skipped later in
     * select.
     */
    private final Map<String, BedrockRenderController> controllers;
    /**
     * Has one entry for each kept controller: the caller's override when given, else the
     * controller's own UV expressions, so a lookup by a kept identifier never yields null.
     */
    private final Map<String, UvAnimation> uvAnimations;
    /**
     * Optional tint expressions per controller identifier; a controller without an entry gets a
     * null color in its Surface.
     */
    private final Map<String, BedrockControllerColor> colors;
    /**
     * Compiled wildcard patterns keyed by the raw pattern string, shared by every Visibility built
     * in select, so each distinct pattern is compiled once per instance.
     */
    private final Map<String, BedrockBonePattern> visibilityPatterns;
    private final BedrockMolang molang = new BedrockMolang();
    /**
     * Cache of single-expression programs keyed by their source text.
     */
    private final Map<String, BedrockMolang.Program> programs = new HashMap<>();
    /**
     * Cache of script programs keyed by an immutable copy of the expression list, so equal lists
     * share one compiled program.
     */
    private final Map<List<String>, BedrockMolang.Program> scripts = new HashMap<>();
    /**
     * Becomes true after the first public select, which is what limits the initialize script to
     * one run.
     */
    private boolean initialized;
    /**
     * Time passed to the previous select, used for the frame delta.
     */
    private float previousTime;

    /**
     * Uses no UV overrides and no controller colors.
     */
    public BedrockPlayerControllers(final BedrockEntityData entity, final Map<String, BedrockRenderController> controllers) {
        this(entity, controllers, Map.of());
    }

    /**
     * Uses no controller colors.
     */
    public BedrockPlayerControllers(
            final BedrockEntityData entity,
            final Map<String, BedrockRenderController> controllers,
            final Map<String, UvAnimation> uvAnimations
    ) {
        this(entity, controllers, uvAnimations, Map.of());
    }

    public BedrockPlayerControllers(
            final BedrockEntityData entity,
            final Map<String, BedrockRenderController> controllers,
            final Map<String, UvAnimation> uvAnimations,
            final Map<String, BedrockControllerColor> colors
    ) {
        this.colors = Map.copyOf(colors);
        this.entity = entity;
        final Map<String, BedrockRenderController> selected = new HashMap<>();
        final Map<String, UvAnimation> uv = new HashMap<>();
        // References are visited in entity order; a repeated identifier just overwrites the same
        // map entries.
        for (final BedrockEntityData.RenderController reference : entity.getControllers()) {
            final BedrockRenderController controller = controllers.get(reference.identifier());
            if (controller == null) continue;
            selected.put(reference.identifier(), controller);
            final BedrockRenderController.UvAnimation nativeUv = controller.uvAnimation();
            // The native fallback copies the controller's offset and scale expressions unchanged;
            // it is built even when an override exists.
            uv.put(reference.identifier(), uvAnimations.getOrDefault(reference.identifier(), new UvAnimation(
                    nativeUv.offsetU(), nativeUv.offsetV(), nativeUv.scaleU(), nativeUv.scaleV()
            )));
        }
        this.controllers = Map.copyOf(selected);
        this.uvAnimations = Map.copyOf(uv);
        final Map<String, BedrockBonePattern> patterns = new HashMap<>();
        // computeIfAbsent means a pattern used by several controllers is compiled only once.
        for (final BedrockRenderController controller : this.controllers.values()) {
            for (final BedrockRenderController.BoneVisibility rule : controller.partVisibility()) {
                patterns.computeIfAbsent(rule.pattern(), BedrockBonePattern::wildcard);
            }
        }
        visibilityPatterns = Map.copyOf(patterns);
        // Binds the entity's geometry, texture and material tables so Molang expressions can
        // reference them by those names.
        molang.binding("geometry", entity.getGeometries());
        molang.binding("texture", entity.getTextures());
        molang.binding("material", entity.getMaterials());
    }

    /**
     * Shortcut with an empty context that leaves out the native body surface.
     */
    public Selection select(
            final float time,
            final Map<String, Object> properties,
            final Map<String, Object> queries,
            final Map<String, ?> variables
    ) throws IOException {
        return select(time, properties, queries, variables, Map.of());
    }

    /**
     * Shortcut that leaves out the native body surface.
     */
    public Selection select(
            final float time,
            final Map<String, Object> properties,
            final Map<String, Object> queries,
            final Map<String, ?> variables,
            final Map<String, Object> context
    ) throws IOException {
        return select(time, properties, queries, variables, context, false);
    }

    public Selection select(
            final float time,
            final Map<String, Object> properties,
            final Map<String, Object> queries,
            final Map<String, ?> variables,
            final Map<String, Object> context,
            final boolean includeBody
    ) throws IOException {
        // The context is set first so that the scripts run below already see it.
        molang.context(context);
        // The frame is a copy, so the added entries never touch the caller's queries map.
        final Map<String, Object> frame = new HashMap<>(queries);
        frame.put("life_time", time);
        // With no arguments this query returns 0; otherwise its first argument, as a string, is
        // looked up in properties, and a missing key also gives 0.
        frame.put("property", (BedrockActorAnimation.Query) args -> args.isEmpty()
                ? 0
                : properties.getOrDefault(String.valueOf(args.getFirst()), 0));
        frame.put("has_property", (BedrockActorAnimation.Query) args -> !args.isEmpty() && properties.containsKey(String.valueOf(args.getFirst())));
        // The frame delta is zero on the first evaluation
        molang.queries(frame, time, time, initialized ? Math.max(0, time - previousTime) : 0);
        // Stored after the delta is taken; the delta is clamped at zero, so going from time 5.0 to
        // 4.5 gives 0, not -0.5.
        previousTime = time;
        // Runs after the query frame is in place but before the caller's variables are applied.
        if (!initialized) {
            run(entity.getScripts().initialize());
            initialized = true;
        }
        // Variables are applied on every call, ahead of the pre_animation script, so that script
        // sees them.
        molang.variables(variables);
        run(entity.getScripts().pre_animation());
        return select(molang, includeBody);
    }

    /**
     * Evaluates against the shared molang, so the result reflects the state left by the most
     * recent select or parentSetup.
     */
    public BedrockAttachableBindings.Resolved bindings(final BedrockAttachableBindings bindings) throws IOException {
        return bindings.evaluate(molang);
    }

    /**
     * Works on the molang passed in rather than the field, which is why the entity tables are
     * bound again before evaluating.
     */
    Selection select(final BedrockMolang molang, final boolean includeBody) throws IOException {
        molang.binding("geometry", entity.getGeometries());
        molang.binding("texture", entity.getTextures());
        molang.binding("material", entity.getMaterials());
        final List<Surface> surfaces = new ArrayList<>();
        boolean body = false;
        // Surfaces come out in the entity's reference order.
        for (final BedrockEntityData.RenderController reference : entity.getControllers()) {
            // A blank condition means the controller is always active; otherwise the condition
            // must evaluate to true.
            if (!reference.condition().isBlank() && !value(molang, reference.condition()).getAsBoolean()) continue;
            final BedrockRenderController controller = controllers.get(reference.identifier());
            if (controller == null) continue;
            // Geometry, texture and material arrays share one map, so a later group with the same
            // stripped name replaces an earlier one.
            final Map<String, Object> arrays = new HashMap<>();
            for (final List<BedrockRenderController.Array> group : List.of(
                    controller.geometries(),
                    controller.textures(),
                    controller.materials()
            )) {
                for (final BedrockRenderController.Array array : group) {
                    // Each array element is itself a Molang expression, evaluated and then
                    // converted to a string.
                    final String[] values = new String[array.values().size()];
                    for (int index = 0; index < values.length; index++) {
                        values[index] = value(molang, array.values().get(index)).getAsString();
                    }
                    // The prefix check ignores case, so "Array.skins" is bound as "skins", while a
                    // name without the prefix is kept as it is.
                    final String name = array.name();
                    // Arrays are bound without their "array." prefix
                    arrays.put(name.regionMatches(true, 0, "array.", 0, 6) ? name.substring(6) : name, values);
                }
            }
            // The arrays must be bound before the geometry, material and texture expressions
            // below, which may index into them.
            molang.binding("array", arrays);
            final String geometry = value(molang, controller.geometryExpression()).getAsString();
            final Map<String, String> materials = new LinkedHashMap<>();
            for (final BedrockRenderController.MaterialAssignment assignment : controller.materialAssignments()) {
                final String selected = value(molang, assignment.expression()).getAsString();
                // Removing the key first moves a repeated pattern to the end, so the last
                // assignment wins both the value and the position in iteration order.
                materials.remove(assignment.pattern());
                materials.put(assignment.pattern(), selected);
            }
            // Without any assignment, every bone ("*") falls back to entity_alphatest.
            if (materials.isEmpty()) materials.put("*", "entity_alphatest");
            // Never null here, because the constructor adds a UV entry for every controller it
            // keeps.
            final UvAnimation animation = uvAnimations.get(reference.identifier());
            final Uv uv = new Uv(
                    value(molang, animation.offsetX()).getAsNumber(),
                    value(molang, animation.offsetY()).getAsNumber(),
                    value(molang, animation.scaleX()).getAsNumber(),
                    value(molang, animation.scaleY()).getAsNumber()
            );
            // Rules stay in declaration order, because Surface.visible lets the last matching rule
            // win.
            final List<Visibility> visibility = new ArrayList<>();
            for (final BedrockRenderController.BoneVisibility rule : controller.partVisibility()) {
                visibility.add(new Visibility(
                        rule.pattern(),
                        value(molang, rule.expression()).getAsBoolean(),
                        visibilityPatterns.get(rule.pattern())
                ));
            }
            final float lightMultiplier = value(molang, controller.lightColorMultiplierExpression()).getAsNumber();
            final List<String> textures = new ArrayList<>();
            for (final String expression : controller.textureExpressions()) {
                textures.add(value(molang, expression).getAsString());
            }
            // A controller with no texture expressions is skipped before the body check, since
            // Surface rejects an empty texture list.
            if (textures.isEmpty()) continue;
            final String texture = textures.getFirst();
            // Humanoid custom geometry paired with the steve or alex texture marks the native body
            // as visible; its surface is kept only when includeBody is set.
            if ((geometry.equals("geometry.humanoid.custom") || geometry.equals("geometry.humanoid.customSlim"))
                && (texture.equals("textures/entity/steve") || texture.equals("textures/entity/alex"))) {
                body = true;
                if (!includeBody) continue;
            }
            // The blank check comes after the body check, so a blank texture or geometry still
            // drops the surface but cannot affect body detection.
            if (geometry.isBlank() || texture.isBlank()) continue;
            final BedrockControllerColor color = colors.get(reference.identifier());
            surfaces.add(new Surface(
                    reference.identifier(),
                    geometry,
                    textures,
                    materials,
                    uv,
                    List.copyOf(visibility),
                    controller.ignoreLighting(),
                    lightMultiplier,
                    color == null ? null : new BedrockActorTint(
                            component(molang, color.red()),
                            component(molang, color.green()),
                            component(molang, color.blue()),
                            component(molang, color.alpha())
                    )
            ));
        }
        return new Selection(body, List.copyOf(surfaces));
    }

    /**
     * Turns one tint channel into a float: NaN or infinite gives 1, any other value is clamped to
     * [0, 1], so 1.4 becomes 1 and -0.2 becomes 0.
     */
    private float component(final BedrockMolang molang, final String expression) throws IOException {
        final float value = value(molang, expression).getAsNumber();
        return Float.isFinite(value) ? Math.clamp(value, 0, 1) : 1;
    }

    /**
     * Looks the script up by list equality; the cache key is a copy, so later changes to the
     * caller's list cannot disturb the cached entry.
     */
    private void run(final List<String> expressions) throws IOException {
        BedrockMolang.Program program = scripts.get(expressions);
        if (program == null) {
            program = BedrockMolang.Program.script(expressions);
            scripts.put(List.copyOf(expressions), program);
        }
        molang.value(program);
    }

    /**
     * Compiles an expression on first use and reuses the program afterwards; the lookup is by
     * exact source text.
     */
    private Value value(final BedrockMolang molang, final String expression) throws IOException {
        BedrockMolang.Program program = programs.get(expression);
        if (program == null) {
            program = BedrockMolang.Program.parse(new JsonPrimitive(expression), 0);
            programs.put(expression, program);
        }
        return molang.value(program);
    }

    /**
     * Sets the context and runs the given scripts on the shared molang without refreshing the
     * query frame or variables.
     */
    public void parentSetup(final List<String> expressions, final Map<String, Object> context) throws IOException {
        molang.context(context);
        run(expressions);
    }

    /**
     * Bone visibility rule produced by a controller; equality and hash use only the pattern text
     * and the visible flag, not the compiled matcher.
     */
    public static final class Visibility {
        private final String pattern;
        private final boolean visible;
        private final BedrockBonePattern compiled;

        /**
         * Compiles its own pattern, whereas select reuses the shared compiled pattern through the
         * private constructor.
         */
        public Visibility(final String pattern, final boolean visible) {
            this(pattern, visible, BedrockBonePattern.wildcard(pattern));
        }

        private Visibility(final String pattern, final boolean visible, final BedrockBonePattern compiled) {
            this.pattern = pattern;
            this.visible = visible;
            this.compiled = compiled;
        }

        public BedrockBonePattern compiled() {
            return compiled;
        }

        public String pattern() {
            return pattern;
        }

        public boolean visible() {
            return visible;
        }

        /**
         * Matches with humanoidNames off; Surface.visible uses the two-argument form with it on.
         */
        public boolean matches(final String bone) {
            return matches(bone, false);
        }

        public boolean matches(final String bone, final boolean humanoidNames) {
            return compiled.matches(bone, humanoidNames);
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof final Visibility value
                    && pattern.equals(value.pattern)
                    && visible == value.visible;
        }

        @Override
        public int hashCode() {
            return 31 * pattern.hashCode() + Boolean.hashCode(visible);
        }

        @Override
        public String toString() {
            return "Visibility[pattern=" + pattern + ", visible=" + visible + "]";
        }
    }

    /**
     * Molang expression strings for the UV offset and scale, evaluated once per select.
     */
    public record UvAnimation(String offsetX, String offsetY, String scaleX, String scaleY) {
    }

    public record Uv(float offsetX, float offsetY, float scaleX, float scaleY) {
        /**
         * Zero offset and unit scale, leaving UVs unchanged.
         */
        public static final Uv IDENTITY = new Uv(0, 0, 1, 1);
    }

    public record Surface(
            String controller,
            String geometry,
            List<String> textures,
            Map<String, String> materials,
            Uv uv,
            List<Visibility> visibility,
            boolean ignoreLighting,
            float lightMultiplier,
            BedrockActorTint color
    ) {
        /**
         * Copies both collections; List.copyOf also throws on any null texture, and the
         * LinkedHashMap copy keeps the material order.
         */
        public Surface {
            textures = List.copyOf(textures);
            materials = Collections.unmodifiableMap(new LinkedHashMap<>(materials));
            if (textures.isEmpty()) throw new IllegalArgumentException("Empty controller texture bindings");
        }

        /**
         * A bone is visible by default and the last matching rule decides; with rules "*" false
         * then "head" true, head is visible and arm is not.
         */
        public boolean visible(final String bone) {
            boolean visible = true;
            for (final Visibility rule : visibility) {
                if (rule.matches(bone, true)) visible = rule.visible();
            }
            return visible;
        }

        /**
         * Repeats the native-body test from select on this surface's own geometry and first
         * texture.
         */
        public boolean nativeBody() {
            return (geometry.equals("geometry.humanoid.custom") || geometry.equals("geometry.humanoid.customSlim"))
                    && (textures.getFirst().equals("textures/entity/steve") || textures.getFirst().equals("textures/entity/alex"));
        }
    }

    /**
     * bodyVisible is true when any active controller matched the native body, even when that
     * surface was left out of surfaces.
     */
    public record Selection(boolean bodyVisible, List<Surface> surfaces) {
    }
}
