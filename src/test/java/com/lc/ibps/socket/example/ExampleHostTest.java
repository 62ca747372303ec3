package com.lc.ibps.socket.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.proto.IMDataProto.IMData;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The server's features through the example host: Spring starts NettySocketComponent, which
 * starts NettyServer with ExampleWebSocketService.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {
        "socket.port=5891", "socket.heartbeat-millis=1000", "socket.timeout-millis=3000",
        "socket.reconnect-max-num=5", "socket.reconnect-millis=2000",
        "logging.level.com.lc.ibps.socket.netty.handler=DEBUG"})
@ExtendWith(OutputCaptureExtension.class)
class ExampleHostTest {

    static final String URL = "ws://127.0.0.1:5891/";

    @SpyBean
    ExampleWebSocketService service;

    static IMData message(int type, String id) {
        return IMData.newBuilder().setType(type).setId(id).build();
    }

    @Test
    void acceptedTokenGetsInitWithTheConfiguredTimings(CapturedOutput output) throws Exception {
        WsClient client = new WsClient(URL + "alice-token");
        IMData init = client.next(IMData.class);
        assertEquals(1, init.getType());
        assertEquals(ServerStartsTest.init(1000, 3000, 5, 2000), init.getInitData());
        verify(service).accessCheck(eq("alice-token"), any(), any(), anyString());
        assertTrue(output.getOut().contains("Slf4jLoggingHandler") && output.getOut().contains("ACTIVE"));
    }

    @Test
    void refusedOrFailingAccessCheckGetsInitWithoutAccessThenClose() throws Exception {
        doThrow(new IllegalStateException("check failed")).when(service).accessCheck(eq("failing-token"), any(), any(), anyString());
        for (String token : new String[] {"unknown-token", "failing-token"}) {
            WsClient client = new WsClient(URL + token);
            IMData init = client.next(IMData.class);
            assertEquals(1, init.getType());
            assertFalse(init.getInitData().getAllowAccess());
            client.next(Integer.class);
        }
    }

    static String exchange(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 5891)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void badRequestsGetHttpErrorsAndAreClosed() throws Exception {
        String upgrade = " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n";
        String plain = exchange("GET /alice-token HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(plain.startsWith("HTTP/1.1 400 ") && plain.endsWith("\r\n\r\n400 Bad Request"), plain);
        String root = exchange("GET /" + upgrade);
        assertTrue(root.startsWith("HTTP/1.1 4001 ") && root.endsWith("\r\n\r\n4001 Request URI format exception!!!"), root);
        String twoSegments = exchange("GET /a/b" + upgrade);
        assertTrue(twoSegments.startsWith("HTTP/1.1 4002 ") && twoSegments.endsWith("\r\n\r\n4002 Request parameter exception!!!"), twoSegments);
    }

    @Test
    void sentMessageIsHandledAcknowledgedAndPushedToTheOthers() throws Exception {
        WsClient alice = new WsClient(URL + "alice-token");
        WsClient bob = new WsClient(URL + "bob-token");
        alice.next(IMData.class);
        bob.next(IMData.class);
        IMData.MsgData msgData = IMData.MsgData.newBuilder().setId("m1").setContent("hello").build();
        alice.send(message(2, "m1").toBuilder().setMsgData(msgData).build());

        IMData ack = alice.next(IMData.class);
        assertEquals(3, ack.getType());
        assertEquals("m1", ack.getId());
        verify(service).handle(any(), eq(msgData), eq("alice"));
        IMData pushed = bob.next(IMData.class);
        assertEquals(2, pushed.getType());
        assertEquals("m1", pushed.getId());
        assertEquals(msgData, pushed.getMsgData());
    }

    @Test
    void messageArrivingWhileAllHundredPoolThreadsAreBusyIsStillHandled() throws Exception {
        CountDownLatch started = new CountDownLatch(101);
        CountDownLatch release = new CountDownLatch(1);
        doAnswer(call -> {
            started.countDown();
            return release.await(20, TimeUnit.SECONDS);
        }).when(service).handle(any(), any(), eq("alice"));
        WsClient client = new WsClient(URL + "alice-token");
        client.next(IMData.class);
        for (int i = 0; i < 101; i++) {
            client.send(message(2, "m" + i));
        }
        boolean allStarted = started.await(10, TimeUnit.SECONDS);
        release.countDown();
        assertTrue(allStarted);
        for (int i = 0; i < 101; i++) {
            assertEquals(3, client.next(IMData.class).getType());
        }
    }

    @Test
    void answerIsPassedOnAndHeartbeatComesBackWhole() throws Exception {
        WsClient client = new WsClient(URL + "alice-token");
        client.next(IMData.class);
        client.send(message(3, "m2"));
        verify(service, timeout(5000)).answer(eq("m2"), anyLong());

        IMData heartbeat = message(4, "hb").toBuilder().setTimestamp(42).build();
        client.send(heartbeat);
        assertEquals(heartbeat, client.next(IMData.class));
    }

    @Test
    void textIsEchoedAndPingAnsweredWithPong() throws Exception {
        WsClient client = new WsClient(URL + "alice-token");
        client.next(IMData.class);
        client.ws.sendText("hi there", true).join();
        assertEquals("hi there", client.next(String.class));
        client.ws.sendPing(ByteBuffer.wrap("ping-data".getBytes(StandardCharsets.UTF_8))).join();
        assertEquals("pong:ping-data", client.next(String.class));
    }

    @Test
    void closeFrameIsAnsweredAndDroppedLinkIsForgotten() throws Exception {
        for (boolean drop : new boolean[] {false, true}) {
            WsClient client = new WsClient(URL + "alice-token");
            client.next(IMData.class);
            ArgumentCaptor<String> channelId = ArgumentCaptor.forClass(String.class);
            verify(service).accessCheck(eq("alice-token"), any(), any(), channelId.capture());
            assertTrue(NettyConstants.CHANNEL_MAP.containsKey(channelId.getValue()));
            if (drop) {
                client.ws.abort();
            } else {
                client.ws.sendClose(1000, "bye").join();
                assertEquals(1000, client.next(Integer.class));
            }
            verify(service, timeout(5000)).channelClose(channelId.getValue());
            assertFalse(NettyConstants.CHANNEL_MAP.containsKey(channelId.getValue()));
            clearInvocations(service);
        }
    }

    @Test
    void idleLinkIsClosedByTheServer() throws Exception {
        WsClient client = new WsClient(URL + "alice-token");
        client.next(IMData.class);
        long start = System.currentTimeMillis();
        Object end = client.received.poll(10, TimeUnit.SECONDS);
        assertTrue(end instanceof Integer || end instanceof Throwable, String.valueOf(end));
        assertTrue(System.currentTimeMillis() - start >= 2500);
    }
}
