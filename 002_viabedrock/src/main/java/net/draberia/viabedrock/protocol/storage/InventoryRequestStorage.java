package net.draberia.viabedrock.protocol.storage;

import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;

/**
 * A sent item stack request with the Java state id of the click that caused it and snapshots of
 * the HUD and the containers it touches, taken before the click was applied locally, so a refused
 * request can be rolled back.
 */
public record InventoryRequestStorage(ItemStackRequestInfo info, int javaStateId, Container hudContainer, List<Container> containers) {
}
