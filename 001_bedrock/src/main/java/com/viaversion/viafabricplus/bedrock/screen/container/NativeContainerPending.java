/*
 * Holds one presentation until its contents arrive. It matches connection, menu and sequence by
 * identity, and it expires 100 after the since value it was staged with.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

/// Session-owned latest-wins staging for split create/data menu messages.
final class NativeContainerPending<C, M, P> {
	private final C connection;
	private final M menu;
	private final int menuId;
	private final long sequence, since, deadline;
	private P presentation;

	NativeContainerPending(C connection, M menu, int menuId, long sequence, long since, P presentation) {
		if (connection == null || menu == null || presentation == null || sequence <= 0 || since < 0) {
			throw new IllegalArgumentException("Invalid pending native menu");
		}
		this.connection = connection;
		this.menu = menu;
		this.menuId = menuId;
		this.sequence = sequence;
		this.since = since;
		// Math.addExact throws instead of wrapping when since is close to Long.MAX_VALUE.
		this.deadline = Math.addExact(since, 100L);
		this.presentation = presentation;
	}

	/**
	 * Example: since 40 gives deadline 140, so now 139 is current and now 140 is not. Once the
	 * presentation has been taken, this never returns true again.
	 */
	boolean current(C connection, M menu, int menuId, long sequence, long now) {
		return presentation != null
			&& this.connection == connection
			&& this.menu == menu
			&& this.menuId == menuId
			&& this.sequence == sequence
			&& now < deadline;
	}

	boolean awaiting(C connection, M menu, int menuId, long sequence, long now, long maximum) {
		return current(connection, menu, menuId, sequence, now) && now - since < maximum;
	}

	/**
	 * Hands the presentation out once. It is cleared whether or not the match holds, so a second
	 * call returns null.
	 */
	P contents(C connection, M menu, int menuId, long sequence, long now) {
		if (!current(connection, menu, menuId, sequence, now)) {
			presentation = null;
			return null;
		}
		P result = presentation;
		presentation = null;
		return result;
	}
}
