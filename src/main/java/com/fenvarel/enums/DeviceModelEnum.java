/*
 * Lists the device models, each with a fixed numeric type code read through getType, and
 * classifies devices. getModel turns a model string, and in one case the device id, into a
 * constant by testing prefixes in a fixed order; isSupportInterCom and isSupportPtz then answer
 * feature questions for the resulting constant.
 */
package com.fenvarel.enums;

public enum DeviceModelEnum {
	UNKW(0),//未知设备
	
	DWS(1),
	DWH(2),
	WAPP(3),	// wapp简装
	
	GMAPP(11),	//对讲主机
	GMAPP2(21),	//主机
	GMAPP3(31), //监控主机
	GMAPP4(41), //随身版（可以另算型号）
	GMAPP5(51),	// GMAPP简装
	GMAPP3B(32),	//双目主机
	GMAPP3D(33),  //  单目底座主机
	GMAPP3E(34),	//	双目底座主机
    GMAPP3F(35),    //  双目游艇机
	
	GMPT(101),	//主机带一个转向角
	GMPT2(111),	//双目主机带一个转向角
	GMPT3(121),	//全向主机带一个转向角
	
	WAPP_CS(401),
    WAPP_LS(410), //WAPP灵巧版
    WAPP_EHS(420), //家居版
	
	WAPP_ES(501), 	// 普通版4 (WIFI+4G)
	WAPP_ESR(511),	// 双目版
	
	//Android wapp
	WAPPJS(521),

	//Android wapp双目机
	WAPPJSR(531),
	
	//10路wapp
	WAPPEI2R(541),

	RVDP_JS(601),
    RVDP_ES(602),
    RVDP_DSI(603),
    RVDP_EGS(604),
	;
	public static final String PREFIX_DWS_AS = "AS";
	private final long type;
	
	DeviceModelEnum(long t) {
		type = t;
	}
	
	public long getType() {
		return type;
	}
	
	/**
	 * The first matching prefix wins, so longer prefixes are tested before the shorter ones they
	 * begin with: "GMAPP3B-1" becomes GMAPP3B, not GMAPP3 or GMAPP, and "WAPP-ESR" becomes
	 * WAPP_ESR, not WAPP. Anything unmatched stays UNKW; WAPP_LS, WAPP_ES and the RVDP models are
	 * never produced here.
	 */
	public static DeviceModelEnum getModel(String did, String model) {
		DeviceModelEnum ret = UNKW;
		
		// An empty model yields UNKW even when the device id starts with "AS".
		if (0 == model.length()) {
			ret = UNKW;
		}
		else if (model.startsWith("DWS") || model.startsWith("DWH3") || did.startsWith(PREFIX_DWS_AS)) {
			ret = DWS;
		}
		else if (model.startsWith("DWH5")) {
			ret = DWH;
		}
		else if (model.startsWith("WAPP-CS")) {
			ret = WAPP_CS;
		}
		else if (model.startsWith("WAPP-ESR")) {
			ret = WAPP_ESR;
		}
		else if (model.startsWith("WAPP")) {
			ret = WAPP;
		}
		else if(model.startsWith("GMAPP3B")) {
			ret = GMAPP3B;
		}
		else if (model.startsWith("GMAPP3")) {
			ret = GMAPP3;
		}
		else if (model.startsWith("GMAPP2")) {
			ret = GMAPP2;
		}
		else if (model.startsWith("GMAPP5")) {
			ret = GMAPP5;
		}
		else if (model.startsWith("GMAPP4")) {
			ret = GMAPP4;
		}
		else if (model.startsWith("GMAPP")) {
			ret = GMAPP;
		}
		else if(model.startsWith("GMPT2")) {
			ret = GMPT2;
		}
		else if(model.startsWith("GMPT3")) {
			ret = GMPT3;
		}
		else if(model.startsWith("GMPT")) {
			ret = GMPT;
		}
		return ret;
	}
	
	public static boolean isSupportInterCom(DeviceModelEnum model) {
		return (GMAPP3 == model || GMAPP2 == model || GMAPP5 == model // 仅这几种型号支持对讲
                || GMPT2 == model || GMPT3 == model || GMAPP3B == model || WAPP_ESR == model);
	}
	
	public static boolean isSupportPtz(DeviceModelEnum model) {
		return (GMPT == model || GMPT2 == model || GMPT3 == model || WAPP_ESR == model); // 支持转向的型号
	}
	
}
