package com.lc.ibps.socket.netty.handler;

import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

/**
 * Logs each connection's events under this class's logger name. Netty picks SLF4J as its logging
 * backend when a binding is present, so the host's logging.level settings for this package apply.
 */
public class Slf4jLoggingHandler extends LoggingHandler {

    public Slf4jLoggingHandler(LogLevel level) {
        super(Slf4jLoggingHandler.class, level);
    }
}
