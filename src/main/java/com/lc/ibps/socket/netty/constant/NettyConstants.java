/*
 * Process-wide state shared by every connection handler: custom HTTP status codes for rejected
 * upgrade requests, the registry of open channels, the thread pool that runs message handling, and
 * the message type codes. All members are static, so every server channel in the JVM sees the same
 * map and pool. The pool keeps no core threads, so it shrinks to zero after 60 idle seconds.
 */
package com.lc.ibps.socket.netty.constant;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * netty公共属性
 *
 */
public class NettyConstants {

    /**
     * 请求URI异常状态码
     */
    public static final HttpResponseStatus URI_BAD_REQUEST     = new HttpResponseStatus(4001, "Request URI format exception!!!");

    /**
     * 请求参数异常状态码
     */
    public static final HttpResponseStatus PARAM_BAD_REQUEST   = new HttpResponseStatus(4002, "Request parameter exception!!!");

    /**
     * 鉴权异常状态码
     */
    public static final HttpResponseStatus AUTH_BAD_REQUEST    = new HttpResponseStatus(4003, "Request no auth exception!!!");

    /**
     * 连接集合
     */
    public final static Map<String, ChannelHandlerContext> CHANNEL_MAP = new ConcurrentHashMap<>();

    /**
     * 消息处理线程池
     */
    public final static ExecutorService MSG_HANDLE_THREAD_POOL = new ThreadPoolExecutor(0, 100, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());


    /**
     * Jackson writes these constants as objects with their code and name instead of as the
     * constant name. The handler's switch matches the literal codes 3, 2 and 4, so changing a code
     * here also needs the switch changed; the setters mutate the shared constant for the whole
     * JVM.
     */
    @JsonFormat(shape = JsonFormat.Shape.OBJECT)
    public enum DataType {
        /**
         * 心跳参数
         */
        HEART_PARAM(4, "心跳类型"),

        /**
         * 初始化参数
         */
        INIT_PARAM(1, "初始化参数"),

        /**
         * 消息体参数
         */
        MSG_PARAM(2, "消息体参数"),

        /**
         * 应答参数
         */
        RESP_PARAM(3, "应答参数");

        DataType(int code, String name) {
            this.code = code;
            this.name = name;
        }

        private int code;

        private String name;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
