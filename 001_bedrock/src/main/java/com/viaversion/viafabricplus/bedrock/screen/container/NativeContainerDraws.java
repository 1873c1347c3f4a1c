/*
 * Caches the draw list of a native container scene and rebuilds it only when something it depends
 * on changes: the layout root, the input visual revision, the focused node, the selection
 * revision, the animation opacity revision or the pointer hover result. During a rebuild without
 * focus it records each box the hover test touched and whether the pointer was inside. Later calls
 * can then detect a hover change by retesting just those boxes.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimations;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Predicate;

final class NativeContainerDraws {
	private NativeUiLayout.Box root;
	private long inputRevision;
	private long opacityRevision;
	private long selectionRevision;
	private NativeUiScene.Node focused;
	private List<NativeUiPresentation.Draw> draws = List.of();
	private final List<NativeUiLayout.Box> tested = new ArrayList<>();
	private final BitSet hovered = new BitSet();

	List<NativeUiPresentation.Draw> update(NativeUiLayout.Box root, double pointerX, double pointerY, NativeUiAnimations animations, NativeContainerInput input, long now) {
		// Variant with no selected cells and selection revision 0.
		return update(root, pointerX, pointerY, animations, input, now, node -> false, 0);
	}

	List<NativeUiPresentation.Draw> update(NativeUiLayout.Box root, double pointerX, double pointerY, NativeUiAnimations animations, NativeContainerInput input, long now, Predicate<NativeUiScene.Node> selectedCell, long selectionRevision) {
		long inputRevision = input.visualRevision();
		NativeUiScene.Node focused = input.focusedForDrawing();
		if (this.root != root
				|| this.inputRevision != inputRevision
				|| this.focused != focused
				|| this.selectionRevision != selectionRevision
				|| opacityRevision != animations.opacityRevision()
				|| !sameHover(pointerX, pointerY)) {
			tested.clear();
			hovered.clear();
			// With a focused node, the hover test matches that node only and records nothing, so
			// pointer movement alone then never forces a rebuild.
			draws = NativeUiPresentation.draws(root, box -> {
				boolean result = focused != null
					? box.node() == focused
					: box.visibleBounds().contains(pointerX, pointerY);
				if (focused == null) {
					// The bit index is the box's position in tested before it is added, which
					// keeps the two collections in step.
					if (result) hovered.set(tested.size());
					tested.add(box);
				}
				return result;
			}, node -> animations.opacityAt(node, now), input::hasButtonState, selectedCell);
			this.root = root;
			this.selectionRevision = selectionRevision;
			this.inputRevision = inputRevision;
			this.focused = focused;
			opacityRevision = animations.opacityRevision();
		}
		return draws;
	}

	private boolean sameHover(double pointerX, double pointerY) {
		// Compares the recorded answers with the new pointer position; when nothing was recorded
		// it returns true.
		for (int index = 0; index < tested.size(); index++) {
			if (tested.get(index).visibleBounds().contains(pointerX, pointerY) != hovered.get(index)) return false;
		}
		return true;
	}
}
