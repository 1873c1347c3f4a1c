/*
 * Gates menu presentations to the current owner and the session's menu sequence, and holds back a
 * presentation that must wait for its contents. begin binds an owner, claim accepts a message for
 * a menu, and offer either returns a presentation or stages it. contents releases a staged
 * presentation, and tick drops staged or recorded state that no longer matches.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

/// Tracks pending presentations for split menu messages within one play session.
final class NativeContainerPresentationController<C, M, P> {
	private final NativeContainerSession<C, M> session = new NativeContainerSession<>();
	private NativeContainerPending<C, M, P> pending;
	private C owner, contentOwner;
	private M contentMenu;

	void begin(C owner) {
		if (owner == null) throw new IllegalArgumentException("Native play session is required");
		// Calling again with the same owner keeps all state; a different owner clears everything
		// first.
		if (this.owner == owner) return;
		clear();
		this.owner = owner;
	}

	boolean claim(C owner, M menu, int currentMenuId, int messageMenuId, long sequence) {
		if (owner == null || this.owner != owner) return false;
		boolean accepted = session.accept(owner, menu, currentMenuId, messageMenuId, sequence);
		// An accepted message discards any presentation staged under an earlier claim.
		if (accepted) pending = null;
		return accepted;
	}

	P offer(C owner, M menu, int menuId, long sequence, boolean awaitingContents, long now, P presentation) {
		if (!current(owner, menu, menuId) || session.sequence() != sequence) return null;
		// Staging happens only when no contents have been recorded for this owner and menu. A new
		// staging replaces any earlier one.
		if (awaitingContents && (contentOwner != owner || contentMenu != menu)) {
			pending = new NativeContainerPending<>(owner, menu, menuId, sequence, now, presentation);
			return null;
		}
		return presentation;
	}

	boolean awaiting(C owner, M menu, int menuId, long now, long maxDelay) {
		return pending != null
			&& current(owner, menu, menuId)
			&& pending.awaiting(owner, menu, menuId, session.sequence(), now, maxDelay);
	}

	/// Records the menu whose contents arrived, then releases any pending
	/// presentation that is still current for it.
	P contents(C owner, M menu, int menuId, long now) {
		if (owner == null || this.owner != owner || menu == null) return null;
		contentOwner = owner;
		contentMenu = menu;
		if (pending == null) return null;
		P result = pending.contents(owner, menu, menuId, session.sequence(), now);
		pending = null;
		// The staged entry is dropped even when it is stale. Its result is returned only while the
		// menu is still current.
		return current(owner, menu, menuId) ? result : null;
	}

	void tick(C owner, M menu, int menuId, long now) {
		if (this.owner != owner) return;
		if (pending != null && (!current(owner, menu, menuId) || !pending.current(owner, menu, menuId, session.sequence(), now))) {
			pending = null;
		}
		// Forgets recorded contents once the menu or owner passed in differs, so the next menu has
		// to wait for its own contents.
		if (contentMenu != menu || contentOwner != owner) {
			contentOwner = null;
			contentMenu = null;
		}
	}

	boolean current(C owner, M menu, int menuId) {
		return owner != null && this.owner == owner && session.current(owner, menu, menuId);
	}

	void clear(C owner) {
		if (this.owner == owner) clear();
	}

	void clear() {
		owner = null;
		session.clear();
		pending = null;
		contentOwner = null;
		contentMenu = null;
	}
}
