/*
 * Guards a Netty pipeline against traffic after shutdown. Once a close is requested, inbound
 * messages are released instead of forwarded, and isClosed lets other code check the channel and
 * this flag through the pipeline.
 */
package net.draberia.viabedrock.netty;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

public class DisconnectHandler extends ChannelDuplexHandler{

    public static final String NAME = "viabedrock-disconnect-handler";
    private boolean calledDisconnect = false;
    private boolean closed = false;

    /**
     * Returns true when the channel is shut or the pipeline's handler has seen a close; with no
     * handler in the pipeline, only the channel state counts.
     */
    public static boolean isClosed(final ChannelHandlerContext ctx) {
        final DisconnectHandler disconnectHandler = ctx.pipeline().get(DisconnectHandler.class);
        return !ctx.channel().isOpen() || (disconnectHandler != null && disconnectHandler.closed);
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        if (this.closed || !ctx.channel().isOpen()) {
            // The message stops at this handler, so it is released here because nothing further
            // down would free it.
            ReferenceCountUtil.release(msg);
        } else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void close(final ChannelHandlerContext ctx, final ChannelPromise promise) throws Exception {
        this.closed = true;

        // The first close on an active channel goes out as a disconnect. Any later close, or a
        // close on an inactive channel, passes on as a real close.
        if (ctx.channel().isActive() && !this.calledDisconnect) {
            this.calledDisconnect = true;
            ctx.disconnect(promise);
        } else {
            super.close(ctx, promise);
        }
    }

}
