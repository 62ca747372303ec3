/*
 * Wraps a protobuf payload builder in an IMData envelope with an id, a type code and a timestamp.
 * It serializes the envelope and sends it as a binary WebSocket frame.
 */
package com.lc.ibps.socket.netty.utils;

import cn.hutool.core.date.SystemClock;

import com.google.protobuf.GeneratedMessageV3;
import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyMessageUtils {
    private static final Logger logger = LoggerFactory.getLogger(NettyMessageUtils.class);

    /**
     * Catches only exceptions thrown while building or queuing the frame, such as a builder that
     * does not match the type. Write failures after queuing show up on the returned future, which
     * is ignored here.
     */
    public static void sendMessage(ChannelHandlerContext ctx, String id, NettyConstants.DataType type, GeneratedMessageV3.Builder data){
        try {
            ctx.channel().writeAndFlush(wrappedBinary(id, type, data));
        } catch (Exception e) {
            logger.error("消息推送失败",e);
        }
    }

    /**
     * The builder must match type: InitData for INIT_PARAM and MsgData for MSG_PARAM, otherwise
     * the cast throws ClassCastException.
     */
    public static BinaryWebSocketFrame wrappedBinary(String id, NettyConstants.DataType type, GeneratedMessageV3.Builder data) {
        IMDataProto.IMData.Builder imData = IMDataProto.IMData.newBuilder();
        if(StringUtils.isNotBlank(id)){
            imData.setId(id);
        }

        switch (type){
            case INIT_PARAM:
                imData.setInitData((IMDataProto.IMData.InitData.Builder) data);
                break;
            case MSG_PARAM:
                imData.setMsgData((IMDataProto.IMData.MsgData.Builder) data);
                // For messages, the id of the inner MsgData overrides the id argument, even when
                // that argument is not blank.
                imData.setId(imData.getMsgData().getId());
                break;
            // Any other type sends only the id, type and timestamp, and data is ignored.
            default:
                break;
        }
        imData.setType(type.getCode());
        imData.setTimestamp(SystemClock.now());

        ByteBuf byteData = Unpooled.buffer();
        byteData.writeBytes(imData.build().toByteArray());

        return new BinaryWebSocketFrame(byteData);
    }
}
