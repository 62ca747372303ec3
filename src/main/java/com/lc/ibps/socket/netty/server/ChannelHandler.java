/*
 * Sets up the Netty pipeline of each accepted socket: optional TLS, debug logging, an idle timer,
 * HTTP codec and aggregation, WebSocket compression, string codecs, varint32 protobuf framing, a
 * decoder that unwraps WebSocket frames, a protobuf decoder for IMData, and finally
 * BaseWebSocketServerHandler, which gets the business service and the config. The SSL context is
 * built once in the constructor and then shared by every channel. initChannel checks the same
 * ssl-enabled condition again to decide whether to add the TLS handler. Key material comes from
 * getKeyManagerFactory, which loads the store through createKeyStore.
 */
package com.lc.ibps.socket.netty.server;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.conf.NettyServerConf;
import com.lc.ibps.socket.netty.handler.Slf4jLoggingHandler;
import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.server.WebServerException;
import org.springframework.util.ResourceUtils;

public class ChannelHandler extends ChannelInitializer<SocketChannel> {
    private static final Logger logger = LoggerFactory.getLogger(ChannelHandler.class);
    private final NettyServerConf nettyServerConf;
    private IWebSocketService busHandle;
    /**
     * Null when TLS is off; initChannel only uses it under the same non-null-and-enabled test, so
     * the two checks must stay in step.
     */
    private final SslContext sslCtx;


    public ChannelHandler(IWebSocketService busHandle, NettyServerConf nettyServerConf) throws SSLException {
        this.nettyServerConf = nettyServerConf;
        this.busHandle = busHandle;

        // TLS is set up only when an ssl block exists and is enabled, and it is limited to the
        // single protocol named below.
        if (Objects.nonNull(nettyServerConf.getSsl()) && nettyServerConf.getSsl().isEnabled()) {
            String prot = "TLSv1.2";

            if(logger.isInfoEnabled()){
                logger.info("--------------------------> Create netty ssl context of {}. <--------------------------", prot);
            }
            KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
            sslCtx = SslContextBuilder.forServer(keyManagerFactory)
                    .protocols(prot)
                    .build();

        } else {
            sslCtx = null;
        }
    }


    /**
     * Returns null when no keystore path is set. Any failure, including the WebServerException
     * from createKeyStore, is rethrown wrapped in an IllegalStateException.
     */
    private KeyManagerFactory getKeyManagerFactory() {
        try {
            if (nettyServerConf.getSsl().getKeyStore() != null && nettyServerConf.getSsl().getKeyStore().length() > 0) {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                char[] keyPassword = nettyServerConf.getSsl().getKeyPassword() != null ? nettyServerConf.getSsl().getKeyPassword().toCharArray() : null;

                // Falls back to the store password when no key password is given. For example, if
                // only keyStorePassword is set, that one value both opens the store and unlocks
                // its keys.
                if (keyPassword == null && nettyServerConf.getSsl().getKeyStorePassword() != null)
                    keyPassword = nettyServerConf.getSsl().getKeyStorePassword().toCharArray();

                keyManagerFactory.init(createKeyStore(), keyPassword);
                return keyManagerFactory;
            }

            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store type defaults to JKS and the provider is optional. The keystore path is resolved
     * through ResourceUtils, so it can be a "classpath:" location, a URL or a file path.
     */
    private KeyStore createKeyStore() {
        try {
            String type = nettyServerConf.getSsl().getKeyStoreType() != null ? nettyServerConf.getSsl().getKeyStoreType() : "JKS";
            KeyStore store = nettyServerConf.getSsl().getKeyStoreProvider() != null ? KeyStore.getInstance(type, nettyServerConf.getSsl().getKeyStoreProvider()) : KeyStore.getInstance(type);
            // The inner catch covers loading failures such as a missing resource, a wrong password
            // or a damaged file. The outer catches cover KeyStore.getInstance rejecting the type
            // or the provider.
            try {
                URL url = ResourceUtils.getURL(nettyServerConf.getSsl().getKeyStore());
                store.load(url.openStream(),nettyServerConf.getSsl().getKeyStorePassword() != null ? nettyServerConf.getSsl().getKeyStorePassword().toCharArray() : null);
                return store;
            } catch (Exception e) {
                throw new WebServerException("Could not load key store ' " + nettyServerConf.getSsl().getKeyStore() + "'", e);
            }
        } catch (KeyStoreException e) {
            throw new WebServerException("Could not load KeyStore for given type and provider", e);
        } catch (NoSuchProviderException e) {
            throw new WebServerException("Could not load KeyStore for given type and provider", e);
        }
    }

    @Override
    protected void initChannel(SocketChannel sc) throws Exception {
        ChannelPipeline pipeline = sc.pipeline();
        if (Objects.nonNull(nettyServerConf.getSsl()) && nettyServerConf.getSsl().isEnabled()) {
            // addFirst puts TLS at the head, so every later handler, the logger included, sees
            // decrypted bytes.
            pipeline.addFirst("ssl", sslCtx.newHandler(sc.alloc())).addLast(new Slf4jLoggingHandler(LogLevel.DEBUG));
        } else {
            pipeline.addFirst(new Slf4jLoggingHandler(LogLevel.DEBUG));
        }

        // The all-idle timer fires when there are no reads or writes for timeoutMS, for example
        // 30000 gives 30 s; a value of 0 turns it off.
        pipeline.addLast("timeout", new IdleStateHandler(0, 0, nettyServerConf.getTimeoutMS(), TimeUnit.MILLISECONDS))
                .addLast("http-codec", new HttpServerCodec())
                .addLast("aggregator", new HttpObjectAggregator(65536))
                .addLast("http-chunked",  new ChunkedWriteHandler())
                .addLast(new WebSocketServerCompressionHandler())
                .addLast(new StringDecoder())
                .addLast(new StringEncoder())
                .addLast("frameDecoder", new ProtobufVarint32FrameDecoder())
                // 将WebSocket帧转换为后续解码器可处理的数据，Ping帧直接回复Pong
                .addLast(new MessageToMessageDecoder<WebSocketFrame>() {
                    @Override
                    protected void decode(ChannelHandlerContext ctx, WebSocketFrame msg, List<Object> out) throws Exception {
                        // MessageToMessageDecoder releases the incoming frame once decode returns,
                        // so a payload passed on must hold its own reference.
                        if (msg instanceof BinaryWebSocketFrame) {
                            ByteBuf buf = msg.content();
                            out.add(buf);
                            // Without this retain, releasing the frame would free the buffer that
                            // the next decoder is about to read.
                            buf.retain();
                        } else if (msg instanceof PingWebSocketFrame) {
                            // Writing through the channel, not ctx, sends the Pong through the
                            // whole outbound pipeline from the tail. The Ping payload is retained
                            // because the frame itself is released afterwards. Nothing is passed
                            // on for a Ping.
                            ctx.channel().writeAndFlush(new PongWebSocketFrame(msg.content().retain()));
                        } else if (msg instanceof TextWebSocketFrame) {
                            String text = ((TextWebSocketFrame) msg).text();
                            out.add(text);
                        } else {
                            // Any other frame type, such as Pong, Close or continuation, goes on
                            // unchanged with an extra reference to balance the automatic release.
                            out.add(msg.retain());
                        }
                    }
                })
                .addLast("protobufDecoder", new ProtobufDecoder(IMDataProto.IMData.getDefaultInstance()))
                .addLast("frameEncoder", new ProtobufVarint32LengthFieldPrepender())
                .addLast("handler", new BaseWebSocketServerHandler(busHandle, nettyServerConf));
    }


}
