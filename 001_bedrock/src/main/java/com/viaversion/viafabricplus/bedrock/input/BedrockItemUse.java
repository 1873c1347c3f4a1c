/*
 * Translates the use key into Bedrock block-use and item-use signals for a Bedrock connection,
 * keeping all state in static fields shared by the client hooks. Each client tick, refresh reads
 * the key and calls update, which sends a BlockUsePayload only when the held state changes. A
 * block click runs beginPrediction to record the cursor, then placementAttempt and predicted to
 * classify the result, then sendPrediction to send and clear it. Item use follows a similar path:
 * beginItemPrediction snapshots the stack and sendItemPrediction reports whether it was consumed.
 * Connection init and disconnect call reset, so no state carries over between servers.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.inventory.TrapdoorPlacement;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.PlayerBlockUse;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BedrockItemUse {
    /**
     * Trapdoor placement memory and the build path are both cleared when the key is released and
     * in resetBlockUse, so each hold starts with neither.
     */
    private static final TrapdoorPlacement PLACEMENT = new TrapdoorPlacement();
    private static final BlockPlacementPath PATH = new BlockPlacementPath();
    private static final float TICKS_PER_SECOND = 20;
    /**
     * Mirrors the last state sent in a BlockUsePayload; update compares against it so a press or
     * release is sent only once.
     */
    private static boolean held;
    private static boolean placedBlock;
    private static boolean successfulAttempt;
    private static boolean outsideHeightAttempt;
    private static boolean airAllowed;
    /**
     * Null means no air result is pending; it is only set for an admitted main-hand use whose
     * metadata gave a predicate.
     */
    private static Boolean pendingAirPredicate;
    private static boolean pendingAirItem;
    private static boolean pendingFoodUse;
    private static String pendingReleaseDefinition;
    /**
     * EMPTY marks that no item prediction is pending; sendItemPrediction and airResult reset it to
     * EMPTY after use.
     */
    private static ItemStack predictedItem = ItemStack.EMPTY;
    private static final ItemUseState INPUT = new ItemUseState();
    private static Position3f cursor;
    /**
     * Defaults to FAILED, so a prediction sent without a call to predicted reports failure.
     */
    private static BlockUsePrediction.Result predictedResult = BlockUsePrediction.Result.FAILED;

    private BedrockItemUse() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(BlockUsePayload.TYPE, BlockUsePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ItemUsePredictionPayload.TYPE, ItemUsePredictionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BlockUsePredictionPayload.TYPE, BlockUsePredictionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BlockUsePredictionPayload.AIR_TYPE, BlockUsePredictionPayload.AIR_CODEC);
        // Refreshing at the start of each tick puts the current held state in place before that
        // tick's interactions run.
        ClientTickEvents.START_CLIENT_TICK.register(client -> refresh());
        ClientPlayConnectionEvents.INIT.register((handler, client) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * On a fresh press, update(false) runs first so that if held was still true, a release is sent
     * and then a new press; otherwise update(true) would see no change and send nothing.
     */
    public static void begin(final boolean freshPress) {
        if (freshPress) update(false);
        update(true);
        INPUT.beginAttempt(freshPress);
        successfulAttempt = false;
        outsideHeightAttempt = false;
    }

    public static boolean beginAirUse(final InteractionHand hand, final ItemStack item) {
        // Returning true leaves the use admitted unchanged on servers that are not Bedrock.
        if (!bedrockConnection()) return true;
        final Consumable consumable = item.get(DataComponents.CONSUMABLE);
        final boolean canConsume = consumable != null && consumable.canConsume(Minecraft.getInstance().player, item);
        pendingAirPredicate = null;
        final Boolean predicate = BedrockItemMetadata.get(item.get(DataComponents.CUSTOM_DATA)).retainsAirUse();
        // With no air-use predicate in the item metadata, admission falls back to the legacy rule,
        // which receives the food, held-block-item and consumability flags instead.
        if (predicate == null) return INPUT.admitLegacyAirUse(
            System.nanoTime(), hand, item.has(DataComponents.FOOD), held && item.getItem() instanceof BlockItem, canConsume
        );

        final boolean admitted = INPUT.admitAirUse(System.nanoTime(), hand);
        if (admitted && hand == InteractionHand.MAIN_HAND) {
            // These values are held until airResult reports them; an off-hand use or a refused use
            // leaves them untouched.
            pendingAirPredicate = predicate;
            pendingAirItem = !item.isEmpty();
            pendingFoodUse = item.has(DataComponents.FOOD) && canConsume;
        }
        return admitted;
    }

    public static void beginItemPrediction(final InteractionHand hand, final ItemStack item) {
        final BedrockItemMetadata metadata = BedrockItemMetadata.get(item.get(DataComponents.CUSTOM_DATA));
        // The identifier is kept only for main-hand items whose metadata asks for release on stop,
        // so airResult can arm that release.
        pendingReleaseDefinition = hand == InteractionHand.MAIN_HAND && bedrockConnection() && metadata.releaseOnStop() ? metadata.identifier() : null;
        // A copy preserves the count from before use, because the stack in hand may change while
        // the use runs.
        predictedItem = hand == InteractionHand.MAIN_HAND && bedrockConnection() && ClientPlayNetworking.canSend(ItemUsePredictionPayload.TYPE) ?
            item.copy() : ItemStack.EMPTY;
    }

    public static void sendItemPrediction(final int sequence, final InteractionHand hand) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (!predictedItem.isEmpty() && hand == InteractionHand.MAIN_HAND && player != null && bedrockConnection()
            && ClientPlayNetworking.canSend(ItemUsePredictionPayload.TYPE)) {
            final ItemStack after = player.getItemInHand(hand);
            // Counts as consumed only if the count fell and the hand is now empty or still holds a
            // matching item; for example, 5 going to 4 of the same item is consumed, while 5 going
            // to 4 of a different item is not.
            final boolean consumed = after.getCount() < predictedItem.getCount()
                && (after.isEmpty() || BedrockUsedItem.matches(after, predictedItem));
            ClientPlayNetworking.send(new ItemUsePredictionPayload(new ItemUsePrediction(sequence, consumed)));
        }
        // Cleared whether or not anything was sent, so each beginItemPrediction yields at most one
        // report.
        predictedItem = ItemStack.EMPTY;
    }

    public static void airResult(final InteractionHand hand) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (hand == InteractionHand.MAIN_HAND && pendingReleaseDefinition != null && player != null && bedrockConnection()) {
            // Arming stores the selected slot with the definition, so stopItemUse later releases
            // only if the same slot still holds that definition.
            INPUT.armRelease(player.getInventory().getSelectedSlot(), pendingReleaseDefinition);
        }
        pendingReleaseDefinition = null;
        if (hand == InteractionHand.MAIN_HAND && pendingAirPredicate != null && bedrockConnection()) {
            // A consumable food counts as in use even if the player has not started using the item
            // yet.
            INPUT.airResult(Minecraft.getInstance().player.isUsingItem() || pendingFoodUse, pendingAirItem, pendingAirPredicate);
        }
        pendingAirPredicate = null;
        predictedItem = ItemStack.EMPTY;
    }

    public static HitResult.Type hitType(final HitResult.Type target, final InteractionHand hand) {
        return INPUT.hitType(System.nanoTime(), target, hand);
    }

    private static boolean bedrockConnection() {
        return Minecraft.getInstance().getConnection() != null && BedrockInputPermissions.isBedrockConnection();
    }

    public static void release() {
        update(false);
    }

    public static void releaseKey() {
        release();
        stopItemUse(Minecraft.getInstance());
    }

    private static void stopItemUse(final Minecraft client) {
        if (bedrockConnection() && client.player != null && client.gameMode != null) {
            final String definition = BedrockItemMetadata.get(client.player.getMainHandItem().get(DataComponents.CUSTOM_DATA)).identifier();
            // takeRelease consumes an armed release for this slot and definition, so the item is
            // released even when the client does not show it as in use.
            final boolean nativeRelease = INPUT.takeRelease(client.player.getInventory().getSelectedSlot(), definition);
            if (client.player.isUsingItem() || nativeRelease) client.gameMode.releaseUsingItem(client.player);
        }
    }

    private static boolean canPredict() {
        return ClientPlayNetworking.canSend(BlockUsePredictionPayload.TYPE) || ClientPlayNetworking.canSend(BlockUsePredictionPayload.AIR_TYPE);
    }

    private static void update(final boolean value) {
        // Leaving a Bedrock connection wipes all state, including pending air and item data.
        if (!bedrockConnection()) {
            reset();
            return;
        }
        // The input state hears about a release even when the server cannot receive the block-use
        // payloads.
        if (!value) INPUT.release();
        // Block use needs both the press payload and at least one prediction payload; if the
        // server can receive neither pairing, the held state is reset rather than tracked.
        if (ClientPlayNetworking.canSend(BlockUsePayload.TYPE) && canPredict()) {
            if (held != value) {
                held = value;
                ClientPlayNetworking.send(new BlockUsePayload(new PlayerBlockUse(value)));
            }
            if (!value) {
                PLACEMENT.clear();
                PATH.clear();
            }
            return;
        }
        resetBlockUse();
    }

    private static boolean holdingTrapdoor() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getMainHandItem().getItem() instanceof final BlockItem block &&
            block.getBlock() instanceof TrapDoorBlock;
    }

    /**
     * A Fail from a main-hand block item while held and no block use is active becomes PASS; every
     * other result is returned unchanged.
     */
    public static InteractionResult blockResult(final InteractionResult result, final InteractionHand hand) {
        final LocalPlayer player = Minecraft.getInstance().player;
        return held && hand == InteractionHand.MAIN_HAND && !INPUT.blockActive() && player != null && player.getMainHandItem().getItem() instanceof BlockItem &&
            result instanceof InteractionResult.Fail ? InteractionResult.PASS : result;
    }

    public static void attempted() {
        // An empty main hand keeps block use retained, which guards the attemptedBlock call that
        // follows.
        if (held && Minecraft.getInstance().player.getMainHandItem().isEmpty()) INPUT.retainBlockUse();
        // An attempt is recorded only once a use succeeded or block use is already active; a
        // placement outside build height still counts as success for this record.
        if (held && (successfulAttempt || INPUT.blockActive())) INPUT.attemptedBlock(System.nanoTime(), successfulAttempt || outsideHeightAttempt);
    }

    public static boolean repeatsFromFrames() {
        return INPUT.repeatsFromFrames();
    }

    public static boolean frameReady() {
        // Without frame-based repeating there is nothing to pace, so the frame is never ready.
        if (!repeatsFromFrames()) return false;
        final Minecraft client = Minecraft.getInstance();
        final LocalPlayer player = client.player;
        if (player != null) {
            // Per-tick movement scaled to blocks per second
            final float x = (float) (player.getX() - player.xo) * TICKS_PER_SECOND;
            final float y = (float) (player.getY() - player.yo) * TICKS_PER_SECOND;
            final float z = (float) (player.getZ() - player.zo) * TICKS_PER_SECOND;
            // Squared speed avoids a square root; for example, moving 0.1 blocks per tick on x
            // alone gives x = 2 and a value of 4.
            INPUT.pace(
                PATH.active(),
                player.isShiftKeyDown(),
                x * x + y * y + z * z,
                client.gameMode != null && client.gameMode.getPlayerMode() == GameType.CREATIVE
            );
        }
        return INPUT.frameReady(System.nanoTime());
    }

    public static void refresh() {
        final Minecraft client = Minecraft.getInstance();
        final boolean down = client.options.keyUse.isDown();
        if (!down) stopItemUse(client);
        // Held means the key is down with no screen or overlay open and the player is not
        // spectating; anything else reads as a release.
        update(client.player != null && client.gui.screen() == null && client.gui.overlay() == null && !client.player.isSpectator() && down);
    }

    public static boolean suppressInteraction() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return held && INPUT.blockActive() && player != null && player.getMainHandItem().getItem() instanceof BlockItem;
    }

    public static boolean allows(final BlockPos target, final BlockState state) {
        // Only a held use with a trapdoor in the main hand is restricted; every other target is
        // allowed.
        return !held || !holdingTrapdoor() || PLACEMENT.allows(target, state);
    }

    public static BlockHitResult blockHit(final BlockHitResult hit, final boolean frameRepeat) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // Only frame repeats during an active block build swap in the path's chosen hit; the eye
        // position uses a partial tick of 1.
        return frameRepeat && repeatsBuild(player) ?
            PATH.select(player.getEyePosition(1), hit, player.getDeltaMovement(), player.isShiftKeyDown()) :
            hit;
    }

    public static HitResult repeatHit(final HitResult hit) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // Null and block hits pass through unchanged, and a miss is replaced only when the path
        // finds a line hit.
        if (hit == null || hit.getType() == HitResult.Type.BLOCK || !repeatsBuild(player)) return hit;
        final BlockHitResult line = PATH.lineHit(player.getEyePosition(1), hit);
        return line == null ? hit : line;
    }

    private static boolean repeatsBuild(final Player player) {
        return held && INPUT.blockActive() && player != null && player.getMainHandItem().getItem() instanceof BlockItem;
    }

    public static void placementAttempt(final BlockPlaceContext context, final boolean success) {
        final Player placer = context.getPlayer();
        // Placements by any player other than the local one are ignored.
        if (placer == null || placer != Minecraft.getInstance().player) return;
        final BlockPos position = context.getClickedPos();
        buildAttempt(position, success, context.getLevel().isOutsideBuildHeight(position), placer.isShiftKeyDown());
        if (success) {
            // When the clicked block is replaced, the new block is its own support; otherwise
            // support is the neighbour behind the clicked face, so clicking the top of a block at
            // y 64 places at y 65 with support at y 64.
            final BlockPos support = context.replacingClickedOnBlock()
                ? position
                : position.relative(context.getClickedFace().getOpposite());
            placed(context.getLevel().getBlockState(position), support, context.getClickLocation());
        }
    }

    private static void buildAttempt(final BlockPos position, final boolean success, final boolean outsideHeight, final boolean sneaking) {
        if (held) {
            PATH.attempted(position, success, outsideHeight, sneaking);
            // Accumulates across the attempts of one press until begin resets it.
            outsideHeightAttempt |= outsideHeight;
        }
    }

    private static void placed(final BlockState state, final BlockPos support, final Vec3 hit) {
        // placedBlock is set even when not held, so predicted can still classify the result as
        // PLACED.
        placedBlock = true; if (held) PLACEMENT.remember(state, support, hit);
    }

    public static void beginPrediction(final BlockHitResult hit) {
        clearPrediction();
        // The cursor is relative to the block's lower corner; a hit at (10.25, 64.5, -3.75) on
        // block (10, 64, -4) gives (0.25, 0.5, 0.25); while a trapdoor is held, PLACEMENT supplies
        // the click position instead.
        final Vec3 relative = held && holdingTrapdoor() ?
            PLACEMENT.clickPosition(hit.getBlockPos(), hit.getLocation()) :
            hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        cursor = new Position3f((float) relative.x, (float) relative.y, (float) relative.z);
    }

    private static void clearPrediction() {
        cursor = null; placedBlock = false; predictedResult = BlockUsePrediction.Result.FAILED;
        airAllowed = false;
    }

    public static void pickedUpFluid() {
        successfulAttempt = true;
    }

    public static void predicted(final boolean success) {
        successfulAttempt |= success;
        // Failure gives FAILED; a success gives PLACED if a block was placed since
        // beginPrediction, and INTERACTED otherwise.
        predictedResult = !success ? BlockUsePrediction.Result.FAILED :
            placedBlock ? BlockUsePrediction.Result.PLACED : BlockUsePrediction.Result.INTERACTED;
        if (held && predictedResult == BlockUsePrediction.Result.PLACED)
            airAllowed = INPUT.placedBlock(System.nanoTime(), !Minecraft.getInstance().player.getMainHandItem().isEmpty());
    }

    public static void sendPrediction(final int sequence) {
        if (cursor != null && BedrockInputPermissions.isBedrockConnection() &&
            Minecraft.getInstance().getConnection() != null && canPredict()) {
            ClientPlayNetworking.send(new BlockUsePredictionPayload(new BlockUsePrediction(
                sequence, predictedResult, cursor, airAllowed
            ), ClientPlayNetworking.canSend(BlockUsePredictionPayload.AIR_TYPE)));
        }
        // Cleared even when nothing is sent, so each cursor is sent at most once.
        clearPrediction();
    }

    public static BlockState placement(final BlockState state) {
        // While held, the remembered trapdoor placement may change the placed state.
        return held ? PLACEMENT.apply(state) : state;
    }

    private static void resetBlockUse() {
        // Dropping held here sends no release payload, so the server is not told.
        held = false;
        INPUT.cancelPlacement(); clearPrediction(); PLACEMENT.clear(); PATH.clear();
    }

    private static void reset() {
        // Unlike resetBlockUse, this also clears the input state and all pending air and item
        // data.
        resetBlockUse(); INPUT.clear(); pendingAirPredicate = null; pendingAirItem = false; pendingFoodUse = false;
        pendingReleaseDefinition = null; predictedItem = ItemStack.EMPTY;
    }
}
