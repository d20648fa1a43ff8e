/*
 * Runs a Netty TCP server on a fixed port, optionally over TLS with a self-signed certificate, and
 * hands each accepted connection to a TelnetServerInitializer built around the QISIOServer given
 * to the constructor. run() starts the server on the calling thread and blocks until the listening
 * channel closes, and shutdownServer stops both event loop groups. All state is static, so xXmain
 * uses whichever qisIO the latest constructor stored, or null if none has run.
 */
package externalInterface;

import IO.QISIOServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.net.BindException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TelnetServer implements Runnable  {


    /**
     * Fixed when the class loads: the property only has to be present, and any value, even empty,
     * turns TLS on.
     */
    static final boolean SSL = System.getProperty("ssl") != null;
    static int PORT = 9822;

    private static QISIOServer qisIO;
    private static TelnetServerInitializer telnetServerInitializer;
    private static EventLoopGroup bossGroup;
    private static EventLoopGroup workerGroup;

    public TelnetServer(QISIOServer qisIO) {

        TelnetServer.qisIO = qisIO;
    

    }

    public static void xXmain(String[] args) throws Exception {//Can be run directly from a main class
        // Configure SSL.

        final SslContext sslCtx;
        if (SSL) {
            SelfSignedCertificate ssc = new SelfSignedCertificate();
            sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
        } else {
            sslCtx = null;
        }

        telnetServerInitializer = new TelnetServerInitializer(sslCtx, qisIO);
        // One boss thread accepts connections, and the worker group uses Netty's default thread
        // count to serve them.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(telnetServerInitializer);
            // The first sync waits for the bind and rethrows its failure. closeFuture().sync()
            // then blocks this thread until the server channel closes.
            b.bind(PORT)
                    .addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                           if(future.isSuccess() == false && future.cause() instanceof BindException){
                            }
                        }
                    })
                    .sync()
                    .channel().closeFuture().sync();
        } finally {
            // Runs on a normal close and on a failed bind alike, without waiting for termination.
            shutdownServer(false);
        }
    }

    public static void shutdownServer(boolean block) {
        // Returns early if the server was never started.
        if(bossGroup == null || workerGroup == null) {
            return;
        }
        // true waits for the boss group, then the worker group, to terminate; false only requests
        // it.
        if(block){
            try {
                bossGroup.shutdownGracefully().sync();
                workerGroup.shutdownGracefully().sync();
            } catch (InterruptedException ex) {
                Logger.getLogger(TelnetServer.class.getName()).log(Level.FINE, "Telnet server shutdown interrupted");
            }
        } else {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    @Override
    public void run() {
        try {
            xXmain(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until xXmain has run.
     */
    public static TelnetServerInitializer getTelnetServerInitializer() {
        return telnetServerInitializer;
    }



}
