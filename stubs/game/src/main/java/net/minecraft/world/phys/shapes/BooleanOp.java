// Stand-in for the game's interface net.minecraft.world.phys.shapes.BooleanOp.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp OR = (first, second) -> first || second;
    BooleanOp AND = (first, second) -> first && second;

    boolean apply(boolean first, boolean second);
}
