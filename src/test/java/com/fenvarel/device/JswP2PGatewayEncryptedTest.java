package com.fenvarel.device;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway jobs over the encrypted login (commands 87/88, then session-key payloads). */
@RunWith(RobolectricTestRunner.class)
public class JswP2PGatewayEncryptedTest extends JswP2PGatewayJobs {
    @Override
    boolean encrypted() {
        return true;
    }
}
