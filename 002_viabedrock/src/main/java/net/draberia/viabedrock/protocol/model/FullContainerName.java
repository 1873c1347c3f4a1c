package net.draberia.viabedrock.protocol.model;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;

/**
 * Names a container in an item stack request: its kind and, for dynamic containers such as
 * bundles, its id.
 */
public record FullContainerName(ContainerEnumName container, Integer dynamicId) {
}
