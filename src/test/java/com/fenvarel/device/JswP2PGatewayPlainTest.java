/*
 * Checks the plain login of JswP2PGateway against a GatewayStandIn: the right password gives
 * OnAuthSuccess, a wrong one AUTH_FAIL, and TOO_MUCH_USERS once the user limit drops to 1. Each
 * login call builds a fresh gateway, records it for tearDown and turns the listener callbacks into
 * one queued result. Nothing disconnects a gateway before tearDown, so the first, successful
 * gateway is still open when the third login runs.
 */
package com.fenvarel.device;

import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.ifaces.OnDeviceConnectListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.gateway.GatewayStandIn;

import static org.junit.Assert.*;

/**
 * The plain login (commands 6/7/8) and its errors. The gateway jobs run over the encrypted login in
 * JswP2PGatewayEncryptedTest; after the login the two differ only in the payload encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class JswP2PGatewayPlainTest {
    private static final String PWD = "1234";

    /**
     * Every gateway login creates, including refused ones, so tearDown can disconnect all of them.
     */
    private final List<JswP2PGateway> opened = new ArrayList<>();
    private GatewayStandIn gw;
    private String did;

    @Before
    public void setUp() throws Exception {
        // A new random id per test keeps each test's gateway and its clients apart from those of
        // other tests.
        did = "GW-" + UUID.randomUUID();
        gw = new GatewayStandIn(did, PWD, "4321", false);
    }

    @After
    public void tearDown() {
        // The gateway is closed first, then each client is disconnected.
        gw.close();
        for (JswP2PGateway g : opened) {
            g.disconnect();
        }
    }

    /** Connects with that password; gives "OnAuthSuccess" or the reason of OnConnectFail. */
    private Object login(String password) throws InterruptedException {
        // OnConnectSuccess adds nothing, so only auth success or a failure reason ends the wait.
        final BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        JswP2PGateway g = new JswP2PGateway(did, "Home", password);
        opened.add(g);
        g.connect(new OnDeviceConnectListener() {
            @Override
            public void OnConnectSuccess(JswP2PDevice device) {
            }

            @Override
            public void OnConnectFail(JswP2PDevice device, GeneralResultEnum reason) {
                result.add(reason);
            }

            @Override
            public void OnAuthSuccess(JswP2PDevice device) {
                result.add("OnAuthSuccess");
            }
        });
        // Gives the first reported result; after 15 s with no report it returns null, so the
        // assertion fails instead of hanging.
        return result.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void loginAndLoginErrors() throws Exception {
        assertEquals("OnAuthSuccess", login(PWD));
        assertEquals(GeneralResultEnum.AUTH_FAIL, login("wrong"));
        gw.setMaxUsers(1);
        assertEquals(GeneralResultEnum.TOO_MUCH_USERS, login(PWD));
    }
}
