package net.minecraft.network;

import java.util.concurrent.Executor;

// Stand-in for the game's class PacketProcessor (plain: runs handed tasks at once).
public class PacketProcessor implements Executor {
    @Override
    public void execute(final Runnable task) {
        task.run();
    }
}
