/*
 * Handles one client connection: it registers the channel, turns an HTTP upgrade on a single-token
 * path into a WebSocket handshake, and has IWebSocketService check the token. It then answers with
 * an INIT_PARAM message carrying the server's timing settings and the access verdict. Later IMData
 * messages are dispatched on the shared pool as replies, business messages or heartbeats. Idle
 * timeout, denial and exceptions all close the channel, and channelInactive then unregisters it
 * and tells the service. The handshaker and userId fields hold per-connection state, so each
 * channel needs its own instance.
 */
package com.lc.ibps.socket.netty.server;

import cn.hutool.core.date.SystemClock;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.conf.NettyServerConf;
import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.netty.constant.NettyConstants.DataType;
import com.lc.ibps.socket.netty.utils.NettyMessageUtils;
import com.lc.ibps.socket.proto.IMDataProto.IMData;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseWebSocketServerHandler extends SimpleChannelInboundHandler<Object> {

	private static final Logger logger = LoggerFactory.getLogger(BaseWebSocketServerHandler.class);

	private WebSocketServerHandshaker handshaker;

	/**
	 * 业务处理服务接口
	 */
	private IWebSocketService busHandle;
	
	/**
	 * 服务配置
	 */
	private final NettyServerConf nettyServerConf;

	/**
	 * 用户id
	 */
	private String userId;
	
	public BaseWebSocketServerHandler(IWebSocketService busHandle, NettyServerConf nettyServerConf) {
		this.busHandle = busHandle;
		this.nettyServerConf = nettyServerConf;
	}
	

	/**
	 * 客户端连接
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// Keyed by the channel's long id text, the same id later passed to accessCheck and
		// channelClose, so the service can match its records to this entry.
		NettyConstants.CHANNEL_MAP.put(ctx.channel().id().asLongText(), ctx);
		if (logger.isDebugEnabled()) {
			logger.debug("客户端与服务端连接开启：channel:{},timeStamp:{}", ctx.channel(), SystemClock.now());
		}
	}

	/**
	 * 客户端断开连接
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		ctx.close();
		NettyConstants.CHANNEL_MAP.remove(ctx.channel().id().asLongText());
		busHandle.channelClose(ctx.channel().id().asLongText());
		if (logger.isDebugEnabled()) {
			logger.debug("客户端与服务端连接关闭：channel:{},timeStamp:{}", ctx.channel(), SystemClock.now());
		}
	}
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			IdleStateEvent event = (IdleStateEvent) evt;
			// Only ALL_IDLE closes the channel, meaning neither a read nor a write happened within
			// the idle window; reader-only and writer-only idle events are just passed on.
			if (event.state().equals(IdleState.ALL_IDLE)) {
				ctx.close();
				if (logger.isDebugEnabled()) {
					logger.debug("客户端与服务端长时间无心跳关闭连接：channel:{},timeStamp:{}", ctx.channel(), SystemClock.now());
				}
				
			}
		}
		super.userEventTriggered(ctx, evt);
	}

	/**
	 * 连接消息处理
	 * @param ctx
	 * @param msg
	 * @throws Exception
	 */
	@Override
	public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("msg => {}", msg);
		}
		// 处理protobuf数据
		if (msg instanceof IMData) {
			// 处理连接消息
			handleWebSocketFrame(ctx, (IMData) msg);
		}
		// 处理HTTP请求消息
		else if (msg instanceof FullHttpRequest) {
			// 处理HTTP请求消息
			handleHttpRequest(ctx, (FullHttpRequest) msg);
		}
		// 处理关闭消息
		else if (msg instanceof WebSocketFrame){
			WebSocketFrame frame = (WebSocketFrame) msg;
			// 判断是否关闭链路的指令
			if (frame instanceof CloseWebSocketFrame) {
				// SimpleChannelInboundHandler releases msg after channelRead0 returns, so the
				// close frame is retained to stay valid while the handshaker echoes it and closes
				// the channel.
				handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
				return;
			}
		} else if (msg instanceof String){
			ctx.channel().writeAndFlush(new TextWebSocketFrame((String) msg));
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}

	/**
	 * 处理http请求消息
	 * @param ctx
	 * @param req
	 * @throws Exception
	 */
	private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
		// 如果HTTP解码失败或不是websocket升级请求，返回HTTP异常
		if (!req.decoderResult().isSuccess() || (!"websocket".equalsIgnoreCase(req.headers().get("Upgrade")))) {
			// Both a failed HTTP decode and a request lacking Upgrade: websocket get a plain 400.
			respErrorCode(ctx, req, HttpResponseStatus.BAD_REQUEST);
			return;
		}
		// 获取URI
		String reqUri = req.uri();
		if (logger.isDebugEnabled()) {
			logger.debug("URI: {}", req.uri());
		}
		// 判定URI有效性
		if (StringUtils.isBlank(reqUri) || reqUri.length() <= 1) {
			respErrorCode(ctx, req, NettyConstants.URI_BAD_REQUEST);
			return;
		}
		// 获取参数并校验
		int questionMarkIdx = reqUri.indexOf("?");
		if (questionMarkIdx != -1) {
			// Drops the leading slash and any query, e.g. "/abc123?x=1" becomes "abc123".
			reqUri = reqUri.substring(1, questionMarkIdx);
		} else {
			reqUri = reqUri.substring(1);
		}
		// split drops trailing empty strings, so "abc/" yields one element and is accepted, while
		// "a/b" yields two and is rejected; "/?x=1" leaves an empty string, which fails the blank
		// check.
		String[] params = reqUri.split("/");
		if (logger.isDebugEnabled()) {
			logger.debug("params[0] => {}", params[0]);
		}
		// 判定参数有效性，要求路径中只有一个非空的token
		if (params.length != 1 || StringUtils.isBlank(params[0])) {
			respErrorCode(ctx, req, NettyConstants.PARAM_BAD_REQUEST);
			return;
		}
		// 构造websocket握手处理器
		String host = req.headers().get(HttpHeaderNames.HOST);
		WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(
				new StringBuffer("ws://").append(host).append(req.uri()).toString(), null, true);
		
		handshaker = wsFactory.newHandshaker(req);
		if (handshaker == null) {
			// newHandshaker returns null for an unsupported WebSocket version; the client then
			// gets only the version-unsupported response, with no init message.
			WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
		} else {
			handshaker.handshake(ctx.channel(), req);
			IMData.InitData.Builder initData = IMData.InitData.newBuilder();
			initData.setHeartbeatMS(nettyServerConf.getHeartbeatMS());
			initData.setTimeoutMS(nettyServerConf.getTimeoutMS());
			initData.setReconnectMaxNum(nettyServerConf.getReconnectMaxNum());
			initData.setReconnectMS(nettyServerConf.getReconnectMS());
			try {
				// 用户接入校验
				userId = busHandle.accessCheck(params[0], ctx, req,ctx.channel().id().asLongText());
				// A blank or null userId denies access; if accessCheck throws, this line is
				// skipped and allowAccess keeps its protobuf default of false, so the client is
				// denied too.
				initData.setAllowAccess(StringUtils.isNotBlank(userId));
			} catch (Exception e) {
				// 异常时不允许接入
				logger.error("用户校验异常：channel:{},timeStamp:{}", ctx.channel(), SystemClock.now(), e);
			} finally {
				// 给客户端回应
				NettyMessageUtils.sendMessage(ctx, null, DataType.INIT_PARAM, initData);
				// 不允许登录，关闭链路
				if (!initData.getAllowAccess()) {
					// The init reply is sent before this check, so a denied client receives
					// allowAccess=false before the close frame.
					handshaker.close(ctx.channel(), new CloseWebSocketFrame());
				}
			}
		}
	}
	
	private void respErrorCode(ChannelHandlerContext ctx, FullHttpRequest req, HttpResponseStatus status){
		IMData.InitData.Builder initData = IMData.InitData.newBuilder();
		// Set explicitly so the message sent ahead of the HTTP error states that access is denied.
		initData.setAllowAccess(false);
		NettyMessageUtils.sendMessage(ctx, null, DataType.INIT_PARAM, initData);
		// The given status becomes the HTTP status; for example, URI_BAD_REQUEST answers with code
		// 4001.
		sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status));
	}

	/**
	 * 业务消息处理
	 * @param ctx
	 * @param imData
	 */
	private void handleWebSocketFrame(ChannelHandlerContext ctx, IMData imData) {
		if(logger.isDebugEnabled()){
			logger.debug("消息：{},时间：{},channel:{},当前连接数：{}", imData.toString(), SystemClock.now(), ctx.channel(), NettyConstants.CHANNEL_MAP.size());
		}
		// Business work runs off the event loop. The pool has no queue and at most 100 threads; a
		// task submitted while all 100 are busy runs here on the event loop instead.
		NettyConstants.MSG_HANDLE_THREAD_POOL.execute(() -> {
			try{
				// 类型取值见 DataType 的 code
				switch (imData.getType()) {
					// 收到应答消息
					case 3:
						// Type 3 is a client reply; its id and the receive time go to the service.
						busHandle.answer(imData.getId(), SystemClock.now());
						break;
					// 消息处理
					case 2:
						// Type 2 is processed with the userId set during the handshake; a
						// RESP_PARAM ack carrying the same id follows only if handle returns
						// without throwing.
						busHandle.handle(ctx, imData.getMsgData(),userId);
						NettyMessageUtils.sendMessage(ctx, imData.getId(), DataType.RESP_PARAM, null);
						break;
					// 心跳
					case 4:
						// 把消息返回给客户端
						ByteBuf byteData = Unpooled.buffer();
						// Type 4, the heartbeat, is reserialized and echoed unchanged as a binary
						// frame.
						byteData.writeBytes(imData.toByteArray());
						BinaryWebSocketFrame frame = new BinaryWebSocketFrame(byteData);
						ctx.channel().writeAndFlush(frame);
						break;
					default:
						break;
				}
			}catch (Exception e){
				// Exceptions are logged and swallowed, so a failing message does not close the
				// connection.
				logger.error("用户：{},消息处理异常：", userId, e);
			}

		});
	}

	/**
	 * http应答处理（非ws http应答）
	 * @param ctx
	 * @param req
	 * @param res
	 */
	private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, FullHttpResponse res) {
		// 如果返回状态码不是OK，则通知内容，并关闭连接。
		if (res.status().code() != 200) {
			// For a non-200 status, the body is the status text, e.g. "4002 Request parameter
			// exception!!!"; the temporary buffer is released because writeBytes copies its bytes.
			ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8);
			res.content().writeBytes(buf);
			buf.release();
			HttpUtil.setContentLength(res, res.content().readableBytes());
		}
		// 发送应答
		ChannelFuture f = ctx.channel().writeAndFlush(res);
		// 如果是非Keep-Alive，关闭连接
		if (!HttpUtil.isKeepAlive(req) || res.status().code() != 200) {
			// Error responses always close after the write completes, as do successful ones when
			// the request is not keep-alive.
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// The stack trace goes to standard error rather than the logger; closing the channel then
		// runs the normal disconnect cleanup.
		cause.printStackTrace();
		ctx.close();
	}
}
