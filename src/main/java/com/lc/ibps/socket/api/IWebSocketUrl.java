package com.lc.ibps.socket.api;

import java.util.List;

/**
 * websocket路由服务接口
 *
 */
public interface IWebSocketUrl {
    /**
     * 获取服务地址
     */
    public List<String> getWsUrls();
}
