/*
 * Holds the integer and byte codes shared with the gateway protocol: device type numbers, scenario
 * and arm bit flags, channel numbers, and command codes for control, sensor, arming, schedule,
 * settings, firmware and MCU requests. Every member is a compile-time constant, so the class has
 * no state and no methods. The CMD_ and CM_ command codes draw from one number range without
 * repeats, so a single switch can dispatch on both groups.
 */
package com.p2p.pppp_api;

public class P2PGatewayCmdType {
	/**
	 * Protocol version written in hexadecimal; 0x0A is decimal 10.
	 */
	public static final int API_VERSION = 0x0A;
	
    /**
     * Device type codes run from 0 through 14 without gaps, with 255 for the MCU itself and 200
     * and 201 further down for the Nest types; each value is distinct, so they can all be labels
     * of one switch.
     */
    public final static int TYPE_UNKNOW = 0;
    public final static int TYPE_SIREN_INDOOR = 1;
    public final static int TYPE_SIREN_OUTDOOR = 2;
    public final static int TYPE_POWER_ADAPTER = 3;
    public final static int TYPE_PIR = 4;
    public final static int TYPE_DOORMAG = 5;
    public final static int TYPE_ONBOARD_TEMP = 6;
    public final static int TYPE_TEMPERATURE = 7;
    public final static int TYPE_REMOTE_CONTOL = 8;
    public final static int TYPE_SMOKE = 9;
    public final static int TYPE_ACCELEROMETER = 10;
    public final static int TYPE_WATERLEVEL = 11;
    public final static int TYPE_KEYPAD_JSW = 12;
    public final static int TYPE_IPCAM = 13;
    public final static int TYPE_GATEWAY = 14;
    public final static int TYPE_MCU = 255;
    
    /****************************************************************************************************** 
     * Gateway Scenario flage
     */
    public final static int FLAG_SCENARIO_ON = 1 << 0;
    /**
     * Scenario flags take one bit each, bits 0 through 6, so they combine with OR and are tested
     * with AND: ON (1) plus RECORD (2) plus PRESET1 (8) gives 11, and 11 & FLAG_SCENARIO_PRIVIEW
     * (4) is 0.
     */
    public final static int FLAG_SCENARIO_RECORD = 1 << 1;
    public final static int FLAG_SCENARIO_PRIVIEW = 1 << 2;
    public final static int FLAG_SCENARIO_PRESET1 = 1 << 3;
    public final static int FLAG_SCENARIO_PRESET2 = 1 << 4;
    public final static int FLAG_SCENARIO_PRESET3 = 1 << 5;
    public final static int FLAG_SCENARIO_GATEWAY_DOORBELL = 1 << 6;
    
    
    
	/*################################################################################################*/
	/*********************************************** Event Channel ***********************************/ 
    
	public static final byte CH_CTRL                    = 0;//control use
    /**
     * Channel numbers are bytes: control uses 0, data 2 and file transfer 3.
     */
    public static final byte CH_DATA                    = 2;
    public static final byte CH_FILE                    = 3; 
    
    /********************************** common device event*********************/ 
    public static final int CMD_NEWDEVICE              = 10;
    
    /**
     * Command codes are not declared in numeric order; this one, 9, sits below CMD_NEWDEVICE's 10,
     * so check the whole list for a clash before adding a value.
     */
    public static final int CMD_DEVTREE                = 9;
    public static final int CMD_DELETEDEVICE           = 14;
    public static final int CMD_UPDATESENSOR           = 15;
    public static final int CMD_GETLINKMENU            = 19;
    public static final int CMD_GETALLZONE             = 39;
    public static final int CMD_PAGETAUTOOFF           = 41;
    public static final int CMD_EDITDEVICE             = 13;
    public static final int CMD_DISCARDPAIRING         = 11;
    public static final int CMD_PAIRINGEXIST           = 12;
    
    	
    /**
     * Arming commands use 24 through 26 and 30; the arm-state bit flags at the end of the class
     * are a separate set of values and are not interchangeable with these codes.
     */
    public static final int CMD_ARM                    = 24;
    public static final int CMD_PANIC                  = 30;
    public static final int CMD_PARTARM                = 26;
    public static final int CMD_DISARM				   = 25;
    
    public static final int CMD_GETEVENT               = 16;
    public static final int CMD_CLEAREVENT             = 17;
    
    public static final int CMD_GETSOURCELINK          = 21;
    public static final int CMD_SETLINKMENU            = 20;
    public static final int CMD_SETLINK                = 18;

    public static final int CMD_GETARMTABLE            = 23;
    public static final int CMD_SETARMTABLE            = 22;

    
    public static final int CMD_FACTORYRESET           = 51;
    
    public static final int CMD_STARTZONE			   = 36;
    public static final int CMD_STOPZONE               = 37;
    public static final int CMD_SETZONE                = 38;
    
    public static final int CMD_ADDSCHEDULE            = 46;
    public static final int CMD_DELETESCHEDULE         = 47;
    public static final int CMD_GETSCHEDULE            = 48;
    public static final int CMD_SETPUSHMESSAGE         = 49;
    public static final int CMD_GETPUSHMESSAGE         = 50;
    
    /********************************** common device event*********************/ 
    
    public static final int CMD_AUTH                   = 6;
    public static final int CMD_AUTH_OK                = 7;
    public static final int CMD_AUTH_FAIL              = 8;
    
    public static final int CMD_DOOROPEN              = 29;
    public static final int CMD_ENTRYDELAY            = 28;
    public static final int CMD_EXITDELAY             = 27;
    
    /**
     * CMD_SIREN_ON/OFF (31, 32) and CMD_SIRENON/SIRENOFF (44, 45) are different codes despite the
     * near-identical names, so one pair cannot stand in for the other.
     */
    public static final int CMD_SIREN_ON              =31;
    public static final int CMD_SIREN_OFF             =32;
    
    public static final int CMD_TESTMODE              =34;
    public static final int CMD_SERVICEMODE           =35;
    
    public static final int CMD_PAON                  =42;
    public static final int CMD_PAOFF                  =43;
    public static final int CMD_SIRENON                  =44;
    public static final int CMD_SIRENOFF                  =45;
    
    public static final int CMD_GET_GWSTATE                  =33;
    public static final int CMD_GETTEMP                 = 52;
    public static final int CMD_SETTEMPLIMIT            = 53;
    public static final int CMD_GETTIMEZONE             = 54;
    public static final int CMD_SETTIMEZONE             = 55;
    public static final int CMD_SETNETWORK              = 56;
    public static final int CMD_GETNETWORK              = 57;
    
    public static final int CMD_GETACCT              = 58;
    public static final int CMD_SETACCT              = 59;
    public static final int CMD_GETGWPROP              = 60;
    public static final int CMD_SETGWPROP              = 61;
    /**
     * The siren property pair is numbered get 63, set 62, the reverse of the gateway property
     * pair, which is get 60, set 61.
     */
    public static final int CMD_GETSIRENPROP              = 63;
    public static final int CMD_SETSIRENPROP              = 62;
    
    public static final int CMD_SETENTRYDELAY        = 64;
    public static final int CMD_SETEXITDELAY          = 65;
    
    public static final int CMD_ADMIN                   = 66;
    public static final int CMD_SETTIME                = 67;
    public static final int CMD_GETTIME                = 68;
    public static final int CMD_FW                	= 69;
    /**
     * Firmware commands occupy 69 through 72, ending just below where the CM_ extra options begin
     * at 73.
     */
    public static final int CMD_FW_START                = 70;
    public static final int CMD_FW_STOP                 = 71;
    public static final int CMD_FW_SEND                 = 72;
    
    
    /**********************************  extra option *********************/
    public static final int CM_MCU_VERSION              = 73;
    public static final int CM_MCU_CUSTOMER             = 74;
    public static final int CM_MCU_CHANNEL              = 75;
    public static final int CM_MCU_DEFAULT_SYNCWORD    = 76;
    public static final int CM_MCU_DID                  = 77;
    
    
      
    public static final int CM_TESTSD                 = 78;
    public static final int CM_LED                    = 79;

    public static final int CM_CAMERA_ON              = 80;
    public static final int CM_CAMERA_SINGLE          = 81;
    
    
    /**
     * Encrypted auth, auth-ok and data codes sit at 87 through 89, apart from the plain CMD_AUTH
     * trio at 6 through 8.
     */
    public static final int CM_AUTH_ENCRYPT			= 87;
    public static final int CM_AUTH_OK_ENCRYPT		= 88;
    public static final int CM_DATA_ENCRYPT			= 89;
    
    public static final int CM_GET_EXTRASETTING		= 94;//外部設備設定
    public static final int CM_SET_EXTRASETTING		= 95;//外部設備設定
    public static final int CM_GET_BATT_LOW_LIST    = 96;
    public static final int CM_DEL_ONE_BATT_LOW     = 97;
    public static final int CM_GET_PUSH_STR_LANG	= 98;
    public static final int CM_SET_PUSH_STR_LANG	= 99;
    public static final int CM_GET_PUSH_SELECTION1	= 100;
    public static final int CM_SET_PUSH_SELECTION1	= 101;
    
    public static final int CM_GET_CITY_LATLNG		= 103;
    public static final int CM_SET_CITY_LATLNG		= 104;
    
    
    /**
     * The Nest parameter pair sits at 176 and 177, well above the other CM_ codes.
     */
    public static final int CM_GET_NEST_PARM		= 176;
    public static final int CM_SET_NEST_PARM		= 177;
    
    
    /**
     * Nest device types extend the TYPE_ codes at 200 and 201, between the last regular type (14)
     * and TYPE_MCU (255).
     */
    public static final int TYPE_NEST_SMOKE			= 200;
    public static final int TYPE_NEST_THERMOSTAT    = 201;
    /**********************  common cmd flag setting *****************/
    public static final byte FLAG_ARM                            = (byte)(0x01<<0);
    /**
     * Arm flags are single bits in a byte: ARM 1, PARTARM 2, PANIC 4, RECORD 8, declared out of
     * bit order. Combining them with | yields an int in Java, so the result needs a byte cast; for
     * example, (byte)(FLAG_ARM | FLAG_RECORD) is 9.
     */
    public static final byte FLAG_PARTARM                        = (byte)(0x01<<1);
    public static final byte FLAG_RECORD                         = (byte)(0x01<<3);

    public static final byte FLAG_PANIC                          = (byte)(0x01<<2);
    
}
