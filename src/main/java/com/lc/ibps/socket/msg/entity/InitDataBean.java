/*
 * Serializable carrier for the connection settings a client receives at startup: heartbeat and
 * timeout intervals, reconnect limits, whether access is allowed, and a free-form string map. It
 * only holds values; nothing here fills or checks them, so every field may be null.
 */
package com.lc.ibps.socket.msg.entity;

import java.io.Serializable;
import java.util.Map;

public class InitDataBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 心跳间隔（毫秒）
	 */
	private Integer heartbeatMS;
	
	/**
	 * 超时时间m（超时仍然没有读或写判定为连接超时）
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
	
	/**
	 * 允许接入
	 */
	private Boolean allowAccess;

	/**
	 * Extra string key/value pairs; null until set, since no default map is created.
	 */
	private Map<String, String> expand;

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

	public Boolean getAllowAccess() {
		return allowAccess;
	}

	public void setAllowAccess(Boolean allowAccess) {
		this.allowAccess = allowAccess;
	}

	public Map<String, String> getExpand() {
		return expand;
	}

	public void setExpand(Map<String, String> expand) {
		this.expand = expand;
	}
}
