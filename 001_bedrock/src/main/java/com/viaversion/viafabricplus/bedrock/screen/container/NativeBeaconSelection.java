/*
 * Tracks the beacon primary and secondary effect choice for a menu. Server values arrive through
 * block until the player makes a local pick. data packs that state for the UI program, and press
 * turns a beacon button name into a close, a confirm or a local pick.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

final class NativeBeaconSelection {
	enum Action {NONE, CLOSE, CONFIRM}

	private boolean local, dirty;
	private int primary, secondary;

	/**
	 * Ignored once a local pick was made, so server updates cannot overwrite the player's choice.
	 */
	void block(int authPrimary, int authSecondary) {
		if (local) return;
		primary = authPrimary;
		secondary = authSecondary;
	}

	int primary() {
		return primary;
	}

	int secondary() {
		return secondary;
	}

	List<Integer> data(int paymentSlot) {
		// Local picks mutate durable control state; paired data never does.
		return List.of(Math.clamp(paymentSlot, 0, 4), primary, secondary, dirty ? 1 : 0);
	}

	/**
	 * Button index 1 closes and 0 confirms. Indices up to 6 set primary to index minus one, so
	 * index 3 gives 2. Index 7 sets secondary to 6, and higher indices copy primary into
	 * secondary.
	 */
	Action press(String button, int paymentSlot, boolean hasPayment) {
		int index = ContainerUi.BEACON_BUTTONS.indexOf(button);
		if (index < 0 || ContainerUi.beaconState(index, data(paymentSlot), hasPayment) != 0) return Action.NONE;
		if (index == 1) return Action.CLOSE;
		if (index == 0) {
			if (paymentSlot < ContainerUi.beaconLevel(primary)) primary = 0;
			if (paymentSlot != 4) secondary = 0;
			dirty = false;
			return Action.CONFIRM;
		}
		local = true;
		dirty = true;
		if (index <= 6) primary = index - 1;
		else secondary = index == 7 ? 6 : primary;
		return Action.NONE;
	}
}
