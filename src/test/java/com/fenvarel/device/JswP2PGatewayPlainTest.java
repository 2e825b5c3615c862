package com.fenvarel.device;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway jobs over the plain login (commands 6/7/8). */
@RunWith(RobolectricTestRunner.class)
public class JswP2PGatewayPlainTest extends JswP2PGatewayJobs {
    @Override
    boolean encrypted() {
        return false;
    }
}
