/*
 * Reads the socket.* settings from the Spring Environment, falling back to built-in defaults, and
 * packs them with the server's SSL settings and bind address into a NettyServerConf. Once the bean
 * is initialized, it starts the Netty WebSocket server with the injected IWebSocketService. The
 * server starts only when socket.enabled is present and true. The getters reread the Environment
 * on every call, so the conf holds the values seen at startup.
 */
package com.lc.ibps.socket.init;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.conf.NettyServerConf;
import com.lc.ibps.socket.netty.server.NettyServer;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class NettySocketComponent {
	
	public final static String enabledKey = "socket.enabled";
	
	public final static String portKey = "socket.port";
	
    private IWebSocketService socketService;
    @Autowired
    public void setSocketService(IWebSocketService socketService) {
        this.socketService = socketService;
    }
    
    private Environment env;
    @Autowired
    public void setEnv(Environment env) {
		this.env = env;
	}
    
    private ServerProperties serverProperties;
    @Autowired
    public void setServerProperties(ServerProperties serverProperties) {
  		this.serverProperties = serverProperties;
	}
	
	/**
	 * 是否启用
	 * @return
	 */
	public boolean isEnabled(){
		// An absent key means disabled, so the server stays off unless socket.enabled=true is set
		// explicitly.
		if(this.env.containsProperty(enabledKey)){
    		return this.env.getProperty(enabledKey, Boolean.class, false);
    	}
		return false;
	}
    
	/**
	 * Fallback port when socket.port is unset: no property gives 5888, and socket.port=6000 gives
	 * 6000.
	 */
	private int port = 5888;
    
	/**
	 * netty server端端口
	 * @return
	 */
    public int getPort(){
    	if(this.env.containsProperty(portKey)){
    		return this.env.getProperty(portKey, Integer.class, this.port);
    	}
    	return port;
    }
    
    /* 心跳间隔（毫秒） */
    public final static String heartbeatMSKey = "socket.heartbeat-millis";
    private Integer heartbeatMS = 3000;
    public Integer getHeartbeatMS(){
    	if(this.env.containsProperty(heartbeatMSKey)){
    		return this.env.getProperty(heartbeatMSKey, Integer.class, this.heartbeatMS);
    	}
    	return this.heartbeatMS;
    }
    
    /* 超时时间m（超时仍然没有读或写判定为连接超时） */
    public final static String timeoutMSKey = "socket.timeout-millis";
    private Integer timeoutMS = 30000;
    public Integer getTimeoutMS(){
    	if(this.env.containsProperty(timeoutMSKey)){
    		return this.env.getProperty(timeoutMSKey, Integer.class, this.timeoutMS);
    	}
    	return this.timeoutMS;
    }
    
    /* 客户端重连最大尝试次数 */
    public final static String reconnectMaxNumKey = "socket.reconnect-max-num";
    private Integer reconnectMaxNum = 10;
    public Integer getReconnectMaxNum(){
    	if(this.env.containsProperty(reconnectMaxNumKey)){
    		return this.env.getProperty(reconnectMaxNumKey, Integer.class, this.reconnectMaxNum);
    	}
    	return this.reconnectMaxNum;
    }
    
    /* 重连间隔（毫秒） */
    public final static String reconnectMSKey = "socket.reconnect-millis";
    private Integer reconnectMS = 3000;
    public Integer getReconnectMS(){
    	if(this.env.containsProperty(reconnectMSKey)){
    		return this.env.getProperty(reconnectMSKey, Integer.class, this.reconnectMS);
    	}
    	return this.reconnectMS;
    }
    
    /**
     * 初始化netty组件
     */
    @PostConstruct
    public void initNettyComponent() {
    	// @PostConstruct runs after all setter injections, so socketService, env and
    	// serverProperties are already set here; when disabled, no server is started.
    	if(isEnabled()){
    		// genNettyServerConf is called directly, and this class is a @Component rather than a
    		// @Configuration, so the call builds a fresh NettyServerConf instead of returning the
    		// container's bean.
    		NettyServer.start(socketService, genNettyServerConf());
    	}
    }


    /**
     * netty服务参数配置
     */
    @Bean
    public NettyServerConf genNettyServerConf(){
    	// SSL comes from Spring Boot's server.ssl settings, while the port and timing values come
    	// from the socket.* keys above.
    	NettyServerConf conf = new NettyServerConf(this.serverProperties.getSsl(), this.getPort(), this.getHeartbeatMS(), this.getTimeoutMS(), this.getReconnectMaxNum(), this.getReconnectMS());
    	// server.address, when set, limits the interfaces the server binds.
    	conf.setAddress(this.serverProperties.getAddress());
    	return conf;
    }
}
