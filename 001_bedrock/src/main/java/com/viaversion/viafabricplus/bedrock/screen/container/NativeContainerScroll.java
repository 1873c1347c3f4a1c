/*
 * Keeps scroll offsets for native scroll containers, keyed by a path of node names and inventory
 * slots, so offsets survive when scene nodes and layout boxes are rebuilt. offsets must run on
 * each new scene root first, because it refreshes the node-to-path map that the wheel, press, drag
 * and reveal handlers use to read and clamp offsets. It also tracks which scroll node should
 * animate.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/// Stable native scroll offsets independent of transient layout identities.
final class NativeContainerScroll {
	private final Map<String, Float> positions = new HashMap<>();
	private final Map<NativeUiScene.Node, String> paths = new IdentityHashMap<>();
	private String dragging;
	private NativeUiScene.Node animationTarget;
	/**
	 * Distance from the thumb start to the point where the pointer grabbed it, reused while
	 * dragging.
	 */
	private float grab;

	Map<NativeUiScene.Node, Float> offsets(NativeUiScene.Node root) {
		// The animation target is carried across rebuilds by its path, then mapped to the new node
		// with that path, or to null if none has it.
		String target = paths.get(animationTarget);
		paths.clear();
		Map<NativeUiScene.Node, Float> result = new IdentityHashMap<>();
		index(root, "", result);
		animationTarget = paths.entrySet().stream()
				.filter(entry -> entry.getValue().equals(target))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
		return result;
	}

	NativeUiScene.Node animationTarget() {
		return animationTarget;
	}

	private void index(NativeUiScene.Node node, String parent, Map<NativeUiScene.Node, Float> result) {
		// Example: a node grid with inventory_slot 3 under a root named root gives /root/grid#3.
		// The slot suffix separates same-named nodes that have different slots.
		String path = parent + "/" + node.name() + (node.has("inventory_slot") ? "#" + node.get("inventory_slot").getAsInt() : "");
		if (node.scroll()) {
			paths.put(node, path);
			result.put(node, positions.getOrDefault(path, 0F));
		}
		for (NativeUiScene.Node child : node.children()) index(child, path, result);
	}

	boolean wheel(NativeUiLayout.Box root, double x, double y, double horizontal, double vertical) {
		NativeUiLayout.Box view = target(root, x, y, false);
		if (view == null) return false;
		animationTarget = view.node();
		// The horizontal delta is used only for horizontal containers, and only when it is
		// non-zero. Example: offset 40, delta 1 and the default speed 18 give 22, which is then
		// clamped.
		double delta = NativeUiScroll.horizontal(view) && horizontal != 0D ? horizontal : vertical;
		set(view, offset(view) - (float) delta * view.node().number("scroll_speed", 18F));
		return true;
	}

	boolean press(NativeUiLayout.Box root, double x, double y) {
		NativeUiLayout.Box view = target(root, x, y, true);
		if (view == null) return false;
		animationTarget = view.node();
		NativeUiScroll.Model model = NativeUiScroll.model(view, offset(view));
		// Pressing on the thumb keeps the grab point; pressing elsewhere on the track uses half
		// the model extent as the grab point.
		grab = model.containsThumb(x, y) ? model.pointer(x, y) - model.start() : model.extent() / 2F;
		dragging = paths.get(view.node());
		set(view, model.offsetAt(model.pointer(x, y), grab));
		return true;
	}

	boolean drag(NativeUiLayout.Box root, double x, double y) {
		if (dragging == null) return false;
		// The container is looked up again by path because the boxes may have been rebuilt since
		// the press. If it is gone, the event is still consumed without moving anything.
		NativeUiLayout.Box view = find(root, dragging);
		if (view != null) animationTarget = view.node();
		NativeUiScroll.Model model = view == null ? null : NativeUiScroll.model(view, offset(view));
		if (model != null) set(view, model.offsetAt(model.pointer(x, y), Math.min(grab, model.extent())));
		return true;
	}

	/// Scrolls every scroll container above the selected node so that it is
	/// visible; returns whether any of them moved.
	boolean reveal(NativeUiLayout.Box box, NativeUiScene.Node selected) {
		animationTarget = null;
		revealPath(box, selected);
		return animationTarget != null;
	}

	/**
	 * Returns whether selected lies under box. On the way back up, each scroll container on that
	 * path scrolls just enough to bring the control into its clipped viewport.
	 */
	private boolean revealPath(NativeUiLayout.Box box, NativeUiScene.Node selected) {
		if (box.node() == selected) return true;
		for (NativeUiLayout.Box child : box.children()) {
			if (!revealPath(child, selected)) continue;
			if (box.node().scroll()) {
				NativeUiLayout.Box control = findNode(box, selected);
				NativeUiLayout.Rect viewport = box.scrollViewport().intersect(box.clip());
				boolean horizontal = NativeUiScroll.horizontal(box);
				float start = horizontal ? control.bounds().x() : control.bounds().y();
				float extent = horizontal ? control.bounds().width() : control.bounds().height();
				float viewportStart = horizontal ? viewport.x() : viewport.y();
				float viewportExtent = horizontal ? viewport.width() : viewport.height();
				// Example: viewport y 100 and height 50, with a control at y 140 and height 20,
				// give delta 140+20-100-50 = 10. A control above the viewport gives a negative
				// delta.
				float delta = start < viewportStart
					? start - viewportStart
					: Math.max(0F, start + extent - viewportStart - viewportExtent);
				if (delta != 0F) {
					float before = offset(box);
					set(box, before + delta);
					// The target is set only if a change remains after clamping, so reveal reports
					// real movement.
					if (offset(box) != before) animationTarget = box.node();
				}
			}
			return true;
		}
		return false;
	}

	private static NativeUiLayout.Box findNode(NativeUiLayout.Box box, NativeUiScene.Node node) {
		if (box.node() == node) return box;
		for (NativeUiLayout.Box child : box.children()) {
			NativeUiLayout.Box result = findNode(child, node);
			if (result != null) return result;
		}
		return null;
	}

	boolean release() {
		if (dragging == null) return false;
		dragging = null;
		return true;
	}

	private float offset(NativeUiLayout.Box view) {
		return positions.getOrDefault(paths.get(view.node()), 0F);
	}

	private void set(NativeUiLayout.Box view, float offset) {
		positions.put(paths.get(view.node()), Math.clamp(offset, 0F, NativeUiScroll.maximum(view)));
	}

	private NativeUiLayout.Box find(NativeUiLayout.Box box, String path) {
		if (path.equals(paths.get(box.node()))) return box;
		for (NativeUiLayout.Box child : box.children()) {
			NativeUiLayout.Box result = find(child, path);
			if (result != null) return result;
		}
		return null;
	}

	private NativeUiLayout.Box target(NativeUiLayout.Box box, double x, double y, boolean track) {
		// An invisible or disabled box, or a point outside the clip, ends the search for that
		// whole subtree.
		if (!box.node().flag("visible", true) || !box.node().flag("enabled", true) || !box.clip().contains(x, y)) return null;
		for (NativeUiLayout.Box child : box.children().reversed()) {
			NativeUiLayout.Box result = target(child, x, y, track);
			if (result != null) return result;
		}
		// Only scroll containers with room to scroll qualify. A wheel needs the pointer inside the
		// box, and a press needs it on the track of an enabled thumb.
		if (!box.node().scroll() || NativeUiScroll.maximum(box) <= 0F) return null;
		if (!track) return box.bounds().contains(x, y) ? box : null;
		NativeUiScroll.Model model = NativeUiScroll.model(box, offset(box));
		return model != null && model.originalThumb().node().flag("enabled", true) && model.containsTrack(x, y) ? box : null;
	}
}
