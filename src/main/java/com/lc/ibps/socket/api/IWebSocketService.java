package com.lc.ibps.socket.api;

import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

/**
 * websocket处理服务接口
 *
 */
public interface IWebSocketService {
    /**
     * 接入校验
     */
    public String accessCheck(String token, ChannelHandlerContext ctx, FullHttpRequest httpRequest,String channelId);

    /**
     * 消息处理
     */
    public void handle(ChannelHandlerContext ctx, IMDataProto.IMData.MsgData message,String userId);

    /**
     * 应答消息
     *
     * @param id         这里是上行消息ID
     * @param timeStamp 处理时间
     */
    public void answer(String id, long timeStamp);

    /**
     * 客户端与服务端连接关闭
     */
    public void channelClose(String channelId);
}
