/*
 * Runs each received telnet line through one QPSCommandHandler tied to the given QIS server and
 * writes its reply lines back joined by CRLF. Being sharable, one instance and its command handler
 * may serve several connections.
 */
package externalInterface;

import IO.QISIOServer;

import RenlaTra.CmdStruct;

import application.Globals;

import externalInterface.cmdparser.QPSCommandHandler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

// Runs each line received on a telnet connection as a command and writes back its reply
@Sharable
public class TelnetServerHandler extends SimpleChannelInboundHandler<String> {

    private final QPSCommandHandler qpsCommandHandler;

    public TelnetServerHandler(QISIOServer qisIO) {
        qpsCommandHandler = new QPSCommandHandler();
        qpsCommandHandler.setQisServer(qisIO);
    }

    public QPSCommandHandler getQPSCommandHandler() {
        return qpsCommandHandler;
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, String request) throws Exception {
        CmdStruct cmdStruct;

        // While the application is exiting, the line is answered with a shutdown reply and is not
        // run.
        if (Globals.exitRequested) {
            cmdStruct = QPSCommandHandler.shutdownInProgressResponse(request);
        } else {
            cmdStruct = qpsCommandHandler.execute(request.trim());
        }

        // the reply's last line is the '>' prompt
        String response = String.join("\r\n", cmdStruct.response);
        ChannelFuture future = ctx.writeAndFlush(response);

        // Closing from the write's listener lets the reply reach the client before a kill command
        // ends the connection.
        if (cmdStruct.isKill()) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any pipeline error ends only this connection, after logging.
        Logger.getLogger(TelnetServerHandler.class.getName()).log(Level.WARNING, "Telnet connection closed on error", cause);
        ctx.close();
    }

}
