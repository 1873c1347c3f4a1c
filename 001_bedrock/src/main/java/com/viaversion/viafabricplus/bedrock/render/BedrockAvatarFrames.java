package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/// Collects avatar poses during a frame so that the first pose of each avatar can be
/// sampled in parallel, then finishes every pose on the calling thread in order.
public final class BedrockAvatarFrames {

    // Up to four workers, leaving one core for the calling thread
    private static final int WORKERS = Math.clamp(Runtime.getRuntime().availableProcessors() - 1, 0, 4);
    private static final ExecutorService EXECUTOR = WORKERS == 0 ? null : Executors.newFixedThreadPool(
        WORKERS, Thread.ofPlatform().daemon().name("Bedrock animation-", 0).factory()
    );

    private static final List<Job> JOBS = new ArrayList<>();
    private static final Set<UUID> BATCHED = new HashSet<>();
    private static boolean collecting;

    private BedrockAvatarFrames() {
    }

    public static void begin() {
        // Without worker threads, everything stays on the calling thread in its true order
        collecting = EXECUTOR != null;
    }

    public static void pose(UUID avatar, Supplier<BedrockPlayerSkins.PendingPose> prepare, Consumer<Map<String, BedrockBoneAnimation.Transform>> finish) {
        if (!collecting) {
            run(prepare, finish);
            return;
        }
        if (BATCHED.add(avatar)) {
            // The avatar's first pose this frame is sampled in parallel
            JOBS.add(new Job(prepare.get(), finish, null));
        } else {
            // Further poses of the same avatar run serially after the parallel samples
            JOBS.add(new Job(null, finish, () -> run(prepare, finish)));
        }
    }

    private static void run(Supplier<BedrockPlayerSkins.PendingPose> prepare, Consumer<Map<String, BedrockBoneAnimation.Transform>> finish) {
        final BedrockPlayerSkins.PendingPose pending = prepare.get();
        pending.sample();
        finish.accept(pending.finish());
    }

    /// @param localPlayer the local player's uuid; if its body was batched this frame,
    ///                    the first-person sample is not taken
    /// @param firstPerson supplies the first-person sample, or `null` for none
    public static void end(@Nullable final UUID localPlayer, final Supplier<@Nullable Runnable> firstPerson) {
        collecting = false;
        // Copy the jobs and clear the shared state before any handler runs, so a throwing handler
        // still leaves the next frame empty.
        final List<Job> jobs = List.copyOf(JOBS);
        // Read before BATCHED is cleared on the next line.
        final boolean bodySampled = localPlayer != null && BATCHED.contains(localPlayer);
        JOBS.clear();
        BATCHED.clear();

        final List<Runnable> samples = new ArrayList<>();
        for (Job job : jobs) {
            if (job.pending != null) samples.add(job.pending::sample);
        }
        // The supplier is only called when the local body was not batched.
        final Runnable hands = bodySampled ? null : firstPerson.get();
        if (hands != null) samples.add(hands);
        // A frame with no poses and no first-person sample skips all remaining work.
        if (samples.isEmpty() && jobs.isEmpty()) return;

        runTogether(samples);

        // Handlers run on the calling thread in order. One throwing handler must not
        // strand the rest with their poses still unfinished
        RuntimeException failure = null;
        for (Job job : jobs) {
            try {
                if (job.serial != null) job.serial.run();
                else job.finish.accept(job.pending.finish());
            } catch (RuntimeException error) {
                // The first failure is rethrown after every job has run, and later ones are
                // attached as suppressed.
                if (failure == null) failure = error;
                else failure.addSuppressed(error);
            }
        }
        if (failure != null) throw failure;
    }

    static void runTogether(final List<? extends Runnable> samples) {
        if (EXECUTOR == null || samples.size() < 2) {
            // Nothing to overlap, or no worker threads
            for (Runnable sample : samples) sample.run();
            return;
        }
        final List<CompletableFuture<Void>> extra = new ArrayList<>();
        for (int i = 1; i < samples.size(); i++) {
            extra.add(CompletableFuture.runAsync(samples.get(i), EXECUTOR));
        }
        // The calling thread takes the first sample itself
        samples.getFirst().run();
        // Wait for the worker samples
        for (CompletableFuture<Void> sampled : extra) sampled.join();
    }

    private record Job(BedrockPlayerSkins.@Nullable PendingPose pending, Consumer<Map<String, BedrockBoneAnimation.Transform>> finish, @Nullable Runnable serial) {
    }
}
