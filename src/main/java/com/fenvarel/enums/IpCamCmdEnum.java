/*
 * Names the control commands sent to an IP camera, each paired with the numeric code returned by
 * getType.
 */
package com.fenvarel.enums;

/**
 * IP Camera控制命令枚举
 */
public enum IpCamCmdEnum {
	/**
	 * Constants are not declared in code order (SET_ADMIN_PASSWORD is 3 but follows CHECKOUT_ADMIN
	 * at 4), so ordinal() does not track the command code; only getType does.
	 */
	UNKNOWN(0),
	SET_SECURITYCODE(1),//设置访问码
	CHECK_ADMIN_PASSWORD(2),//验证管理员密码
	CHECKOUT_ADMIN(4),//批量操作前校验管理员密码
	SET_ADMIN_PASSWORD(3),//设置管理员密码
	UNLOCK_DOOR(8193),//开门
	UNLOCK_DOOR_01(8194),//第一路继电器对应开门
	UNLOCK_DOOR_02(8195),//第二路继电器对应开门
	
	FETCH_DEVICEINFO(17),//取厂商logo, 型号, 硬件版本号, host, port, 视频制式（NTSC或PAL）
	FETCH_TIMEZONE(19),
	FETCH_VIDEOPARAM(20),
	FETCH_LISTWIFI(21),
	FETCH_MOTIONDETECT(22),
	FETCH_EMAIL(23),
	FETCH_NOTIFY(24),
	FETCH_SDCARDOVERWRITE(25),	// 设备端SD卡覆盖
	FETCH_EVENT_LIST(32),	// 设备下发event列表
	FETCH_ADVANCED_LIST(4096),
	FETCH_VIDEO_BRIGHTNESS(4097),	// 请求视频亮度
	FETCH_MOTION_MASK(4098),	//	请求移动侦测Mask
	FETCH_FUNCTION_STATUS(4099),	// 请求设备上次传死的功能标志
	/**
	 * FETCH_FUNCTION_STATUS above carries the same code, 4099, so the code alone cannot tell these
	 * two constants apart.
	 */
	FETCH_CLOUD_PARAM(4099),	// 获取云端保存的Cloud特定参数
	FETCH_CLOUD_LIMIT(4100),
	FETCH_PT_ACTION_CMD(4101),
	FETCH_SENSOR_LIST(4102),
	
	DOWNLOAD_EVENT(51),
	SET_WIFIINFO(33),
	SET_TIMEZONE(34),
	SET_VIDEOPARAM(35),
	SET_MOTIONDETECT(36),
	SET_MOTIONSENSITIVITY(37),//设置移动侦测灵敏度
	SET_EMAIL(38),
	SET_NOTIFYENABLE(39),
	SET_SDCARDOVERWRITE(40),
	SET_MOTION_MASK(8192),// 设置移动侦测Mask
	FORMAT_SDCARD(48),
	UPDATE_FIRMWARE(49),
	
	CAM_CONNECT(255),
	MAX(10000),

    GET_SNAPSHOT(5215), // 获取视频截图
	
	;
	
	private final long type;
	
	IpCamCmdEnum(long t) {
		type = t;
	}
	
	public long getType() {
		return type;
	}
}
