/*
 * Reads texts, entity descriptions, fogs and images from stacks of in-memory packs. Later packs in
 * the list override earlier ones, and an image looked up without an extension is chosen among the
 * formats present.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.awt.image.BufferedImage;
import java.util.List;

import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PackDefinitionsTest {

    @Test
    void aHigherPackReplacesTextsAndArgumentsGoInByNumberOrOrder() {
        final Content lower = new InMemoryContent();
        // Starts with a byte order mark and mixes numbered arguments, a plain %s, an escaped %%
        // and a trailing ## note.
        lower.putString("texts/en_US.lang", "\uFEFFa=lower\nb=%2$s then %1$s, %s %% ## note\n");
        final Content higher = new InMemoryContent();
        // Has a tab before the comment and a CRLF ending; the value must still come out as just
        // "higher".
        higher.putString("texts/en_US.lang", "a=higher\t## comment\r\n");
        final TextDefinitions texts = new TextDefinitions(List.of(new ResourcePack(lower), new ResourcePack(higher)));
        assertEquals("higher", texts.get("a"));
        // With arguments x and y, %2$s gives y and %1$s gives x. The plain %s takes the first
        // argument, x, and %% becomes %. The note and the space before it are dropped.
        assertEquals("y then x, x %", texts.translate("b", "x", "y"));
        // translate falls back to the key itself, while get returns null for the same key.
        assertEquals("missing.key", texts.translate("missing.key"));
        assertNull(texts.get("missing.key"));
    }

    @Test
    void entityDescriptionsMergeAcrossPacksAndFogsReadTheirDistances() {
        final Content lower = new InMemoryContent();
        lower.putString("entity/pig.json", "{\"minecraft:client_entity\":{\"description\":{\"identifier\":\"minecraft:pig\",\"textures\":{\"default\":\"textures/pig\"},\"geometry\":{\"default\":\"geometry.pig\"}}}}");
        lower.putString("fogs/cave.json", "{\"minecraft:fog_settings\":{\"description\":{\"identifier\":\"test:cave\"},\"distance\":{\"air\":{\"fog_start\":4,\"fog_end\":40,\"fog_color\":\"#102030\",\"render_distance_type\":\"fixed\"}}}}");
        final Content higher = new InMemoryContent();
        higher.putString("entity/pig.json", "{\"minecraft:client_entity\":{\"description\":{\"identifier\":\"minecraft:pig\",\"textures\":{\"saddled\":\"textures/saddle\"}}}}");
        final List<ResourcePack> packs = List.of(new ResourcePack(lower), new ResourcePack(higher));

        final EntityDefinitions entities = new EntityDefinitions(packs);
        // The pig keeps the lower pack's default texture and geometry and gains the higher pack's
        // saddled texture.
        assertEquals("textures/pig", entities.get("minecraft:pig").entityData().getTextures().get("default"));
        assertEquals("textures/saddle", entities.get("minecraft:pig").entityData().getTextures().get("saddled"));
        assertEquals("geometry.pig", entities.getDescription("minecraft:pig").getAsJsonObject("geometry").get("default").getAsString());

        // Start 4, end 40 and colour #102030 are read from the air entry; render distance type
        // "fixed" gives false in the last field.
        assertEquals(new FogState.Distance(4, 40, 0x102030, false), new FogDefinitions(packs).resolve("test:cave").distances().get("air"));
        assertNull(new FogDefinitions(packs).resolve(null));
    }

    @Test
    void imagesAreFoundWithoutExtensionPngFirstAndTgaDecoded() {
        final Content content = new InMemoryContent();
        final BufferedImage png = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(0, 0, 0xFF112233);
        content.putPngImage("textures/a.png", png);
        // An uncompressed 1x1 truecolor TGA with alpha, stored bottom-up: blue, green, red, alpha.
        final byte[] tga = new byte[18 + 4];
        tga[2] = 2;
        tga[12] = 1;
        tga[14] = 1;
        tga[16] = 32;
        tga[18] = 0x66;
        tga[19] = 0x55;
        tga[20] = 0x44;
        tga[21] = (byte) 0xFF;
        content.put("textures/a.tga", tga);
        content.put("textures/b.tga", tga);
        content.put("textures/broken.png", new byte[]{1, 2, 3});

        // The png wins when both a.png and a.tga exist. b has only the TGA, whose blue, green, red
        // and alpha bytes give 0xFF445566.
        assertEquals(0xFF112233, content.getShortnameImage("textures/a").getImage().getRGB(0, 0));
        assertEquals(0xFF445566, content.getShortnameImage("textures/b").getImage().getRGB(0, 0));
        // A file that exists but fails to decode gives an entry with a null image, while a name
        // with no file gives null.
        assertNull(content.getShortnameImage("textures/broken").getImage());
        assertNull(content.getShortnameImage("textures/none"));
    }

}
