/*
 * Mutable holder for the Netty server's settings: SSL, bind address, port, and the heartbeat,
 * timeout and reconnect values that the handler copies into each client's init message. Instances
 * are built by the constructors and adjusted through setters, with no validation.
 */
package com.lc.ibps.socket.netty.conf;

import java.net.InetAddress;

import org.springframework.boot.web.server.Ssl;

/**
 * netty 服务配置
 *
 */
public class NettyServerConf {


    private Ssl ssl;

	/**
	 * Leaves port at 0 and every Integer setting null; the handler unboxes the Integer settings
	 * into protobuf setters, so they must be set before a client connects.
	 */
	public NettyServerConf() {}
	
	public NettyServerConf(int port, Integer heartbeatMS, Integer timeoutMS, Integer reconnectMaxNum, Integer reconnectMS) {
		this.port = port;
		this.heartbeatMS = heartbeatMS;
		this.timeoutMS = timeoutMS;
		this.reconnectMaxNum = reconnectMaxNum;
		this.reconnectMS = reconnectMS;
	}
	
	/**
	 * Delegates to the five-argument constructor and only then stores ssl; no constructor sets
	 * address, so it stays null until setAddress is called.
	 */
	public NettyServerConf(Ssl ssl, int port, Integer heartbeatMS, Integer timeoutMS, Integer reconnectMaxNum, Integer reconnectMS) {
		this(port, heartbeatMS, timeoutMS, reconnectMaxNum, reconnectMS);
		this.ssl = ssl;
	}

	public Ssl getSsl() {
		return ssl;
	}

	public void setSsl(Ssl ssl) {
		this.ssl = ssl;
	}

	/**
	 * Address to bind; null binds every interface.
	 */
	private InetAddress address;

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	private int port;

	/**
 	 * 心跳间隔（毫秒）
 	 */
    private Integer heartbeatMS;

    /**
     * 超时时间（毫秒，超时仍然没有读或写判定为连接超时）
     */
    private Integer timeoutMS;

    /**
     * 客户端重连最大尝试次数
     */
    private Integer reconnectMaxNum;

    /**
     * 重连间隔（毫秒）
     */
    private Integer reconnectMS;
    
    public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public Integer getHeartbeatMS() {
		return heartbeatMS;
	}

	public void setHeartbeatMS(Integer heartbeatMS) {
		this.heartbeatMS = heartbeatMS;
	}

	public Integer getTimeoutMS() {
		return timeoutMS;
	}

	public void setTimeoutMS(Integer timeoutMS) {
		this.timeoutMS = timeoutMS;
	}

	public Integer getReconnectMaxNum() {
		return reconnectMaxNum;
	}

	public void setReconnectMaxNum(Integer reconnectMaxNum) {
		this.reconnectMaxNum = reconnectMaxNum;
	}

	public Integer getReconnectMS() {
		return reconnectMS;
	}

	public void setReconnectMS(Integer reconnectMS) {
		this.reconnectMS = reconnectMS;
	}
}
