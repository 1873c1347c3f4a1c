// Working replacement of the geometry library's bone (org.cube.converter).
package org.cube.converter.model.element;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cube.converter.util.element.Position3V;

/**
 * One Bedrock bone: its name, its parent's name ("" for a root), pivot, rotation (degrees) and its
 * cubes keyed by their index in the bone.
 */
public final class Parent {
    private final String name;
    private final String parent;
    private final Position3V pivot;
    private final Position3V rotation;
    private final Map<Integer, Cube> cubes = new LinkedHashMap<>();

    public Parent(final String name, final String parent, final Position3V pivot, final Position3V rotation) {
        this.name = name;
        this.parent = parent == null ? "" : parent;
        this.pivot = pivot;
        this.rotation = rotation;
    }

    public String getName() {
        return this.name;
    }

    public String getParent() {
        return this.parent;
    }

    public Position3V getPivot() {
        return this.pivot;
    }

    public Position3V getRotation() {
        return this.rotation;
    }

    public Map<Integer, Cube> getCubes() {
        return this.cubes;
    }

    /**
     * A deep copy: vectors and cubes are copied too.
     */
    @Override
    public Parent clone() {
        final Parent copy = new Parent(this.name, this.parent, this.pivot.copy(), this.rotation.copy());
        this.cubes.forEach((index, cube) -> copy.cubes.put(index, cube.clone()));
        return copy;
    }
}
