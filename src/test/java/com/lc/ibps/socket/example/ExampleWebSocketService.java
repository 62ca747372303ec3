package com.lc.ibps.socket.example;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.netty.constant.NettyConstants.DataType;
import com.lc.ibps.socket.netty.utils.NettyMessageUtils;
import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * The example host's business side: tokens map to users through example.users.&lt;token&gt;, and
 * each message is pushed to every other connected channel.
 */
@Service
public class ExampleWebSocketService implements IWebSocketService {

    private static final Logger logger = LoggerFactory.getLogger(ExampleWebSocketService.class);

    private final Environment env;

    public ExampleWebSocketService(Environment env) {
        this.env = env;
    }

    @Override
    public String accessCheck(String token, ChannelHandlerContext ctx, FullHttpRequest httpRequest, String channelId) {
        return env.getProperty("example.users." + token);
    }

    @Override
    public void handle(ChannelHandlerContext ctx, IMDataProto.IMData.MsgData message, String userId) {
        logger.info("message from {}: {}", userId, message);
        NettyConstants.CHANNEL_MAP.values().stream().filter(other -> other != ctx)
                .forEach(other -> NettyMessageUtils.sendMessage(other, null, DataType.MSG_PARAM, message.toBuilder()));
    }

    @Override
    public void answer(String id, long timeStamp) {
        logger.info("answered {} at {}", id, timeStamp);
    }

    @Override
    public void channelClose(String channelId) {
        logger.info("channel closed {}", channelId);
    }
}
