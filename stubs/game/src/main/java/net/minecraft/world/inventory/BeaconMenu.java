// Stand-in for the game's class net.minecraft.world.inventory.BeaconMenu.
package net.minecraft.world.inventory;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

public class BeaconMenu extends AbstractContainerMenu {
    private int levels;
    private Holder<MobEffect> primary;
    private Holder<MobEffect> secondary;
    private boolean payment;

    public BeaconMenu(final int containerId) {
        super(containerId);
    }

    public int getLevels() {
        return this.levels;
    }

    public Holder<MobEffect> getPrimaryEffect() {
        return this.primary;
    }

    public Holder<MobEffect> getSecondaryEffect() {
        return this.secondary;
    }

    public boolean hasPayment() {
        // This is a stored flag here, while the game checks whether the payment slot holds an
        // item.
        return this.payment;
    }

    public void setData(final int levels, final Holder<MobEffect> primary, final Holder<MobEffect> secondary, final boolean payment) {
        this.levels = levels;
        this.primary = primary;
        this.secondary = secondary;
        this.payment = payment;
    }
}
