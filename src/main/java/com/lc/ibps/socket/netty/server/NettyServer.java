/*
 * Starts the Netty server on a new thread and returns at once, with a boss group that accepts
 * connections and a work group that serves them. Each child channel is set up by ChannelHandler.
 * The thread then blocks until the server channel closes and shuts down both event loop groups.
 * Bind and startup errors are only logged, never passed to the caller.
 */
package com.lc.ibps.socket.netty.server;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.conf.NettyServerConf;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NettyServer {


    private static final Logger logger = LoggerFactory.getLogger(NettyServer.class);

    private NettyServer() {}

    /**
     * Returns at once; the server runs on its own thread. A null conf falls back to port 8888 on
     * the loopback address and a 30000 ms (30 s) idle timeout.
     */
    public static void start(IWebSocketService wsService, NettyServerConf conf) {
        if(conf == null){
            conf = new NettyServerConf();
            conf.setPort(8888);
            conf.setTimeoutMS(30000);
            conf.setHeartbeatMS(3000);
            conf.setReconnectMaxNum(30);
            conf.setReconnectMS(3000);
            // Without settings the server is only reachable from this machine.
            conf.setAddress(InetAddress.getLoopbackAddress());
        }
        // The lambda needs an effectively final variable, and conf may have been reassigned above.
        NettyServerConf finalConf = conf;

        new Thread(() -> {
            if (logger.isInfoEnabled()) {
                logger.info("--------------------------> Netty 服务初始化 <--------------------------");
            }
            EventLoopGroup bossGroup = new NioEventLoopGroup();
            EventLoopGroup workGroup = new NioEventLoopGroup();
            try{
                ServerBootstrap bootstrap = new ServerBootstrap();
                bootstrap.group(bossGroup, workGroup)
                        .channel(NioServerSocketChannel.class)
                        .childHandler(new ChannelHandler(wsService, finalConf))
                        .option(ChannelOption.SO_BACKLOG, 2048)
                        .option(ChannelOption.SO_REUSEADDR, true)
                        .option(ChannelOption.SO_RCVBUF, 1024 * 10)
                ;
                bootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator());
                if (logger.isInfoEnabled()) {
                    logger.info("--------------------------> Netty (port:{}) 启动 <--------------------------", finalConf.getPort());
                }
                // sync waits for the bind, so a port already in use throws here and ends up in the
                // catch below.
                Channel ch = bootstrap.bind(new InetSocketAddress(finalConf.getAddress(), finalConf.getPort())).sync().channel();
                // Keeps this thread alive until the server channel is closed.
                ch.closeFuture().sync();
            } catch (Exception e) {
                logger.error("netty启动异常：", e);
            } finally {
                // Runs on both success and failure, so the event loop threads are released even
                // when bind fails.
                bossGroup.shutdownGracefully();
                workGroup.shutdownGracefully();
            }
        }).start();

    }
}
