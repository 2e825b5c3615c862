/*
 * Table-driven checks of the enum lookups: SubDeviceStatusEnum from model and status code,
 * DeviceArmTypeEnum from a gateway code, JswSubDeviceModelEnum by wire id and DeviceModelEnum from
 * a DID and model string. Input rows and expected constants are paired by index, and the inputs go
 * into each failure message.
 */
package com.fenvarel.enums;

import static com.fenvarel.enums.SubDeviceStatusEnum.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class EnumRulesTest {

    @Test
    public void statusCodesDecodeByModel() {
        // The same status code decodes differently by model, e.g. 0 is RECORD for model 13 but
        // DISARM for model 14; pairs no model defines give UNKNOWN.
        SubDeviceStatusEnum[] expected = {LOW_BATTERY, SUPERVISION, LOCK, UNLOCK, TEMPER, MOTION, OFF, PANIC, PARTARM,
                RECORD, MOTION, DISARM, PARTARM, PANIC, TEST_MODE, MOTION, UNKNOWN, UNKNOWN, UNKNOWN};
        // Each row is {model, status} and matches the expected entry at the same index.
        int[][] modelStatus = {{4, 0xAF}, {14, 0xA2}, {5, 1}, {5, 2}, {5, 3}, {4, 1}, {3, 0}, {8, 4}, {12, 6},
                {13, 0}, {13, 18}, {14, 0}, {14, 2}, {14, 0x11}, {14, 6}, {200, 7}, {5, 9}, {6, 1}, {7, 1}};
        for (int i = 0; i < expected.length; i++) {
            assertSame("model " + modelStatus[i][0] + " status " + modelStatus[i][1], expected[i],
                    getInstance(modelStatus[i][0], modelStatus[i][1]));
        }
    }

    @Test
    public void armTypeMatchesTheGatewayStatusCodes() {
        // the gateway state (reply 33), which the stand-in does not send
        DeviceArmTypeEnum[] byCode = {DeviceArmTypeEnum.DISARM, DeviceArmTypeEnum.ARM, DeviceArmTypeEnum.PARTARM};
        for (int code = 0; code < byCode.length; code++) {
            assertSame(byCode[code], DeviceArmTypeEnum.getInstance(code));
        }
        // A code outside 0 to 2, such as 9, falls back to DISARM.
        assertSame(DeviceArmTypeEnum.DISARM, DeviceArmTypeEnum.getInstance(9));
    }

    @Test
    public void subDeviceModelsLookUpByTheirWireId() {
        for (JswSubDeviceModelEnum m : JswSubDeviceModelEnum.values()) {
            // Every model except MCU must come back from its own type cast to short.
            if (m != JswSubDeviceModelEnum.MCU) {
                assertSame(m, JswSubDeviceModelEnum.getInstanceById((short) m.getType()));
            }
        }
        // Ids no model has, including negative and above 255, give UNKNOWN.
        for (short id : new short[]{6, 256, -1}) {
            assertSame(JswSubDeviceModelEnum.UNKNOWN, JswSubDeviceModelEnum.getInstanceById(id));
        }
    }

    @Test
    public void cameraModelFollowsTheLongestPrefix() {
        // Each row is {DID, model}; "AS9" with "GMAPP3" gives DWS, so in that row the DID decides,
        // while for "X1" the longest matching model prefix wins, e.g. "GMAPP3B-1" gives GMAPP3B
        // rather than GMAPP3 or GMAPP, and "WAPP-ESR2" gives WAPP_ESR rather than WAPP.
        String[][] didModel = {{"AS1", ""}, {"X1", "DWH3-A"}, {"AS9", "GMAPP3"}, {"X1", "DWH5"}, {"X1", "WAPP-CS1"},
                {"X1", "WAPP-ESR2"}, {"X1", "WAPP-ES"}, {"X1", "GMAPP3B-1"}, {"X1", "GMAPP3"}, {"X1", "GMAPP5"},
                {"X1", "GMAPP4"}, {"X1", "GMAPP"}, {"X1", "GMPT2"}, {"X1", "GMPT"}, {"X1", "NONE"}};
        DeviceModelEnum[] expected = {DeviceModelEnum.UNKW, DeviceModelEnum.DWS, DeviceModelEnum.DWS, DeviceModelEnum.DWH,
                DeviceModelEnum.WAPP_CS, DeviceModelEnum.WAPP_ESR, DeviceModelEnum.WAPP, DeviceModelEnum.GMAPP3B,
                DeviceModelEnum.GMAPP3, DeviceModelEnum.GMAPP5, DeviceModelEnum.GMAPP4, DeviceModelEnum.GMAPP, DeviceModelEnum.GMPT2,
                DeviceModelEnum.GMPT, DeviceModelEnum.UNKW};
        for (int i = 0; i < expected.length; i++) {
            // The model string names the failing row.
            assertSame(didModel[i][1], expected[i], DeviceModelEnum.getModel(didModel[i][0], didModel[i][1]));
        }
    }
}
