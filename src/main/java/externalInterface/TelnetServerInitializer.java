package externalInterface;

import IO.QISIOServer;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.EventExecutorGroup;

// Pipeline of each telnet connection: text lines in, text replies out, all handled by one shared handler
public class TelnetServerInitializer extends ChannelInitializer<SocketChannel> {

    private static final StringDecoder DECODER = new StringDecoder();
    private static final StringEncoder ENCODER = new StringEncoder();

    // Commands block (GUI latches, polls), so they run on one thread of their own, not on netty's I/O threads;
    // one thread also keeps commands from different connections from running at the same time
    private static final EventExecutorGroup COMMAND_GROUP = new DefaultEventExecutorGroup(1, new DefaultThreadFactory("qps-commands", true));

    private final SslContext sslCtx;
    private final TelnetServerHandler SERVER_HANDLER;

    public TelnetServerInitializer(SslContext sslCtx, QISIOServer qisIO) {
        this.sslCtx = sslCtx;
        this.SERVER_HANDLER = new TelnetServerHandler(qisIO);
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();

        if (sslCtx != null) {
            pipeline.addLast(sslCtx.newHandler(ch.alloc()));
        }

        pipeline.addLast(new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()));
        pipeline.addLast(DECODER);
        pipeline.addLast(ENCODER);
        pipeline.addLast(COMMAND_GROUP, "handler", SERVER_HANDLER);
    }

    public TelnetServerHandler getSERVER_HANDLER() {
        return SERVER_HANDLER;
    }

}
