package com.viaversion.viafabricplus.bedrock.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Types;
import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.PlayerBlockUse;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The use path's hooks as the game-mode and use-key mixins call them on a Bedrock session: what
 * they send reaches the translator, which matches it to the use packet of the same sequence.
 */
class BedrockItemUseJoinsTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    private static ExampleClient.Session open(final String... channels) {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer(minecraft, null, minecraft.getConnection());
        if (channels.length > 0) TranslatorJoins.receive(session, "minecraft:register", Types.REMAINING_BYTES, String.join("\0", channels).getBytes(StandardCharsets.UTF_8));
        return session;
    }

    /**
     * A block use held from a fresh press reaches the translator as a held use, and its
     * prediction goes under the use's sequence with the click relative to the block; a second
     * send without a new use sends nothing.
     */
    @Test
    void blockUsePredictionGoesUnderItsSequence() {
        final ExampleClient.Session session = open(PlayerBlockUse.CHANNEL, BlockUsePrediction.CHANNEL);
        try {
            final PlayerInputStorage input = session.user().get(PlayerInputStorage.class);
            BedrockItemUse.begin(true);
            // The first use of a hold is no repeat; the ones after it are.
            assertFalse(input.takeBlockUseRepeat());
            assertTrue(input.takeBlockUseRepeat());

            BedrockItemUse.beginPrediction(new BlockHitResult(new Vec3(10.5, 65, 3.25), Direction.UP, new BlockPos(10, 64, 3), false));
            BedrockItemUse.predicted(true);
            BedrockItemUse.sendPrediction(7);
            final BlockUsePrediction prediction = input.takeBlockUsePrediction(7);
            assertEquals(BlockUsePrediction.Result.INTERACTED, prediction.result());
            assertEquals(new Position3f(0.5F, 1F, 0.25F), prediction.cursor());
            assertFalse(prediction.airAllowed());

            BedrockItemUse.sendPrediction(8);
            assertNull(input.takeBlockUsePrediction(8));
        } finally {
            session.close();
        }
    }

    /**
     * An air use that leaves the hand empty is reported as consuming the item.
     */
    @Test
    void airUseThatEmptiesTheHandIsConsumed() {
        final ExampleClient.Session session = open(ItemUsePrediction.CHANNEL);
        try {
            BedrockItemUse.beginItemPrediction(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW, 16));
            BedrockItemUse.sendItemPrediction(3, InteractionHand.MAIN_HAND);
            assertTrue(session.user().get(PlayerInputStorage.class).takeItemUsePrediction(3).consumed());
        } finally {
            session.close();
        }
    }

    /**
     * A used interaction entity passes on to an item use when the server shows an empty interact
     * label, but not when it shows one.
     */
    @Test
    void interactionWithEmptyLabelGoesOnToItemUse() {
        final ExampleClient.Session session = open();
        try {
            final ClientPlayerEntity player = session.user().get(EntityTracker.class)
                .addEntity(new ClientPlayerEntity(session.user(), 1L, 1L, 1, UUID.randomUUID()));
            final Interaction interaction = new Interaction(null, null);
            final ItemStack held = new ItemStack(Items.BOW);
            player.entityData().put(ActorDataIds.INTERACT_TEXT, new EntityData(ActorDataIds.INTERACT_TEXT.getValue(), EntityDataTypesBedrock.STRING, ""));
            assertSame(InteractionResult.PASS, BedrockActorUse.result(interaction, InteractionHand.MAIN_HAND, held, InteractionResult.SUCCESS));
            player.entityData().put(ActorDataIds.INTERACT_TEXT, new EntityData(ActorDataIds.INTERACT_TEXT.getValue(), EntityDataTypesBedrock.STRING, "Ride"));
            assertSame(InteractionResult.SUCCESS, BedrockActorUse.result(interaction, InteractionHand.MAIN_HAND, held, InteractionResult.SUCCESS));
        } finally {
            session.close();
        }
    }
}
