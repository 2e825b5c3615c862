/*
 * Drives a gateway over a P2P session and keeps a local picture of its sub-devices, zones,
 * schedules and alarm state. handleIoctrl reads one control-channel packet at a time into the
 * shared readResult buffer, switches on the command code and passes it to a handle* method. That
 * method parses the payload and reports through gatewayListener or the listener given with the
 * request. Most public methods wrap one send in a JswGatewayCmd and queue it on cmdHandler, which
 * connect starts and disconnect stops; the replies come back later through handleIoctrl.
 * Authentication has to finish first: the encrypted path fills m_bytSessionKey and sets
 * enableEncrypt, and every send here passes both. subDeviceList is the shared cache that replies
 * update and that zones, scenarios, events and battery flags resolve ids against.
 */
package com.fenvarel.device;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrevio.util.AESCodec;
import com.syrevio.util.AESUtils;
import com.syrevio.util.PwdHashCode;
import com.fenvarel.enums.DeviceArmTypeEnum;
import com.fenvarel.enums.DeviceModelEnum;
import com.fenvarel.enums.DeviceStatusEnum;
import com.fenvarel.enums.GatewayCmdEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.JswP2PDeviceModelEnum;
import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.fenvarel.enums.PushStringLanguageEnum;
import com.fenvarel.enums.SubDeviceStatusEnum;
import com.fenvarel.enums.VendorEnum;
import com.fenvarel.enums.WeekdayEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.exception.JswGeneralException;
import com.fenvarel.finder.JswDeviceSearchResult;
import com.fenvarel.gatewayapi.JswCmdHandler;
import com.fenvarel.gatewayapi.JswGatewayCmd;
import com.fenvarel.ifaces.IJswGatewayApi;
import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.ifaces.IJswSubDeviceIpCamApi;
import com.fenvarel.ifaces.OnDeviceConnectListener;
import com.fenvarel.ifaces.OnEventListListener;
import com.fenvarel.ifaces.OnGatewayCityInfoListener;
import com.fenvarel.ifaces.OnGatewayExtraSettingListener;
import com.fenvarel.ifaces.OnGatewayListener;
import com.fenvarel.ifaces.OnGatewayNetInfoListener;
import com.fenvarel.ifaces.OnGatewayNotificationListener;
import com.fenvarel.ifaces.OnGatewayPropListener;
import com.fenvarel.ifaces.OnGatewayScheduleListener;
import com.fenvarel.ifaces.OnGatewaySettingListener;
import com.fenvarel.ifaces.OnGatewaySirenPropListener;
import com.fenvarel.ifaces.OnGatewayTempHumidListener;
import com.fenvarel.ifaces.OnJswGatewayUpdate;
import com.fenvarel.ifaces.OnSubDevicePairListener;
import com.fenvarel.info.JswAlarmState;
import com.fenvarel.info.JswContactInfo;
import com.fenvarel.info.JswEntryDelayState;
import com.fenvarel.info.JswExitDelayState;
import com.fenvarel.info.JswGatewayInfo;
import com.fenvarel.info.JswGatewayNetInfo;
import com.fenvarel.info.JswNestInfo;
import com.fenvarel.info.JswNotificationInfo;
import com.fenvarel.info.JswScenario;
import com.fenvarel.info.JswScenarioAction;
import com.fenvarel.info.JswSchedule;
import com.fenvarel.info.JswSirenInfo;
import com.fenvarel.info.JswZoneInfo;
import com.jswutils.MLog;
import com.p2p.pppp_api.JswGatewayAcct;
import com.p2p.pppp_api.JswGatewayArmtable;
import com.p2p.pppp_api.JswGatewayBase;
import com.p2p.pppp_api.JswGatewayCityInfo;
import com.p2p.pppp_api.JswGatewayDev;
import com.p2p.pppp_api.JswGatewayDevBatteryLow;
import com.p2p.pppp_api.JswGatewayEvent;
import com.p2p.pppp_api.JswGatewayExtraSetting;
import com.p2p.pppp_api.JswGatewayLink;
import com.p2p.pppp_api.JswGatewayLinkTarget;
import com.p2p.pppp_api.JswGatewayNet;
import com.p2p.pppp_api.JswGatewayProp;
import com.p2p.pppp_api.JswGatewayPush;
import com.p2p.pppp_api.JswGatewayPushSelection;
import com.p2p.pppp_api.JswGatewayPushStringLanguage;
import com.p2p.pppp_api.JswGatewaySchedule;
import com.p2p.pppp_api.JswGatewaySirenProp;
import com.p2p.pppp_api.JswGatewayTemp;
import com.p2p.pppp_api.JswGatewayZone;
import com.p2p.pppp_api.JswP2PGatewayReadResult;
import com.p2p.pppp_api.P2PGatewayCmdType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Extends the generic P2P device with the gateway command set. Inherited fields such as p2pcmd,
 * sessionHandle, status, password, connectListener and firmwareVersion are read and written
 * throughout.
 */
public class JswP2PGateway extends JswP2PDevice implements IJswGatewayApi {

    private static final String TAG = "JswP2PGateway";
    private static final MLog Log = new MLog(true);

    private String location;

    /**
     * Starts as DISARM until the gateway reports a state. handleUpdateSensor, handleSirenON and
     * handleFetchGatewayState overwrite it; setArmType does not, so it only changes when the
     * gateway answers.
     */
    private DeviceArmTypeEnum armType = DeviceArmTypeEnum.DISARM;

    private boolean panicing;
    private boolean recording;
    private boolean isSearchEvent = false;

    /**
     * Queue for outgoing commands. Commands queued here are run by the handler, which connect
     * starts; disconnect and a failed read stop it. Commands added while it is stopped depend on
     * how JswCmdHandler treats them.
     */
    private final JswCmdHandler cmdHandler = new JswCmdHandler();

    /**
     * Local cache of sub-devices built from device-tree replies. Entries are updated in place by
     * _updateSubDevice, so objects handed out by getSubDevice keep reflecting later replies.
     * handleDeleteDev removes entries and the battery list toggles their low-battery flags.
     */
    private List<JswSubDevice> subDeviceList = new ArrayList<>();
    /**
     * Holds the schedules from the last CMD_GETSCHEDULE reply. createNewSchedule,
     * _findScheduleById and the duplicate checks read it, so those checks only see what the last
     * fetch returned.
     */
    private List<JswSchedule> scheduleList = new ArrayList<>();
    private List<JswContactInfo> contactList = new ArrayList<>();
    /**
     * Rebuilt by every zone reply and kept sorted. Zone objects with an id that is seen again are
     * reused rather than replaced.
     */
    private List<JswZoneInfo> zoneList = new ArrayList<>();
    /**
     * Starts as an unbound entry with an empty token, so the first Nest reply has an old value to
     * compare against and can raise change callbacks.
     */
    private JswNestInfo jswNestInfo = JswNestInfo.newInstance(JswNestInfo.ACTION.UNBIND, "", null);
    /**
     * Replaced when a siren-on push carries a state and reset to an empty object on siren off, so
     * getAlarmState does not return null after an alarm ends.
     */
    private JswAlarmState jswAlarmState = new JswAlarmState();
    private JswExitDelayState jswExitDelayState =  new JswExitDelayState();
    private JswEntryDelayState jswEntryDelayState = new JswEntryDelayState();
    private JswGatewayCityInfo jswGatewayCityInfo = new JswGatewayCityInfo();

    private OnGatewayListener gatewayListener = null;
    /**
     * A single buffer reused by every read. Each handler must finish parsing before handleIoctrl
     * reads the next packet into the same object. Some handlers read this field directly instead
     * of their parameter, which is the same object.
     */
    private final JswP2PGatewayReadResult readResult = new JswP2PGatewayReadResult();

    private final int AUTH_TIMEOUT = 500;
    /**
     * Timeout passed to each readGatewayData call. A read that times out surfaces as a TIMEOUT
     * exception, which handleIoctrl treats as a normal empty poll.
     */
    private final int STREAM_TIMEOUT = 500;

    /**
     * Stays false during the handshake. handleAuthReqEnc clears it, and only a successful decrypt
     * in handleAuthOkEnc sets it, after which every send asks p2pcmd to encrypt with the session
     * key.
     */
    private boolean enableEncrypt = false;

    /**
     * Number of event sources still expected to finish in the current search: the gateway plus
     * each connected camera. Decremented under the object lock by the final gateway page, by the
     * watchdog thread and by each camera's finish callback. The first decrement that brings it to
     * zero or below fires OnEventSearchFinish.
     */
    private int eventWaitCount = 0;

    private boolean isFirstGetGwState = false;

    /**
     * The 32-byte session key handed to every read and send. handleAuthOkEnc writes it by
     * decrypting the gateway's reply, and it keeps its previous contents otherwise.
     */
    protected byte[] m_bytSessionKey = new byte[32];

    /**
     * Set by fetchExtraSetting. handleFetchExtraSetting calls it only when a parsed setting and a
     * listener are both present.
     */
    private OnGatewayExtraSettingListener onGatewayExtraSettingListener = null;

    /**
     * Registers the instance under the gateway device model; the did and password are kept by the
     * parent and used later by the authentication handlers.
     */
    public JswP2PGateway(String did, String name, String password) {
        super(JswP2PDeviceModelEnum.JSW_P2P_DEVICE_GATEWAY, did, name, password);
    }

    @Override
    public void setListener(OnGatewayListener listener) {
        // A null listener is accepted. Every gatewayListener callback in this class checks for
        // null before calling it, so events are simply dropped while no listener is set.
        gatewayListener = listener;
        Log.d(TAG, "Set Listener" + gatewayListener);
        if(gatewayListener == null){
            Log.d(TAG, "Listener is null");
        }
    }

    @Override
    protected boolean handleIoctrl() {
        try {
            p2pcmd.readGatewayData(sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, readResult, STREAM_TIMEOUT, false);
            // The header's command code picks the branch. Several replies carry their result only
            // in the header's error code, where 0 means success.
            int cmdType = readResult.getHeader().getCommand();
            Log.d(TAG, "Handle Type=" + readResult.getHeader().getCommand());
            switch (cmdType) {
                // Plain challenge: the password is answered encrypted with AESUtils. The encrypted
                // handshake uses CM_AUTH_ENCRYPT instead.
                case P2PGatewayCmdType.CMD_AUTH:
                    handleAuthReq(readResult);
                    break;
                case P2PGatewayCmdType.CMD_AUTH_OK:
                    // The plain handshake becomes READY without touching enableEncrypt or the
                    // session key, so it keeps whatever values those have.
                    status = DeviceStatusEnum.READY;
                    isFirstGetGwState = true;
                    if (connectListener != null) {
                        connectListener.OnAuthSuccess(this);
                    }
                    break;
                case P2PGatewayCmdType.CMD_AUTH_FAIL:
                    if (connectListener != null) {
                        // Error code 3 is reported as TOO_MUCH_USERS and any other code as
                        // AUTH_FAIL. Neither branch changes status.
                        if (readResult.getHeader().getErrCode() == 3) {
                            connectListener.OnConnectFail(this, GeneralResultEnum.TOO_MUCH_USERS);
                        } else {
                            connectListener.OnConnectFail(this, GeneralResultEnum.AUTH_FAIL);
                        }
                    }
                    break;
                // The full tree, a new device and an edited device all carry JswGatewayDev
                // records. They share one parser, and handleDevTree tells them apart by the
                // command code in the header.
                case P2PGatewayCmdType.CMD_DEVTREE:
                case P2PGatewayCmdType.CMD_NEWDEVICE:
                case P2PGatewayCmdType.CMD_EDITDEVICE:
                    handleDevTree(readResult);
                    break;
                // The gateway gave up pairing. This is reported as a timeout of ADD_SUBDEVICE,
                // because pairSubDevice has no separate callback for it.
                case P2PGatewayCmdType.CMD_DISCARDPAIRING:
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SUBDEVICE, GeneralResultEnum.TIMEOUT);
                    }
                    break;
                // Pairing found a device that is already registered, so the add is reported as
                // DEVICE_EXIST.
                case P2PGatewayCmdType.CMD_PAIRINGEXIST:
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SUBDEVICE, GeneralResultEnum.DEVICE_EXIST);
                    }
                    break;
                case P2PGatewayCmdType.CMD_DELETEDEVICE:
                    handleDeleteDev(readResult);
                    break;
                case P2PGatewayCmdType.CMD_UPDATESENSOR:
                    handleUpdateSensor(readResult);
                    break;
                case P2PGatewayCmdType.CMD_GETEVENT:
                    handleEventList(readResult);
                    break;
                case P2PGatewayCmdType.CMD_GETLINKMENU:
                    handleScenarioMenu(readResult);
                    break;
                case P2PGatewayCmdType.CMD_GETSOURCELINK:
                    handleScenarioAction(readResult);
                    break;
                case P2PGatewayCmdType.CMD_GETARMTABLE:
                    handleArmTable(readResult);
                    break;
                // An unsolicited disarm push. handleDisarm only notifies the listener; armType
                // changes through the sensor or state handlers instead.
                case P2PGatewayCmdType.CMD_DISARM:
                    handleDisarm(readResult);
                    break;
                case P2PGatewayCmdType.CMD_EXITDELAY:
                    handleExitDelayState(readResult);
                    break;
                case P2PGatewayCmdType.CMD_ENTRYDELAY:
                    handleEntryDelayState(readResult);
                    break;
                // Door-open and panic pushes carry no payload that is parsed, only the listener
                // callback.
                case P2PGatewayCmdType.CMD_DOOROPEN:
                    if (gatewayListener != null) {
                        gatewayListener.onDoorOpen();
                    }
                    break;
                case P2PGatewayCmdType.CMD_PANIC:
                    if (gatewayListener != null) {
                        gatewayListener.onPanic();
                    }
                    break;
                case P2PGatewayCmdType.CMD_SIREN_ON:
                    handleSirenON(readResult);
                    break;
                case P2PGatewayCmdType.CMD_SIREN_OFF:
                    handleSirenOFF(readResult);
                    break;
                // Reply to a gateway state request; the state is decoded from the first four
                // payload bytes.
                case P2PGatewayCmdType.CMD_GET_GWSTATE:
                    handleFetchGatewayState(readResult);
                    break;
                case P2PGatewayCmdType.CMD_GETALLZONE:
                    handleZone(readResult);
                    break;
                case P2PGatewayCmdType.CMD_GETSCHEDULE:
                    handleScheduleList(readResult);
                    break;
                // The setter replies carry no payload, so success or failure is taken from the
                // header's error code alone.
                case P2PGatewayCmdType.CMD_SETPUSHMESSAGE:
                    if (gatewayListener != null) {
                        if (readResult.getHeader().getErrCode() == 0) {
                            gatewayListener.onCmdSuccess(GatewayCmdEnum.SET_NOTIFICATION);
                        } else {
                            gatewayListener.onCmdFail(GatewayCmdEnum.SET_NOTIFICATION, GeneralResultEnum.CMD_FAIL);
                        }
                    }
                    break;
                case P2PGatewayCmdType.CMD_GETPUSHMESSAGE:
                    handleNotification(readResult);
                    break;
                case P2PGatewayCmdType.CMD_GETTEMP:
                    handleTempHumid(readResult);
                    break;
                case P2PGatewayCmdType.CMD_SETNETWORK:
                    if (gatewayListener != null) {
                        // Network settings are reported as success only when the error code is 0;
                        // any other value is a generic CMD_FAIL.
                        if (readResult.getHeader().getErrCode() == 0) {
                            Log.d(TAG, "Set Network Success");
                            gatewayListener.onCmdSuccess(GatewayCmdEnum.SET_NETWORK);
                        } else {
                            Log.d(TAG, "Set Network Fail");
                            gatewayListener.onCmdFail(GatewayCmdEnum.SET_NETWORK, GeneralResultEnum.CMD_FAIL);
                        }
                    }
                    break;
                case P2PGatewayCmdType.CMD_GETNETWORK:
                    handleNetwork(readResult);
                    break;
                case P2PGatewayCmdType.CMD_SETACCT:
                    if (gatewayListener != null) {
                        if (readResult.getHeader().getErrCode() == 0) {
                            Log.d(TAG, "Change Password Success");
                            gatewayListener.onCmdSuccess(GatewayCmdEnum.CHANGE_PASSWORD);
                        } else {
                            Log.d(TAG, "Change Pwd Fail\u3000code=" + readResult.getHeader().getErrCode());
                            // Password change failures are split by error code: 1 becomes
                            // ONLY_SERCURITY_SET, 2 becomes ONLY_ADMIN_SET, and every other
                            // nonzero code becomes SET_PWD_FAIL.
                            if (1 == readResult.getHeader().getErrCode()) {
                                gatewayListener.onCmdFail(GatewayCmdEnum.CHANGE_PASSWORD, GeneralResultEnum.ONLY_SERCURITY_SET);
                            } else if (2 == readResult.getHeader().getErrCode()) {
                                gatewayListener.onCmdFail(GatewayCmdEnum.CHANGE_PASSWORD, GeneralResultEnum.ONLY_ADMIN_SET);
                            } else {
                                gatewayListener.onCmdFail(GatewayCmdEnum.CHANGE_PASSWORD, GeneralResultEnum.SET_PWD_FAIL);
                            }
                        }
                    }
                    break;
                case P2PGatewayCmdType.CMD_GETGWPROP:
                    handleGatewayProp(readResult);
                    break;
                case P2PGatewayCmdType.CMD_SETGWPROP:
                    // Property and siren setter replies go to the per-request listeners stored by
                    // getGatewayProp and getSirenProp, not to gatewayListener.
                    if (gatewayPropListener != null) {
                        if (readResult.getHeader().getErrCode() == 0) {
                            gatewayPropListener.onSetGatewayPropSuccess();
                        } else {
                            gatewayPropListener.onSetGatewayPropFail(GeneralResultEnum.CMD_FAIL);
                        }
                    }
                    break;
                case P2PGatewayCmdType.CMD_SETSIRENPROP:
                    if (sirenPropListener != null) {
                        if (readResult.getHeader().getErrCode() == 0) {
                            sirenPropListener.onSetGatewaySirenSuccess();
                        } else {
                            sirenPropListener.onSetGatewaySirenFail(GeneralResultEnum.CMD_FAIL);
                        }
                    }
                    break;
                case P2PGatewayCmdType.CMD_GETSIRENPROP:
                    handleGatewaySirenProp(readResult);
                    break;
                case P2PGatewayCmdType.CMD_SETENTRYDELAY:
                    // The delay setter replies are reported as success whatever the error code;
                    // only a failed send reports a failure.
                    if (gatewayListener != null) {
                        gatewayListener.onCmdSuccess(GatewayCmdEnum.SET_ENTRYDELAY);
                    }
                    break;
                case P2PGatewayCmdType.CMD_SETEXITDELAY:
                    if (gatewayListener != null) {
                        gatewayListener.onCmdSuccess(GatewayCmdEnum.SET_EXITDELAY);
                    }
                    break;
                case P2PGatewayCmdType.CMD_ADMIN:
                    if (gatewayListener != null) {
                        // Reply to checkAdminPassword: a nonzero error code means the password was
                        // rejected.
                        if (readResult.getHeader().getErrCode() == 0) {
                            Log.d(TAG, "Check Pwd Success");
                            gatewayListener.onCmdSuccess(GatewayCmdEnum.CHECK_ADMIN_PWD);
                        } else {
                            Log.d(TAG, "Check Pwd Fail");
                            gatewayListener.onCmdFail(GatewayCmdEnum.CHECK_ADMIN_PWD, GeneralResultEnum.WRONG_PASSWORD);
                        }
                    }
                    break;
                case P2PGatewayCmdType.CMD_FW:
                    // Firmware handshake. An accepted CMD_FW makes the updater queue CMD_FW_START,
                    // and an accepted CMD_FW_START starts the chunk thread. After the last chunk
                    // the thread queues CMD_FW_STOP, whose acceptance finishes the update. A
                    // nonzero code at any step calls notifyFail instead.
                    if (readResult.getHeader().getErrCode() == 0 && updater != null) {
                        updater.start();
                    } else {
                        Log.d(TAG, " CMD_FW Fail=" + readResult.getHeader().getErrCode());

                        if (updater != null) {
                            updater.notifyFail(GeneralResultEnum.FW_UPDATE_FAIL);
                        }
                    }
                    break;
                case P2PGatewayCmdType.CMD_FW_START:
                    if (readResult.getHeader().getErrCode() == 0 && updater != null) {
                        updater.send();
                    } else {
                        Log.d(TAG, " CMD_FW_START Fail=" + readResult.getHeader().getErrCode());
                        if (updater != null) {
                            updater.notifyFail(GeneralResultEnum.FW_UPDATE_FAIL);
                        }
                    }
                    break;
                case P2PGatewayCmdType.CMD_FW_STOP:
                    if (readResult.getHeader().getErrCode() == 0 && updater != null) {
                        updater.finish();
                    } else {
                        Log.d(TAG, " CMD_FW=" + readResult.getHeader().getErrCode());
                        if (updater != null) {
                            updater.notifyFail(GeneralResultEnum.FW_UPDATE_FAIL);
                        }
                    }
                    break;
                // MCU version reply, requested together with the gateway properties in
                // getGatewayProp.
                case P2PGatewayCmdType.CM_MCU_VERSION:
                    handleMcuVersion(readResult);
                    break;
                // Reply to getPowerAdapterAutoOffTime, routed to the settings listener.
                case P2PGatewayCmdType.CMD_PAGETAUTOOFF:
                    handleAutoOff(readResult);
                    break;
                // Encrypted handshake: the challenge arrives first, then the reply that carries
                // the encrypted session key.
                case P2PGatewayCmdType.CM_AUTH_ENCRYPT:
                    handleAuthReqEnc(readResult);
                    break;
                case P2PGatewayCmdType.CM_AUTH_OK_ENCRYPT:
                    handleAuthOkEnc(readResult);
                    break;
                case P2PGatewayCmdType.CM_GET_EXTRASETTING:
                    handleFetchExtraSetting(readResult);
                    break;
                // Battery Low
                case P2PGatewayCmdType.CM_GET_BATT_LOW_LIST:
                    handleFetchBatteryLowList(readResult);
                    break;
                case P2PGatewayCmdType.CM_DEL_ONE_BATT_LOW:
                    handleBatteryLowClear(readResult);
					break;
				// The language id is stored when the error code is 0, but success is reported to
				// the listener in either case.
				case P2PGatewayCmdType.CM_GET_PUSH_STR_LANG:
                    handleGetPushStringLanguageID(readResult);
                    if (gatewayListener != null) {
                        gatewayListener.onCmdSuccess(GatewayCmdEnum.GET_PUSH_STRING_LANGUAGE);
                    }
                    break;
                case P2PGatewayCmdType.CM_SET_PUSH_STR_LANG:
                    if (gatewayListener != null) {
                        gatewayListener.onCmdSuccess(GatewayCmdEnum.SET_PUSH_STRING_LANGUAGE);
                    }
                    break;
				// As with the language, the selection is stored only on error code 0, while
				// success is reported unconditionally.
				case P2PGatewayCmdType.CM_GET_PUSH_SELECTION1:
					handleGetPushSelection(readResult);
                    if (gatewayListener != null) {
                        gatewayListener.onCmdSuccess(GatewayCmdEnum.GET_PUSH_SELECTION);
                    }
                    break;
				case P2PGatewayCmdType.CM_SET_PUSH_SELECTION1:
                    if (gatewayListener != null) {
                        gatewayListener.onCmdSuccess(GatewayCmdEnum.SET_PUSH_SELECTION);
                    }
                    break;
                case P2PGatewayCmdType.CM_GET_CITY_LATLNG:
                    handleCityInfo(readResult);
                    break;
                // Replies to setCityInfo are only logged. The new city info was already cached
                // when the request was made.
                case P2PGatewayCmdType.CM_SET_CITY_LATLNG:
                    Log.w(TAG, "ErrCode= " + readResult.getHeader().getErrCode());
                    break;
                case P2PGatewayCmdType.CM_GET_NEST_PARM:
                    handleFetchNestProp(readResult);
                    break;
                // A successful Nest set triggers a new fetch, so the change callbacks fire from
                // the fetched values.
                case P2PGatewayCmdType.CM_SET_NEST_PARM:
                    handleSetNestProp(readResult);
                    break;
                default:
                    break;
            }
            return true;
        } catch (JswGeneralException e) {
            // A timeout only means no packet arrived within STREAM_TIMEOUT. It is not a failure,
            // and the session stays up.
            if (e.getErrorType() == GeneralResultEnum.TIMEOUT) {
                return true;
            } else {
                Log.d(TAG, "Recv Ioctrl error=" + e.getMessage());
                // Teardown order: camera auto-connect stops first, then connected cameras are
                // closed, status is cleared, and the command queue stops. Only then is the
                // listener, if any, told about the disconnect.
                stopAutoConnectCamera();
                disconnectCamera();
                status = DeviceStatusEnum.NULL;
                cmdHandler.stop();
                if (gatewayListener != null) {
                    gatewayListener.onDisconnect(e.getErrorType());
                }
                return false;
            }
        }
    }

    /**
     * Answers the plain authentication challenge. A null password is replaced with an empty string
     * first, so the encryption step never receives null.
     */
    private void handleAuthReq(JswP2PGatewayReadResult data) throws JswGeneralException {
        if (password == null) {
            password = "";
        }

        // The payload is the password encrypted by AESUtils. If that returns null, four zero bytes
        // are sent in its place so the gateway still gets an answer.
        byte[] bytesPwd = AESUtils.encryptAES(password);
        if (bytesPwd != null) {
            p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_AUTH, 0, bytesPwd, bytesPwd.length);
        } else {
            bytesPwd = new byte[4];
            for (int i = 0; i < 4; i++) {
                bytesPwd[i] = 0;
            }
            p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_AUTH, 0, bytesPwd, bytesPwd.length);
        }
    }


    //CM_AUTH_ENCRYPT
    private void handleAuthReqEnc(JswP2PGatewayReadResult data) throws JswGeneralException {
        // Answers the encrypted challenge. The first 16 payload bytes are encrypted with AES-128
        // under a key hashed from the device id and the password, and the 16-byte result is sent
        // back under CM_AUTH_ENCRYPT.
        Log.d(TAG, "CM_AUTH_ENCRYPT, DataSize==" + data.getDataSize());
        // Encryption is switched off while answering because the session key is only known after
        // the gateway's next reply.
        enableEncrypt = false;
        if (password == null) {
            password = "";
        }
        // encData is zero-filled. If AES_Encrypt returns 0 or less, all 32 bytes are sent instead
        // of the first 16.
        byte[] encData = new byte[32];
        byte[] bytePwd = PwdHashCode.gen_hashcode(getDid().getBytes(), password.getBytes());
        // The plaintext buffer has 20 bytes, but only its first 16 are copied from the challenge
        // and passed to the cipher.
        byte[] inPlainText = new byte[20];
        Arrays.fill(encData, (byte) 0x00);
        System.arraycopy(data.getDataBuf(), 0, inPlainText, 0, 16);

        int nSize = AESCodec.AES_Encrypt(128, inPlainText, 16, bytePwd, bytePwd.length, encData);
        if (nSize > 0) {
            Log.d(TAG, "CM_AUTH_ENCRYPT, EncSize==" + nSize);
            p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_AUTH_ENCRYPT, 0, encData, 16);
        } else {
            p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_AUTH_ENCRYPT, 0, encData, encData.length);
        }
    }

    //CM_AUTH_OK_ENCRYPT
    private void handleAuthOkEnc(JswP2PGatewayReadResult data) throws JswGeneralException {
        // Payloads shorter than 16 bytes are ignored, which leaves the session not READY and
        // encryption off.
        if (data.getDataSize() >= 16) {
            // The same hash of device id and password used for the challenge decrypts the 16
            // received bytes straight into m_bytSessionKey.
            byte[] bytViewPwd = PwdHashCode.gen_hashcode(getDid().getBytes(), password.getBytes());
            byte[] in_EncryText = new byte[20];
            System.arraycopy(data.getDataBuf(), 0, in_EncryText, 0, 16);
            // Only a positive return from AES_Decrypt marks the session READY and turns encryption
            // on. A failed decrypt raises no callback, so the connection waits for the next
            // packet.
            if (AESCodec.AES_Decrypt(128, in_EncryText, 16, bytViewPwd, bytViewPwd.length, m_bytSessionKey) > 0) {
                Log.d(TAG, "Auth Success");
                enableEncrypt = true;
                status = DeviceStatusEnum.READY;
                isFirstGetGwState = true;
                if (connectListener != null) {
                    connectListener.OnAuthSuccess(this);
                }
            }
        }
    }

    /**
     * A single shared object that represents the gateway itself in events and status pushes,
     * created on first use with serial id 0 and the name "System".
     */
    private JswSubDevice gatewaySubDevice = null;

    private JswSubDevice getGwDevice() {
        if (gatewaySubDevice == null) {
            gatewaySubDevice = new JswSubDevice(JswSubDeviceModelEnum.GATEWAY, "System", "", 0);
        }
        return gatewaySubDevice;
    }

    /**
     * Builds a display record for one raw event. The product type chooses the device: the gateway
     * maps to the shared gateway object, and the two Nest types get a new object with a fixed
     * name. Every other type is looked up by event id in subDeviceList. It returns null when that
     * id is not cached, and handleEventList then drops the event.
     */
    private JswEventInfo parseEvent(JswGatewayEvent event) {
        JswEventInfo info = null;
        JswSubDevice subDev;
        if (JswSubDeviceModelEnum.getInstanceById(event.getProdtype()) == JswSubDeviceModelEnum.GATEWAY) {
            subDev = getGwDevice();
        } else if (JswSubDeviceModelEnum.getInstanceById(event.getProdtype()) == JswSubDeviceModelEnum.NEST_SMOKE) {
            subDev = new JswSubDevice(JswSubDeviceModelEnum.NEST_SMOKE, "Nest Protect", "", 0);
        } else if (JswSubDeviceModelEnum.getInstanceById(event.getProdtype()) == JswSubDeviceModelEnum.NEST_THERMOSTAT) {
            subDev = new JswSubDevice(JswSubDeviceModelEnum.NEST_THERMOSTAT, "Nest Thermostat", "", 0);
        } else {
            subDev = _findSubDeviceById(event.getId());
        }
        if (subDev != null) {
            // The event time is in seconds and Date needs milliseconds. For example, 1,600,000,000
            // s becomes 1,600,000,000,000 ms; the long literal keeps the multiplication from
            // overflowing int.
            long t = event.getTime() * 1000L;
            Date d = new Date(t);
            info = new JswEventInfo(subDev.getType(), subDev.getName(), subDev.getLocation(), "", d);
            info.setSubDeviceId(subDev.getSerialId());
            info.setEventStatus(event.getStatus());
            info.setArmStatus(event.getGwstate());
        }
        return info;
    }

    /**
     * Handles one page of gateway events. It is synchronized on the same lock as getEventList and
     * the camera finish callbacks, so the eventWaitCount decrement and the finish check cannot
     * interleave with them. Every page, even an empty one, is passed to OnEventSearchResult before
     * the end check.
     */
    private synchronized void handleEventList(JswP2PGatewayReadResult data) {
        List<JswEventInfo> list = new ArrayList<JswEventInfo>();
        // Reads the readResult field rather than data; handleIoctrl passes that same object, so
        // the two are identical.
        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        JswGatewayEvent event = new JswGatewayEvent();
        JswEventInfo info;
        Date lastDate = new Date();
        Log.d(TAG, "Event count=" + count);
        for (int i = 0; i < count; i++) {
            // Records are fixed LEN_HEAD blocks. If the header claims 5 records but the buffer
            // only holds 3 full ones, the loop stops after the third, and any record that setData
            // rejects ends the page as well.
            if (readResult.getDataSize() < dataPos + JswGatewayEvent.LEN_HEAD) {
                break;
            }
            if (!event.setData(readResult.getDataBuf(), dataPos)) {
                break;
            }
            info = parseEvent(event);
            // Events whose device cannot be resolved, or whose status maps to UNKNOWN, are left
            // out of the page.
            if (info != null && info.getSubDeviceStatus() != SubDeviceStatusEnum.UNKNOWN) {
                list.add(info);
            }

            dataPos += JswGatewayEvent.LEN_HEAD;
        }
        if (eventListListener != null) {
            eventListListener.OnEventSearchResult(list);
        }
        // An empty page marks the end of the gateway event list
        if (count == 0) {
            // Setting this flag tells the watchdog ThreadGetEventList that the gateway finished,
            // so it does not release the gateway's share a second time.
            isGetGatewayEventList = true;
            Log.d(TAG, "Event Finish");
            // Releases the gateway's share of the search. The finish callback only fires once the
            // cameras' shares are also gone.
            eventWaitCount--;
            if (eventListListener != null) {
                if (eventWaitCount <= 0) {
                    Log.d(TAG, "Totally Finish");
                    eventListListener.OnEventSearchFinish();
                }
            }
        } else {
            Log.d(TAG, "Event Continue");
        }
    }

    /**
     * Parses siren properties only on error code 0. A parse that returns null produces no callback
     * at all, not even a failure.
     */
    private void handleGatewaySirenProp(JswP2PGatewayReadResult data) {
        if (data.getHeader().getErrCode() == 0) {
            JswSirenInfo info = JswGatewaySirenProp.setData(data.getDataBuf());
            if (info != null && sirenPropListener != null) {
                sirenPropListener.onGatewaySirenProp(info);
            }
        } else {
            if (sirenPropListener != null) {
                sirenPropListener.onGatewaySirenFail(GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    /**
     * On success the firmware version is cached as a string before the listener is told, so the
     * inherited firmwareVersion is current when onGatewayProp runs.
     */
    private void handleGatewayProp(JswP2PGatewayReadResult data) {
        Log.d(TAG, " handleGatewayProp Firmware Ver=");
        if (data.getHeader().getErrCode() == 0) {
            JswGatewayInfo info = JswGatewayProp.setData(data.getDataBuf());
            if (info != null) {
                Log.d(TAG, "Firmware Ver=" + info.getVersion());
                firmwareVersion = "" + info.getVersion();
            }

            if (info != null && gatewayPropListener != null) {
                gatewayPropListener.onGatewayProp(info);
            }
        } else {
            if (gatewayPropListener != null) {
                gatewayPropListener.onGatewayPropFail(GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    /**
     * The payload is parsed without checking the error code, and the listener stored by
     * getTempAndHumid receives whatever values it yields.
     */
    private void handleTempHumid(JswP2PGatewayReadResult data) {
        JswGatewayTemp tempInfo = new JswGatewayTemp();
        tempInfo.setData(data.getDataBuf());
        if (TempHumidlistener != null) {
            TempHumidlistener.OnTempAndHumid(tempInfo.getTemp(), tempInfo.getHumid());
        }
    }

    private void handleNetwork(JswP2PGatewayReadResult data) {
        Log.d(TAG, "handleNetwork");
        JswGatewayNetInfo info = JswGatewayNet.setData(data.getDataBuf());
        if (netListener != null && info != null) {
            netListener.OnGatewayNetInfo(info);
        }
    }

    /**
     * The parsed info reaches the notification listener even when the error code is nonzero.
     * gatewayListener is then told success or failure separately.
     */
    private void handleNotification(JswP2PGatewayReadResult data) {
        JswNotificationInfo info = JswGatewayPush.parseData(data.getDataBuf());
        if (notificationListener != null) {
            notificationListener.onNotificationInfo(info);
        }

        if (gatewayListener != null) {
            if (data.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.GET_NOTIFICATION);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.GET_NOTIFICATION, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    private void handleAutoOff(JswP2PGatewayReadResult readResult) {
        // The value is read from bytes 4 to 7, after four leading bytes. The request sent by
        // getPowerAdapterAutoOffTime puts the device id in its first four bytes.
        int value = JswGatewayBase.bytesToInt(readResult.getDataBuf(), 4, 4);
        if (settingListener != null) {
            settingListener.onAutoOffTime(value);
        }
        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.GET_PA_AUTOOFF);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.GET_PA_AUTOOFF, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    private void handleMcuVersion(JswP2PGatewayReadResult readResult) {
        // Only the first four payload bytes form the MCU version, and each one is rendered as a
        // character by fwverToString.
        byte[] byts = new byte[4];
        System.arraycopy(readResult.getDataBuf(), 0, byts, 0, 4);
        if (gatewayPropListener != null) {
            String ver = fwverToString(byts);
            Log.d(TAG, "Result Version=" + ver);
            gatewayPropListener.onMcuVersion(ver);
        }
    }

    private void handleFetchExtraSetting(JswP2PGatewayReadResult readResult) {
        JswGatewayExtraSetting extraSetting = JswGatewayExtraSetting.parseData(readResult.getDataBuf());
        // instanceof also fails for null, so this check doubles as the null test on the listener.
        if (extraSetting != null && onGatewayExtraSettingListener instanceof OnGatewayExtraSettingListener) {
            onGatewayExtraSettingListener.onExtraSettingEvent(extraSetting);
        }
    }

    /**
     * Applies the gateway's list of low-battery devices to the cache. It returns nothing itself;
     * results show up on the cached device objects.
     */
    private void handleFetchBatteryLowList(JswP2PGatewayReadResult readResult) {
        Log.d(TAG, "handleFetchBatteryLowList(): " + readResult.getHeader().getCount() + " err=" + readResult.getHeader().getErrCode());

        // Every cached device is cleared first, so a device missing from the reply ends up not
        // low. An empty list therefore clears every flag.
        for (JswSubDevice device : subDeviceList) {
            device.setLowBattery(false);
        }

        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        JswGatewayDevBatteryLow devBattery = new JswGatewayDevBatteryLow();
        for (int i = 0; i < count; i++) {
            if (readResult.getDataSize() < dataPos + JswGatewayDevBatteryLow.LEN_HEAD) {
                break;
            }
            if (!devBattery.setData(readResult.getDataBuf(), dataPos)) {
                break;
            }
            // Ids that are not in the cache are skipped, and parsing stops at the first record
            // that does not fit or fails setData.
            JswSubDevice dev = _findSubDeviceById(devBattery.getId());
            if (dev != null) {
                dev.setLowBattery(true);
            }
            dataPos += JswGatewayDevBatteryLow.LEN_HEAD;
        }
        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_SUBDEVICE_BATTERY_STATUS);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_SUBDEVICE_BATTERY_STATUS, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    private void handleBatteryLowClear(JswP2PGatewayReadResult readResult) {
        Log.d(TAG, "handleBatteryLowClear(): " + readResult.getHeader().getCount() + " err=" + readResult.getHeader().getErrCode());
        // After a clear is accepted, the whole list is fetched again, so the cached flags follow
        // the gateway rather than being reset locally.
        if (readResult.getHeader().getErrCode() == 0) {
            if (gatewayListener != null) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.CLEAR_SUBDEVICE_LOW_BATTERY);
            }
            fetchSubDeviceBatteryStatus();
        } else if (gatewayListener != null) {
            gatewayListener.onCmdFail(GatewayCmdEnum.CLEAR_SUBDEVICE_LOW_BATTERY, GeneralResultEnum.CMD_FAIL);
		}
	}

	private void handleGetPushStringLanguageID(JswP2PGatewayReadResult readResult) {
        Log.d(TAG, "handlePushStringLanguageID(): " + readResult.getHeader().getCount() + " err=" + readResult.getHeader().getErrCode());
        // On a nonzero error code the previously stored language id stays in place.
        if (readResult.getHeader().getErrCode() == 0) {
            JswGatewayPushStringLanguage jswGatewayPSL = new JswGatewayPushStringLanguage();
            jswGatewayPSL.setData(readResult.getDataBuf());
            pushStringLanguageID = jswGatewayPSL.getPushStringLanguageID();
        }
    }

    /**
     * English until a fetch reply with error code 0 replaces it.
     */
    private PushStringLanguageEnum pushStringLanguageID = PushStringLanguageEnum.LAN_ID_ENGLISH;

    public PushStringLanguageEnum getPushStringLanguageID() {
        return pushStringLanguageID;
    }

    private void handleGetPushSelection(JswP2PGatewayReadResult readResult) {
        Log.d(TAG, "handleGetPushSelection(): " + readResult.getHeader().getCount() + " err=" + readResult.getHeader().getErrCode());
        if (readResult.getHeader().getErrCode() == 0) {
            JswGatewayPushSelection jswGatewayPS = new JswGatewayPushSelection();
            jswGatewayPS.setData(readResult.getDataBuf());
            pushSelectionType = jswGatewayPS.getPushSelectionType();
        }
    }

    /**
     * 0 until a fetch reply with error code 0 replaces it; setPushSelection does not update it.
     */
    private int pushSelectionType = 0;

    public int getPushSelectionType() {
        return pushSelectionType;
    }

    private OnGatewayCityInfoListener gatewayCityInfoListener = null;

    /**
     * Everything here, including caching the new city info, happens only when gatewayListener is
     * set. Without that listener the reply is ignored and the cache keeps its old object.
     */
    private void handleCityInfo(JswP2PGatewayReadResult readResult) {
        Log.d(TAG, "handleCityInfo: " + readResult.getHeader().getCount() + ", err= " + readResult.getHeader().getErrCode());
        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.GET_CITY_INFO);
                JswGatewayCityInfo jswGatewayCI = new JswGatewayCityInfo();
                // The new object is cached before setData fills it. Since it is the same object,
                // the cache ends up holding the parsed values.
                jswGatewayCityInfo = jswGatewayCI;
                jswGatewayCI.setData(readResult.getDataBuf());
                if (gatewayCityInfoListener != null) {
                    gatewayCityInfoListener.onGatewayCityInfo(jswGatewayCI);
                }
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.GET_CITY_INFO, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    /**
     * Replaces the cached Nest info with the parsed reply and reports FETCH_NEST_PROP as success
     * whatever the error code. It then compares old with new and fires a callback for each
     * difference.
     */
    private void handleFetchNestProp(JswP2PGatewayReadResult readResult) {
        Log.v(TAG, "handleFetchNestProp(): " + readResult.getHeader().getCount() + ", err= " + readResult.getHeader().getErrCode());
        JswNestInfo jswNestInfoOld = jswNestInfo;
        JswNestInfo jswNestInfoNew = JswNestInfo.parseData(readResult.getDataBuf());
        jswNestInfo = jswNestInfoNew;
        if (null != gatewayListener) {
            gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_NEST_PROP);
        }
        if (null != gatewayListener && null != jswNestInfoOld) {
            // An empty token is reported as never bound on every fetch, not only when the token
            // changes.
            if ("".equals(jswNestInfoNew.getAccessToken())) {
                gatewayListener.onNestTokenNeverBind();
            }
            if (!jswNestInfoOld.getAccessToken().equals(jswNestInfoNew.getAccessToken())) {
                gatewayListener.onNestTokenChanged(jswNestInfoNew.getAccessToken());
            }
            if (jswNestInfoOld.getAction() != jswNestInfoNew.getAction()) {
                gatewayListener.onNestActionChanged(jswNestInfoNew.getAction());
            }
            // Only the device count is compared. A reply with the same count but different devices
            // does not fire onNestDeviceCountChanged.
            if (jswNestInfoOld.getNestDeviceCount() != jswNestInfoNew.getNestDeviceCount()) {
                gatewayListener.onNestDeviceCountChanged(jswNestInfoNew.getNestDeviceList());
            }
        }
    }

    private void handleSetNestProp(JswP2PGatewayReadResult readResult) {
        Log.v(TAG, "handleSetNestProp(): " + readResult.getHeader().getCount() + ", err= " + readResult.getHeader().getErrCode());
        // Error code 0 reports success and fetches again so the comparison callbacks run on the
        // gateway's values. Code 1 reports failure, and any other code gets no callback.
        if (0 == readResult.getHeader().getErrCode()) {
            if (null != gatewayListener) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.SET_NEST_PROP);
            }
            fetchNestProp();
        } else if ( 1 == readResult.getHeader().getErrCode()) {
            if (null != gatewayListener) {
                gatewayListener.onCmdFail(GatewayCmdEnum.SET_NEST_PROP, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    /**
     * Applies status pushes to cached devices. Gateway records use the shared gateway object;
     * other records are looked up by id, and unknown ids are skipped.
     */
    private void handleUpdateSensor(JswP2PGatewayReadResult data) {
        List<JswEventInfo> list = new ArrayList<JswEventInfo>();
        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        JswGatewayEvent event = new JswGatewayEvent();
        Log.d(TAG, "Event count=" + count);
        for (int i = 0; i < count; i++) {
            if (readResult.getDataSize() < dataPos + JswGatewayEvent.LEN_HEAD) {
                break;
            }
            if (!event.setData(readResult.getDataBuf(), dataPos)) {
                break;
            }
            JswSubDevice dev;
            if (JswSubDeviceModelEnum.getInstanceById(event.getProdtype()) == JswSubDeviceModelEnum.GATEWAY) {
                dev = getGwDevice();
            } else {
                dev = _findSubDeviceById(event.getId());
            }
            if (dev != null) {
                // The same raw status value can map to different enums because the mapping also
                // takes the product type into account.
                SubDeviceStatusEnum status = SubDeviceStatusEnum.getInstance(event.getProdtype(), event.getStatus());
                dev.applyStatus(status);
                dev.setGatewayEvent(event);
                Log.d(TAG, "Update " + dev.getName() + " " + status.toString() + "(" + event.getStatus() + ")");
                if (dev.getType() == JswSubDeviceModelEnum.GATEWAY) {
                    // Only ARM, DISARM and PARTARM change armType. Any other gateway status, an
                    // alarm for example, keeps the previous value.
                    armType = (status == SubDeviceStatusEnum.ARM) ? DeviceArmTypeEnum.ARM : (status == SubDeviceStatusEnum.DISARM) ? DeviceArmTypeEnum.DISARM
                            : (status == SubDeviceStatusEnum.PARTARM) ? DeviceArmTypeEnum.PARTARM : armType;
                    if (gatewayListener != null && status == SubDeviceStatusEnum.ARM) {
                        gatewayListener.onArmStatusChanged(DeviceArmTypeEnum.ARM);
                    } else if (gatewayListener != null && status == SubDeviceStatusEnum.DISARM) {
                        gatewayListener.onArmStatusChanged(DeviceArmTypeEnum.DISARM);
                    } else if (gatewayListener != null && status == SubDeviceStatusEnum.PARTARM) {
                        gatewayListener.onArmStatusChanged(DeviceArmTypeEnum.PARTARM);
                    }
                }
                // Every resolved record with a known status is also reported per device, including
                // the gateway's own arm change after onArmStatusChanged.
                if (gatewayListener != null && status != SubDeviceStatusEnum.UNKNOWN) {
                    gatewayListener.onDeviceStatusChanged(dev, status);
                }
            }
            dataPos += JswGatewayEvent.LEN_HEAD;
        }
    }

    private void handleZone(JswP2PGatewayReadResult readResult) {
        // Each zone record is a LEN_HEAD header followed by getCount 4-byte device ids. A zone
        // with 3 devices therefore takes LEN_HEAD + 12 bytes, and the next zone starts right after
        // it.
        int count = readResult.getHeader().getCount();
        int pos = 0;
        Log.d(TAG, "ZoneList count=" + count);
        JswGatewayZone gwZone = new JswGatewayZone();
        List<JswZoneInfo> newList = new ArrayList<JswZoneInfo>();
        for (int i = 0; i < count; i++) {
            if (readResult.getDataSize() < pos + JswGatewayZone.LEN_HEAD) {
                break;
            }
            gwZone.setData(readResult.getDataBuf(), pos);
            JswZoneInfo zone = null, temp;
            // An existing zone object with the same id is reused, so a caller holding it sees the
            // new name and the new device list.
            for (int x = 0; x < zoneList.size(); x++) {
                temp = zoneList.get(x);
                if (temp.getId() == gwZone.getId()) {
                    zone = temp;
                    // Removing the match means a second record with the same id in one reply gets
                    // a fresh object rather than the same one twice.
                    zoneList.remove(x);
                    break;
                }
            }
            if (zone == null) {
                zone = new JswZoneInfo();
            }
            zone.setId(gwZone.getId());
            zone.setName(gwZone.getName());
            // The device list is rebuilt from the reply, and ids missing from the cache are
            // dropped. Clones are stored, so zone lists do not share objects with subDeviceList.
            zone.getDevList().clear();
            pos += JswGatewayZone.LEN_HEAD;
            for (int j = 0; j < gwZone.getCount(); j++) {
                // A device list that runs past the buffer stops early, and pos stays at that point
                // for the next zone record.
                if (readResult.getDataSize() < pos + 4) {
                    break;
                }
                int did = JswGatewayBase.bytesToInt(readResult.getDataBuf(), pos, 4);
                JswSubDevice subDevice = (JswSubDevice)getSubDeviceById(did);
                if(subDevice != null) {
                    zone.getDevList().add(subDevice.clone());
                }
                pos += 4;
            }
            newList.add(zone);
        }
        // Zones missing from the reply are dropped. The list is cleared and refilled in place, so
        // the same list object is kept.
        zoneList.clear();
        for (int i = 0; i < newList.size(); i++) {
            zoneList.add(newList.get(i));
        }
        // Sorting uses JswZoneInfo's own ordering. The gap search in createNewZoneInfo only finds
        // the lowest free id if that order is ascending by id.
        Collections.sort(zoneList);
        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_ZONE);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_ZONE, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    private void handleScheduleList(JswP2PGatewayReadResult readResult) {
        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        Log.d(TAG, "ScheduleList count=" + count);
        // The list is cleared before parsing, so a reply with an error code or no records leaves
        // it empty. The schedule listener receives the live list, not a copy.
        scheduleList.clear();
        for (int i = 0; i < count; i++) {
            if (readResult.getDataSize() < dataPos + JswGatewaySchedule.LEN_HEAD) {
                break;
            }
            JswSchedule sch = JswGatewaySchedule.parseData(readResult.getDataBuf(), dataPos);
            scheduleList.add(sch);
            dataPos += JswGatewaySchedule.LEN_HEAD;
            Log.d(TAG, "GetSchedule ID=" + sch.getId());
        }

        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_SCHEDULE);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_SCHEDULE, GeneralResultEnum.CMD_FAIL);
            }
        }
        if (scheduleListener != null) {
            scheduleListener.onScheduleList(scheduleList);
        }
    }

    /**
     * Merges device records into the cache and reports the outcome by command. A full tree always
     * reports FETCH_SUBDEVICE success; an add or edit reports success on error code 0. On failure
     * a failed add is reported and the tree is fetched again.
     */
    private void handleDevTree(JswP2PGatewayReadResult readResult) {
        boolean change = false;
        JswGatewayDev dev = new JswGatewayDev();
        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        Log.d(TAG, "DEVTREE ERROR=" + readResult.getHeader().getErrCode());
        // The list sizes before and after are compared, so edits that keep the count never raise
        // onSubDeviceCountChanged. _updateSubDevice reports their property changes instead.
        int sensorCountOld = (subDeviceList == null) ? 0 : subDeviceList.size();
        int sensorCountNew;
        for (int i = 0; i < count; i++) {
            if (readResult.getDataSize() < dataPos + JswGatewayDev.getLen()) {
                break;
            }
            if (!dev.setData(readResult.getDataBuf(), dataPos)) {
                break;
            }
            // change becomes true for every record that parseSubDevice merged or added, which is
            // any record of a known model.
            if (parseSubDevice(dev, readResult.getHeader().getCommand())) {
                change = true;
            }
            dataPos += JswGatewayDev.getLen();
        }
        sensorCountNew = (subDeviceList == null) ? 0 : subDeviceList.size();
        if (gatewayListener != null) {
            if (P2PGatewayCmdType.CMD_DEVTREE == readResult.getHeader().getCommand()) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_SUBDEVICE);
            } else if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(P2PGatewayCmdType.CMD_EDITDEVICE == readResult.getHeader().getCommand() ? GatewayCmdEnum.UPDATE_SUBDEVICE : GatewayCmdEnum.ADD_SUBDEVICE);
            } else {
                if (P2PGatewayCmdType.CMD_NEWDEVICE == readResult.getHeader().getCommand()) {
                    gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SUBDEVICE, GeneralResultEnum.CMD_FAIL);
                }
                // The fresh tree is requested only inside the listener check, so without
                // gatewayListener a failed edit is not followed by a fetch.
                fetchSubDeviceList();
            }
        }

        if (change) {
            Log.d(TAG, "Device Added");
            if (gatewayListener != null) {
                if (sensorCountOld != sensorCountNew) {
                    gatewayListener.onSubDeviceCountChanged();
                }
            }
        }

        // _updateSubDevice copies the freshly built record's low-battery flag onto the cached
        // device. Fetching the battery list after every tree-type reply brings those flags back in
        // line with the gateway.
        fetchSubDeviceBatteryStatus();
    }

    /**
     * The payload is a list of 4-byte device ids. Ids that are not cached are ignored, and the
     * count change is only reported when at least one entry was actually removed.
     */
    private void handleDeleteDev(JswP2PGatewayReadResult readResult) {
        boolean change = false;
        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        for (int i = 0; i < count; i++) {
            if (readResult.getDataSize() < dataPos + 4) {
                break;
            }
            int id = JswGatewayBase.bytesToInt(readResult.getDataBuf(), dataPos, 4);
            if (_removeSubDeviceById(id)) {
                change = true;
            }
            dataPos += 4;
        }

        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.REMOVE_SUBDEVICE);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.REMOVE_SUBDEVICE, GeneralResultEnum.CMD_FAIL);
            }

            if (change) {
                Log.d(TAG, "Device removed");
                gatewayListener.onSubDeviceCountChanged();
            }
        }
    }

    /**
     * Decodes a scenario target's flag word into the action's fields; getScenarioActionFlag builds
     * the same word in reverse.
     */
    private void _setActionStatus(JswScenarioAction act, int flag) {
        boolean isOn = false;
        if ((flag & P2PGatewayCmdType.FLAG_SCENARIO_ON) > 0) {
            isOn = true;
        }
        act.setOn(isOn);
        boolean isPreview = false;
        if ((flag & P2PGatewayCmdType.FLAG_SCENARIO_PRIVIEW) > 0) {
            isPreview = true;
        }
        act.setPreview(isPreview);
        boolean isRecord = false;
        if ((flag & P2PGatewayCmdType.FLAG_SCENARIO_RECORD) > 0) {
            isRecord = true;
        }
        act.setRecord(isRecord);

        int preset = 0;
        // Presets are checked in order 1, 2, 3 and the first set bit wins. A flag with both the
        // PRESET1 and PRESET3 bits decodes as preset 1.
        if ((flag & P2PGatewayCmdType.FLAG_SCENARIO_PRESET1) > 0) {
            preset = 1;
        } else if ((flag & P2PGatewayCmdType.FLAG_SCENARIO_PRESET2) > 0) {
            preset = 2;
        } else if ((flag & P2PGatewayCmdType.FLAG_SCENARIO_PRESET3) > 0) {
            preset = 3;
        }
        act.setPreset(preset);

        act.setIsDoorbellRing((flag & P2PGatewayCmdType.FLAG_SCENARIO_GATEWAY_DOORBELL) > 0);
    }

    private void handleScenarioAction(JswP2PGatewayReadResult readResult) {
        Log.d(TAG, "handle scenario action");
        List<JswScenarioAction> list;
        // Reply to fetchScenarioActions: a link header followed by its targets, each LEN_HEAD
        // bytes. count is only logged.
        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        JswGatewayLink link = new JswGatewayLink();
        JswGatewayLinkTarget target = new JswGatewayLinkTarget();
        Log.d(TAG, "Scenario count=" + count);
        // Only the first link of the reply is parsed
        for (int i = 0; i < 1; i++) {
            list = new ArrayList<JswScenarioAction>();
            // The first link header is read without a size check; only the targets that follow are
            // bounded by the data size.
            link.setData(readResult.getDataBuf(), dataPos);
            dataPos += JswGatewayLink.LEN_HEAD;
            int targetCount = link.getTargetCount();
            Log.d(TAG, "New Scenario=" + i + " Target Count=" + targetCount + " id=" + link.getId());
            JswScenario scenario = new JswScenario();

            JswSubDevice subDevice = (JswSubDevice) getSubDeviceById(link.getId());
            if(subDevice != null) {
                // The trigger device is stored as a clone, so edits to the scenario do not reach
                // the cached device.
                scenario.setMainDevice(subDevice.clone());
            }
            scenario.setActionCount(link.getTargetCount());
            scenario.setEnabled(link.isEnable());
            for (int j = 0; j < targetCount; j++) {
                if (readResult.getDataSize() < dataPos + JswGatewayLinkTarget.LEN_HEAD) {
                    break;
                }
                Log.d(TAG, "Data pos " + dataPos);
                target.setData(readResult.getDataBuf(), dataPos);
                IJswSubDevice targetDev = getSubDeviceById(target.getId());

                // The id the code marks as the gateway doorbell is not in subDeviceList. It gets a
                // gateway-type device built on the spot so the target is not dropped.
                if (target.getId() == 13572468) {//Doorbell id
                    targetDev = new JswSubDevice(JswSubDeviceModelEnum.GATEWAY, "Gateway Doorbell", "", 13572468);
                }

                Log.d(TAG, "Dev =" + target.getId() + ", Enable= " + target.getEnable());
                // Targets whose id is neither cached nor the doorbell id are left out, so the list
                // can be shorter than targetCount.
                if (targetDev != null) {
                    JswScenarioAction act = new JswScenarioAction(targetDev);
                    _setActionStatus(act, target.getEnable());
                    list.add(act);
                }
                dataPos += JswGatewayLinkTarget.LEN_HEAD;
            }
            Log.d(TAG, "onScenarioActions ");
            if (gatewayListener != null) {
                Log.d(TAG, "onScenarioActions callback");
                gatewayListener.onScenarioActions(list);
            }
        }

        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_SCENARIO_ACTION);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_SCENARIO_ACTION, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    /**
     * Reply to fetchScenarioMenu. Each menu record is only a link header with no targets, so
     * dataPos advances by LEN_HEAD per scenario.
     */
    private void handleScenarioMenu(JswP2PGatewayReadResult readResult) {
        Log.d(TAG, "Handle Scenario Menu");
        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        JswGatewayLink link = new JswGatewayLink();
        List<JswScenario> list = new ArrayList<>();
        Log.d(TAG, "Scenario count=" + count);
        for (int i = 0; i < count; i++) {
            if (readResult.getDataSize() < dataPos + JswGatewayLink.LEN_HEAD) {
                break;
            }

            link.setData(readResult.getDataBuf(), dataPos);
            dataPos += JswGatewayLink.LEN_HEAD;
            int targetCount = link.getTargetCount();

            Log.d(TAG, "New Scenario=" + i + ", Target Count=" + targetCount + ", IsEnable " + link.isEnable());
            JswScenario scenario = new JswScenario();

            JswSubDevice subDevice = (JswSubDevice)getSubDeviceById(link.getId());
            if(subDevice != null) {
                scenario.setMainDevice(subDevice.clone());
            }
            Log.d(TAG, "ID=" + link.getId() + " SubDev=" + subDevice);
            scenario.setActionCount(link.getTargetCount());
            scenario.setEnabled(link.isEnable());

            scenario.setActionCount(link.getTargetCount());
            scenario.setEnabled(link.isEnable());

            // This id carries a sun-based scenario. Sun type 1 gets a gateway device named
            // "Sunrise" and type 2 one named "Sunset"; any other type keeps the result of the
            // lookup. These scenarios are always listed.
            if (link.getId() == 13572468) {
                scenario.setTimeShift(link.getTimeShift());
                scenario.setSunType(link.getSunType());
                switch (link.getSunType()) {
                    case 1:
                        scenario.setMainDevice(new JswSubDevice(JswSubDeviceModelEnum.GATEWAY, "Sunrise", "", 13572468));
                        break;
                    case 2:
                        scenario.setMainDevice(new JswSubDevice(JswSubDeviceModelEnum.GATEWAY, "Sunset", "", 13572468));
                        break;
                }
                list.add(scenario);

            } else {
                scenario.setON(link.isOn());

                // Ordinary scenarios are listed only when their trigger device is cached, so links
                // to unknown devices are hidden.
                if (subDevice != null) {
                    list.add(scenario);
                }
            }
        }
        if (gatewayListener != null) {
            gatewayListener.onScenarioMenu(list);
        }
        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_SCENARIO_MENU);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_SCENARIO_MENU, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    /**
     * Each arm-table record is an id and a flag byte that sets the device's arm, part-arm, panic
     * and record membership. Ids that are not cached are skipped.
     */
    private void handleArmTable(JswP2PGatewayReadResult readResult) {
        int count = readResult.getHeader().getCount();
        int dataPos = 0;
        JswGatewayArmtable table = new JswGatewayArmtable();
        Log.d(TAG, "Armtable count=" + count);
        for (int i = 0; i < count; i++) {
            if (readResult.getDataSize() < dataPos + JswGatewayArmtable.LEN_HEAD) {
                break;
            }
            table.setData(readResult.getDataBuf(), dataPos);
            JswSubDevice dev = _getSubDeviceById(table.getId());
            if (dev != null) {
                setSubDeviceFlag(dev, (byte) table.getFlag());
            }
            dataPos += JswGatewayArmtable.LEN_HEAD;
        }
        if (gatewayListener != null) {
            if (readResult.getHeader().getErrCode() == 0) {
                gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_ARM_TABLE);
            } else {
                gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_ARM_TABLE, GeneralResultEnum.CMD_FAIL);
            }
        }
    }

    private void handleSirenON(JswP2PGatewayReadResult readResult) {
        // A new alarm state is parsed only when the push has at least one record and error code 0;
        // otherwise the previous state stays.
        if (readResult.getHeader().getCount() >= 1 && readResult.getHeader().getErrCode() == 0) {
            jswAlarmState = JswAlarmState.parseData(readResult.getDataBuf());
        }
        Log.d(TAG, "handleSirenON(): " + jswAlarmState);
        // armType is forced to ARM because the siren only sounds while armed, and listeners get
        // the arm change before onAlarmOn.
        armType = DeviceArmTypeEnum.ARM;
        if (gatewayListener != null) {
            gatewayListener.onArmStatusChanged(armType);
            gatewayListener.onAlarmOn();
        }
    }

    private void handleDisarm(JswP2PGatewayReadResult readResult) {
        Log.d(TAG, "handleDisarm()");
        if (gatewayListener != null) {
            gatewayListener.onDisArm();
        }
    }

    private void handleSirenOFF(JswP2PGatewayReadResult readResult) {
        // An empty state object rather than null, so getAlarmState always returns an object after
        // the alarm ends.
        jswAlarmState = new JswAlarmState();
        Log.d(TAG, "handleSirenOFF(): " + jswAlarmState);
        if (gatewayListener != null) {
            gatewayListener.onAlarmOff();
        }
    }

    /**
     * Parses the entry delay and compares its target time, in seconds, with the current time in
     * seconds. With now at 1000 and target 1030 onDelayEntry fires; with target 990 the delay is
     * over and nothing fires. The parsed state is cached even without a listener.
     */
    private void handleEntryDelayState(JswP2PGatewayReadResult readResult) {
        jswEntryDelayState = JswEntryDelayState.parseData(readResult.getDataBuf());
        long unixTime = new Date().getTime() / 1000;
        if (gatewayListener != null) {
            Log.d(TAG, "handleEntryDelayState(): " + jswEntryDelayState + ", current=" + unixTime);
            if (jswEntryDelayState != null) {
                if (unixTime < jswEntryDelayState.getTargetTime()) {
                    gatewayListener.onDelayEntry();
                }
            }
        }
    }

    /**
     * Same comparison as the entry delay: onDelayExit fires only while the target time is still in
     * the future.
     */
    private void handleExitDelayState(JswP2PGatewayReadResult readResult) {
        jswExitDelayState = JswExitDelayState.parseData(readResult.getDataBuf());
        long unixTime = new Date().getTime() / 1000;
        if (gatewayListener != null) {
            Log.d(TAG, "handleExitDelayState(): " + jswExitDelayState + ", current=" + unixTime);
            if (jswExitDelayState != null) {
                if (unixTime < jswExitDelayState.getTargetTime()) {
                    gatewayListener.onDelayExit();
                }
            }
        }
    }

    private void handleFetchGatewayState(JswP2PGatewayReadResult readResult) {
        // The gateway state is the int in the first four bytes, mapped through DeviceArmTypeEnum
        // and stored in armType even when no listener is set.
        int value = JswGatewayBase.bytesToInt(readResult.getDataBuf(), 0, 4);
        DeviceArmTypeEnum status = DeviceArmTypeEnum.getInstance(value);
        armType = status;
        Log.d(TAG, "handleFetchGatewayState(): " + status + " (" + value);
        if (gatewayListener != null) {
            isFirstGetGwState = true;
            gatewayListener.onArmStatusChanged(status);
        }
    }

    /**
     * Maps four flag bits onto the device's list memberships, setting each one true or false so
     * stale memberships are cleared. The flag is cast to a byte by its callers, so only the low
     * eight bits count.
     */
    private void setSubDeviceFlag(JswSubDevice subDev, byte flag) {
        if ((flag & P2PGatewayCmdType.FLAG_ARM) > 0) {
            subDev.setInArmList(true);
        } else {
            subDev.setInArmList(false);
        }
        if ((flag & P2PGatewayCmdType.FLAG_PARTARM) > 0) {
            subDev.setInPartArmList(true);
        } else {
            subDev.setInPartArmList(false);
        }
        if ((flag & P2PGatewayCmdType.FLAG_PANIC) > 0) {
            subDev.setInPanicList(true);
        } else {
            subDev.setInPanicList(false);
        }
        if ((flag & P2PGatewayCmdType.FLAG_RECORD) > 0) {
            subDev.setInRecordList(true);
        } else {
            subDev.setInRecordList(false);
        }
    }

    /**
     * Turns one raw device record into a device object and merges it through _updateSubDevice. It
     * returns true when that merge reports the device as updated or added.
     */
    private boolean parseSubDevice(JswGatewayDev dev, int cmd) {
        boolean ret = false;
        if (dev != null) {

            JswSubDeviceModelEnum model = JswSubDeviceModelEnum.getInstanceById(dev.getModel());
            String name = dev.getName();
            int id = dev.getId();
            String location = dev.getLocation();
            String camDid = dev.getCamDid();
            String camPwd = dev.getCamPwd();
            int flag = dev.getArmStatus();
            int ext = dev.getExt1();
            // Model 13 is an IP camera
            if (dev.getModel() == P2PGatewayCmdType.TYPE_IPCAM) {
                // Camera records become JswSubDeviceIpCamV2 with the camera did and password. No
                // status is applied to them, because their connection state is managed by
                // ipCamListener.
                JswSubDeviceIpCamV2 subDev = new JswSubDeviceIpCamV2(name, location, id, camDid, camPwd);
                subDev.setRoomId(ext);
                setSubDeviceFlag(subDev, (byte) flag);
                ret = _updateSubDevice(subDev);
            } else {

                JswSubDevice subDev = new JswSubDevice(model, name, location, id);
                // Non-camera records take their status from the model and raw status and their
                // room id from the ext1 field.
                SubDeviceStatusEnum status = SubDeviceStatusEnum.getInstance(dev.getModel(), dev.getStatus());
                Log.d(TAG, "Device(" + name + ")Status = " + dev.getStatus());
                subDev.applyStatus(status);
                subDev.setRoomId(ext);
                setSubDeviceFlag(subDev, (byte) flag);
                ret = _updateSubDevice(subDev);
            }
        }
        return ret;
    }

    /**
     * Linear search by serial id that skips null entries and returns the first match or null.
     */
    private JswSubDevice _findSubDeviceById(int id) {
        for (int i = 0; i < subDeviceList.size(); i++) {
            JswSubDevice s = subDeviceList.get(i);
            if (s != null && s.getSerialId() == id) {
                return s;
            }
        }

        return null;
    }

    private boolean _addSubDevice(JswSubDevice dev) {
        boolean added = false;
        if (dev != null) {
            for (int i = 0; i < subDeviceList.size(); i++) {
                JswSubDevice tmp = subDeviceList.get(i);
                if (tmp != null && tmp.isSame(dev)) {
                    return added;
                }
            }

            if (dev instanceof JswSubDeviceIpCamV2) {
                JswSubDeviceIpCamV2 cam = (JswSubDeviceIpCamV2) dev;
                cam.setListener(ipCamListener);
            }
            subDeviceList.add(dev);
            return true;
        }
        return added;
    }

    /**
     * Removes the first entry with the given id and reports whether one was found.
     */
    private boolean _removeSubDeviceById(int id) {
        for (int i = 0; i < subDeviceList.size(); i++) {
            JswSubDevice tmp = subDeviceList.get(i);
            if (tmp != null && tmp.getSerialId() == id) {
                subDeviceList.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Merges one device into the cache. A match by isSame gets its name, location, room, list
     * memberships, battery flag and camera credentials copied in place. Anything else is appended,
     * and cameras also get ipCamListener. It returns true in both cases and false only for null or
     * UNKNOWN devices.
     */
    private boolean _updateSubDevice(JswSubDevice dev) {
        boolean changed = false;
        // Records of an unknown model are never cached.
        if (dev != null && dev.getType() != JswSubDeviceModelEnum.UNKNOWN) {
            for (int i = 0; i < subDeviceList.size(); i++) {
                JswSubDevice tmp = subDeviceList.get(i);
                if (tmp != null && tmp.isSame(dev)) {

                    // isUpdate collects whether any copied field actually differs, so unchanged
                    // records raise no callback.
                    boolean isUpdate = false;
                    isUpdate |= !tmp.getName().equals(dev.getName());
                    isUpdate |= !tmp.getLocation().equals(dev.getLocation());
                    isUpdate |= tmp.getRoomId() != dev.getRoomId();

                    isUpdate |= tmp.isInArmList() != dev.isInArmList();
                    isUpdate |= tmp.isInPartArmList() != dev.isInPartArmList();
                    isUpdate |= tmp.isInPanicList() != dev.isInPanicList();
                    isUpdate |= tmp.isInRecordList() != dev.isInRecordList();
                    isUpdate |= tmp.isLowBattery() != dev.isLowBattery();

                    tmp.setName(dev.getName());
                    tmp.setLocation(dev.getLocation());
                    tmp.setRoomId(dev.getRoomId());
                    tmp.setInArmList(dev.isInArmList());
                    tmp.setInPartArmList(dev.isInPartArmList());
                    tmp.setInPanicList(dev.isInPanicList());
                    tmp.setInRecordList(dev.isInRecordList());
                    tmp.setLowBattery(dev.isLowBattery());

                    if (tmp instanceof JswSubDeviceIpCamV2 && dev instanceof JswSubDeviceIpCamV2) {
                        JswSubDeviceIpCamV2 tempCam = (JswSubDeviceIpCamV2) tmp;
                        JswSubDeviceIpCamV2 devCam = (JswSubDeviceIpCamV2) dev;

                        isUpdate |= !tempCam.getCamDid().equals(devCam.getCamDid());
                        changed = !tempCam.getCamPassword().equals(devCam.getCamPassword());
                        isUpdate |= changed;

                        tempCam.setCamDid(devCam.getCamDid());
                        tempCam.setCamPassword(devCam.getCamPassword());
                    }

                    if (gatewayListener != null && isUpdate) {
                        // Property changes are reported with status UNKNOWN. The status pushes in
                        // handleUpdateSensor skip UNKNOWN, so a listener can tell the two cases
                        // apart.
                        gatewayListener.onDeviceStatusChanged(tmp, SubDeviceStatusEnum.UNKNOWN);
                    }
                    return true;
                }
            }
            if (dev instanceof JswSubDeviceIpCamV2) {
                JswSubDeviceIpCamV2 cam = (JswSubDeviceIpCamV2) dev;
                cam.setListener(ipCamListener);
            }
            subDeviceList.add(dev);
            return true;
        }
        return changed;
    }

    @Override
    public void connect(OnDeviceConnectListener listener) {
        // The parent opens the session before the command queue starts, so nothing is sent before
        // a connection exists.
        super.connect(listener);
        cmdHandler.start();
    }

    @Override
    public void disconnect() {
        // Tears down in the same order as a failed read: camera auto-connect stops, connected
        // cameras close, status is cleared and the queue stops. No disconnect callback is raised
        // here.
        super.disconnect();
        stopAutoConnectCamera();
        disconnectCamera();
        status = DeviceStatusEnum.NULL;
        cmdHandler.stop();
    }

    @Override
    public void fetchSubDeviceList() {
        // Requests the full device tree; the reply is merged by handleDevTree. A failed send is
        // reported at once as a FETCH_SUBDEVICE failure.
        Log.d(TAG, "fetchSubDeviceList");
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_DEVTREE, 0, null, 0);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_SUBDEVICE, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public int getSubDeviceListCount() {
        return subDeviceList.size();
    }

    @Override
    public void updateSubDevice(IJswSubDevice dev) {
        // The wire record is built when the method is called, so later changes to dev do not
        // affect the queued command.
        final JswGatewayDev target = new JswGatewayDev(dev);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    byte[] bytesSend = target.getData();
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_EDITDEVICE, 1, bytesSend, bytesSend.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.UPDATE_SUBDEVICE, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public IJswSubDevice getSubDevice(int index) {
        // Returns the cached object itself, so later replies show up through it. ArrayList.get
        // throws for an index out of range.
        return subDeviceList.get(index);
    }

    private JswSubDevice _getSubDeviceById(int sid) {
        for (int i = 0; i < subDeviceList.size(); i++) {
            JswSubDevice s = subDeviceList.get(i);
            if (s.getSerialId() == sid) {
                return s;
            }
        }
        return null;
    }

    @Override
    public IJswSubDevice getSubDeviceById(int serialId) {
        return _getSubDeviceById(serialId);
    }

    @Override
    public void removeSubDevice(int index) {
        // Cameras are disconnected locally before the delete is queued. The cache entry stays
        // until the gateway's CMD_DELETEDEVICE reply reaches handleDeleteDev.
        JswSubDevice dev = subDeviceList.get(index);
        if (dev != null) {
            if (dev.getType() == JswSubDeviceModelEnum.IPCAM) {
                setIpCamDisconnect(dev);
            }
            final JswGatewayDev target = new JswGatewayDev(dev);
            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        byte[] bytesSend = target.getIdBytes();
                        Log.d(TAG, "Delete ID=" + target.getId());
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_DELETEDEVICE, 1, bytesSend, bytesSend.length);
                    } catch (JswGeneralException e) {
                        e.printStackTrace();
                        if (gatewayListener != null) {
                            gatewayListener.onCmdFail(GatewayCmdEnum.REMOVE_SUBDEVICE, e.getErrorType());
                        }
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);
        }
    }

    @Override
    public void clearAllSubDevice() {

    }

	@Override
	public void setPushStringLanguage(int languageID){
		// Unlike most setters, this one sends directly on the calling thread instead of through
		// cmdHandler. A failure is only printed, and the reply is reported by handleIoctrl.
		Log.d(TAG, "setExtraSetting(): PushStringLanguage="+languageID);
		JswGatewayPushStringLanguage jswGatewayPSL = new JswGatewayPushStringLanguage(languageID);
		try {
			Log.d(TAG, "outputData" + jswGatewayPSL.getIdBytes());
			p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey,
								   P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_SET_PUSH_STR_LANG, 0, jswGatewayPSL.getIdBytes(), jswGatewayPSL.getIdBytes().length);
		} catch (JswGeneralException e) {
			e.printStackTrace();
		}
	}

	@Override
    public void fetchPushStringLanguage() {
        // The reply stores the language id and reports GET_PUSH_STRING_LANGUAGE.
        Log.d(TAG, "fetchPushStringLanguage");
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
					p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_GET_PUSH_STR_LANG, 0, null, 0);
				} catch (JswGeneralException e) {
					e.printStackTrace();
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
    }

	@Override
    public void fetchPushSelection() {
        Log.d(TAG, "fetchPushSelection1");
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_GET_PUSH_SELECTION1, 0, null, 0);
				} catch (JswGeneralException e) {
					e.printStackTrace();
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
    }

	@Override
    public void setPushSelection(final int[] pushSelectionSettingArray) {
        Log.d(TAG, "setPushSelection");
        // The selection type is computed from the array when the method is called, not when the
        // queued command runs.
        final int pushSelectionType = JswGatewayPushSelection.fetchPushSelectionSettingType(pushSelectionSettingArray);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    final byte[] outputData = JswGatewayPushSelection.getBytes(pushSelectionType);
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_SET_PUSH_SELECTION1, 0, outputData, outputData.length);
				} catch (JswGeneralException e) {
					e.printStackTrace();
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
    }

	@Override
	@NonNull
    public JswGatewayCityInfo getCityInfo() {
		// Returns the cached object, which setCityInfo and successful fetches replace.
		return jswGatewayCityInfo;
	}

	@SuppressWarnings("unused")
	public void setLatitudeAndLongitude(final double latitude, final double longitude) {
		// Changes only the cached object; nothing is sent to the gateway.
		jswGatewayCityInfo.setLatitude(latitude);
		jswGatewayCityInfo.setLongitude(longitude);
	}

	@Override
	public void setCityInfo(final JswGatewayCityInfo gatewayCityInfo) {
		// The cache is updated before the gateway confirms, and the reply is only logged, so a
		// rejected update is never undone here.
		jswGatewayCityInfo = gatewayCityInfo;
		Log.d(TAG, "setCityInfo");
		JswGatewayCmd cmd = new JswGatewayCmd() {
			@Override
			public void run() {
				try {
					final byte[] outputData = gatewayCityInfo.getDatabyte();
					p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_SET_CITY_LATLNG, 0, outputData, outputData.length);
				} catch (JswGeneralException e) {
					e.printStackTrace();
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
	}

	@Override
	public void fetchCityInfo(OnGatewayCityInfoListener gwCityInfoListener) {
		// The listener is stored before queueing, so a later fetch replaces the listener for any
		// reply still outstanding.
		gatewayCityInfoListener = gwCityInfoListener;
		Log.d(TAG, "fetchCityInfo");
		JswGatewayCmd cmd = new JswGatewayCmd() {
			@Override
			public void run() {
				try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_GET_CITY_LATLNG, 0, null, 0);
				} catch (JswGeneralException e) {
					e.printStackTrace();
					if (gatewayListener != null) {
						gatewayListener.onCmdFail(GatewayCmdEnum.GET_CITY_INFO, e.getErrorType());
					}
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
	}

    @Override
    public void fetchSubDeviceBatteryStatus() {
        // The reply goes to handleFetchBatteryLowList, which resets and then sets the cached
        // low-battery flags.
        Log.d(TAG, "fetchSubDeviceBatteryStatus");
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_GET_BATT_LOW_LIST, 0, null, 0);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_SUBDEVICE_BATTERY_STATUS, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void clearLowBattery(int subDeviceIndex) {
        // The device is taken by list index when the method is called and captured for the queued
        // command. The reply leads handleBatteryLowClear to fetch the list again.
        final JswSubDevice dev = subDeviceList.get(subDeviceIndex);
        Log.d(TAG, "clearLowBattery(" + subDeviceIndex + "): " + (dev == null ? null : dev.getName()));
        if (dev != null) {
            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        JswGatewayDevBatteryLow devBatteryLow = new JswGatewayDevBatteryLow(dev.getSerialId(), 0, 0);
                        byte[] data = devBatteryLow.getData();
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_DEL_ONE_BATT_LOW, 1, data, data.length);
                    } catch (JswGeneralException e) {
                        e.printStackTrace();
                        if (gatewayListener != null) {
                            gatewayListener.onCmdFail(GatewayCmdEnum.CLEAR_SUBDEVICE_LOW_BATTERY, e.getErrorType());
                        }
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);
        }
    }

    /**
     * Builds the flag word for a scenario target. On adds 1 through the increment and each other
     * field adds its flag constant. Preview with preset 2, for example, gives
     * FLAG_SCENARIO_PRIVIEW + FLAG_SCENARIO_PRESET2.
     */
    private int getScenarioActionFlag(JswScenarioAction action) {
        int flag = 0;
        if (action.isOn()) {
            flag++;
        }
        if (action.isPreview()) {
            flag += P2PGatewayCmdType.FLAG_SCENARIO_PRIVIEW;
        }
        if (action.isRecord()) {
            flag += P2PGatewayCmdType.FLAG_SCENARIO_RECORD;
        }
        if (1 == action.getPreset()) {
            flag += P2PGatewayCmdType.FLAG_SCENARIO_PRESET1;
        }
        if (2 == action.getPreset()) {
            flag += P2PGatewayCmdType.FLAG_SCENARIO_PRESET2;
        }
        if (3 == action.getPreset()) {
            flag += P2PGatewayCmdType.FLAG_SCENARIO_PRESET3;
        }
        if (action.getIsDoorbellRing()) {
            flag += P2PGatewayCmdType.FLAG_SCENARIO_GATEWAY_DOORBELL;
        }
		Log.d(TAG, " getScenarioActionFlag =" + flag);
		return flag;
	}

	/**
	 * Serializes a scenario with its targets. As a side effect it sets the scenario's action count
	 * to the list size. Three actions give 12 + 3 × 8 = 36 bytes.
	 */
	private byte[] scenarioToDataWithAction(JswScenario scenario, List<JswScenarioAction> list) {
		int dataSize;
		int dataPos = 0;
		byte[] outputData;
		byte[] byteLink;
		IJswSubDevice mainDev = scenario.getMainDevice();
		int actionCount = list.size();
		scenario.setActionCount(actionCount);

        JswGatewayLink link = new JswGatewayLink(scenario, mainDev.getType());
        // 12-byte link header followed by 8 bytes per target
        dataSize = JswGatewayLink.LEN_HEAD + list.size() * JswGatewayLinkTarget.LEN_HEAD;
        outputData = new byte[dataSize];
        byteLink = link.getData();

        //for log
        if (mainDev.getType() == JswSubDeviceModelEnum.GATEWAY) {
            Log.d(TAG, "ID= " + mainDev.getSerialId() + ", LInk enable= " + link.isEnable() + ", LInk TimeShift= " + link.getTimeShift() + ", LInk SunType= " + link.getSunType()
                    + ", count= " + link.getTargetCount());
        } else {
            Log.d(TAG, "ID= " + mainDev.getSerialId() + ", LInk enable= " + link.isEnable() + ", LInk isON= " + link.isOn()
                    + ", count= " + actionCount);
        }

        System.arraycopy(byteLink, 0, outputData, dataPos, JswGatewayLink.LEN_HEAD);
        dataPos += JswGatewayLink.LEN_HEAD;
        for (int i = 0; i < list.size(); i++) {
            JswScenarioAction action = list.get(i);
            // Each target is the action's serial id plus the flag word from getScenarioActionFlag.
            JswGatewayLinkTarget target = new JswGatewayLinkTarget(action.getSerialId(), getScenarioActionFlag(action));
            System.arraycopy(target.getData(), 0, outputData, dataPos,
                    JswGatewayLinkTarget.LEN_HEAD);
            dataPos += JswGatewayLinkTarget.LEN_HEAD;
        }

        return outputData;
    }

    /**
     * Serializes only the link header, enough for changing a scenario's enabled state without
     * resending its targets.
     */
    private byte[] scenarioToData(JswScenario scenario) {
        int dataSize;
        int dataPos = 0;
        byte[] outputData;
		byte[] byteLink;
		IJswSubDevice mainDev = scenario.getMainDevice();

        JswGatewayLink link = new JswGatewayLink(scenario, mainDev.getType());
        dataSize = JswGatewayLink.LEN_HEAD;
        outputData = new byte[dataSize];
        byteLink = link.getData();

        System.arraycopy(byteLink, 0, outputData, dataPos, JswGatewayLink.LEN_HEAD);

        return outputData;
    }

    @Override
    public void fetchScenarioMenu() {
        Log.d(TAG, "fetchScnearioMenu");
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETLINKMENU, 0, null, 0);
                } catch (JswGeneralException e) {
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_SCENARIO_MENU, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    /**
     * The request body depends on the trigger's type. A door sensor sends a 6-byte body: its id
     * plus a short holding the on state. A gateway (sun) scenario sends its id plus one byte each
     * for sun type and time shift, and everything else sends only the 4-byte id.
     */
    @Override
    public void fetchScenarioActions(JswScenario scenario) {
        Log.d(TAG, "fetchScnearioAction" + scenario.getMainDevice().getSerialId());
        final byte[] bytes;
        byte[] buffer;

        if (scenario.getMainDevice().getType().equals(JswSubDeviceModelEnum.DOOR_SENSOR)) {
            buffer = new byte[6];
            int isON = (!scenario.isON() ? 0 : 1);
            JswGatewayBase.setBytesOfInt(buffer, 0, scenario.getMainDevice().getSerialId());    //id
            JswGatewayBase.setBytesOfShort(buffer, 4, (short) isON);    //isON
            Log.d(TAG, "isON= " + scenario.isON());
        } else if (scenario.getMainDevice().getType().equals(JswSubDeviceModelEnum.GATEWAY)) {
            buffer = new byte[6];
            JswGatewayBase.setBytesOfInt(buffer, 0, scenario.getMainDevice().getSerialId());    //id
            // Sun type and time shift are cut to one byte each by the casts.
            buffer[4] = (byte) scenario.getSunType();
            buffer[5] = (byte) scenario.getTimeShift();
        } else {
            buffer = new byte[4];
            JswGatewayBase.setBytesOfInt(buffer, 0, scenario.getMainDevice().getSerialId());
        }
        JswGatewayBase.setBytesOfInt(buffer, 0, scenario.getMainDevice().getSerialId());
        // The buffer is captured when the method is called; the reply arrives as CMD_GETSOURCELINK
        // and is parsed by handleScenarioAction.
        bytes = buffer;

		JswGatewayCmd cmd = new JswGatewayCmd() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "Buffer" + bytes);
					p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETSOURCELINK, 0, bytes, bytes.length);
				} catch (JswGeneralException e) {
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
	}

	@Override
	public void updateScenario(JswScenario scenario, List<JswScenarioAction> list) {
		// Scenarios without a trigger device are ignored silently. list must not be null, because
		// its size is logged and serialized.
		if (scenario == null || scenario.getMainDevice() == null) {
			return;
		}

		Log.d(TAG, "Update Scenario " + scenario.getMainDevice().getName() + " ListSize=" + list.size());
		// Serializing here also updates the scenario's action count before the command is queued.
		final byte[] outputData = scenarioToDataWithAction(scenario, list);
		JswGatewayCmd cmd = new JswGatewayCmd() {
			@Override
			public void run() {
				try {
					p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETLINK, 1, outputData, outputData.length);
				} catch (JswGeneralException e) {
					e.printStackTrace();
					if (gatewayListener != null) {
						gatewayListener.onCmdFail(GatewayCmdEnum.UPDATE_SCENARIO, e.getErrorType());
					}
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
    }

    // The scenario is removed by updating it with an empty target list.
    @Override
    public void removeScenario(JswScenario scenario) {
        Log.d(TAG, "Remove Scenario ");

        List<JswScenarioAction> list = new ArrayList<>();

        updateScenario(scenario, list);
    }

    @Override
    public void setScenarioEnable(JswScenario scenario, boolean enable) {
        Log.d(TAG, "Set scenario enable to= " + enable);
        if (scenario == null || scenario.getMainDevice() == null) {
            return;
        }
        Log.d(TAG, "GET: link id= " + scenario.getMainDevice().getSerialId() + ", enable= " + scenario.isEnabled() + ", on= " + scenario.isON()
                + ", targetCount= " + scenario.getActionCount());


        // The caller's scenario object is changed before sending, so it shows the new state even
        // if the gateway rejects it.
        scenario.setEnabled(enable);
        final byte[] outputData = scenarioToData(scenario);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETLINKMENU, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    /**
     * Packs two times as little-endian 32-bit values, start first. A start of 0x01020304 becomes
     * the bytes 04 03 02 01, and bits above 32 are dropped.
     */
    private byte[] getTimeBytes(long start, long end) {
        byte[] buffer = new byte[8];
        buffer[0] = (byte) (start & 0xFF);
        buffer[1] = (byte) ((start >> 8) & 0xFF);
        buffer[2] = (byte) ((start >> 16) & 0xFF);
        buffer[3] = (byte) ((start >> 24) & 0xFF);
        buffer[4] = (byte) (end & 0xFF);
        buffer[5] = (byte) ((end >> 8) & 0xFF);
        buffer[6] = (byte) ((end >> 16) & 0xFF);
        buffer[7] = (byte) ((end >> 24) & 0xFF);
        return buffer;
    }

    /**
     * Set by handleEventList when the gateway's empty final page arrives, and polled by
     * ThreadGetEventList to decide whether it has to release the gateway's share itself.
     */
    private boolean isGetGatewayEventList = false;
    OnEventListListener eventListListener = null;
    private ThreadGetEventList getEventListThread = null;

    /**
     * Starts an event search on the gateway and, when includeCam is true, on each connected
     * camera. eventWaitCount counts the pending sources. Results stream to the listener, and
     * OnEventSearchFinish fires once the count reaches zero. The sources release their shares
     * under the same lock, so none can finish the search before every source is counted.
     */
    @Override
    public synchronized void getEventList(Date startTime, Date endTime, boolean includeCam, OnEventListListener listener) {
        final byte[] data;
        // Search state is reset before the watchdog starts, so a finish left over from an earlier
        // search cannot stop the new one.
        isGetGatewayEventList = false;
        eventListListener = listener;
        eventWaitCount = 0;
        // The watchdog starts before the request. If no empty page comes within its wait, it
        // releases the gateway's share so the search can still finish.
        getEventListThread = new ThreadGetEventList();
        getEventListThread.start();
        if (startTime != null && endTime != null) {
            // Dates are converted to whole seconds; without both dates the request carries no time
            // range.
            data = getTimeBytes(startTime.getTime() / 1000, endTime.getTime() / 1000);
            try {
                // The gateway's share is counted before sending. A send failure is swallowed, and
                // the watchdog later releases that share.
                eventWaitCount++;
                p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETEVENT, 0, data, data.length);
            } catch (JswGeneralException e1) {
            }
        } else {
            try {
                eventWaitCount++;
                p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETEVENT, 0, null, 0);
            } catch (JswGeneralException e1) {
            }
        }
        if (includeCam) {
            JswSubDevice dev;
            for (int i = 0; i < subDeviceList.size(); i++) {
                dev = subDeviceList.get(i);
                // Only cameras already connected are searched, and each one adds one share to the
                // count before its search starts.
                if (dev instanceof JswSubDeviceIpCamV2 && dev.isConnected()) {
                    eventWaitCount++;
                    final JswSubDeviceIpCamV2 cam = (JswSubDeviceIpCamV2) dev;
                    cam.getEventList(startTime, endTime, new OnEventListListener() {

                        @Override
                        public void OnEventSearchResult(List<JswEventInfo> eventList) {
                            if (eventListListener != null) {
                                for (int x = 0; x < eventList.size(); x++) {
                                    JswEventInfo info = eventList.get(x);
                                    // For DWH and DWS models each event is named after the camera
                                    // plus its 1-based index, so index 0 on a camera named "Porch"
                                    // becomes "Porch-1". Other models use the camera name alone.
                                    if (cam.getDevModel() == DeviceModelEnum.DWH || cam.getDevModel() == DeviceModelEnum.DWS) {
                                        info.setName(cam.getName() + "-" + (info.getCamIndex() + 1));
                                    } else {
                                        info.setName(cam.getName());
                                    }
                                    info.setSubDeviceId(cam.getSerialId());
                                    info.setLocation(cam.getLocation());
                                }

                                Log.d(TAG, "Get Camera Event List size= " + eventList.size());
                                eventListListener.OnEventSearchResult(eventList);
                            }
                        }

                        @Override
                        public void OnEventSearchFinish() {
                            // Synchronizing on the gateway makes this decrement and check atomic
                            // with the gateway page handler and the watchdog, so the finish fires
                            // once the last share is released.
                            synchronized (JswP2PGateway.this) {
                                eventWaitCount--;
                                Log.d(TAG, "Get Camera Event List Finish wait=" + eventWaitCount);
                                if (eventListListener != null) {
                                    if (eventWaitCount <= 0) {
                                        eventListListener.OnEventSearchFinish();
                                    }
                                }
                            }
                        }

                    });

                }
            }
        }
        Log.d(TAG, "Total Wait = " + eventWaitCount);
    }

    @Override
    public void clearEventList() {
        try {
            // Sends directly on the calling thread; clearAllEvents sends the same command through
            // the queue.
            p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_CLEAREVENT, 0, null, 0);
        } catch (JswGeneralException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DeviceArmTypeEnum getArmType() {
        return armType;
    }

    @Override
    public void setArmType(DeviceArmTypeEnum armType) {
        // An arm type other than the three known ones leaves armCmd at 0, which is still queued
        // and sent. armType itself is only updated when the gateway reports back.
        int armCmd = 0;
        if (DeviceArmTypeEnum.ARM == armType) {
            armCmd = P2PGatewayCmdType.CMD_ARM;
        } else if (DeviceArmTypeEnum.PARTARM == armType) {
            armCmd = P2PGatewayCmdType.CMD_PARTARM;
        } else if (DeviceArmTypeEnum.DISARM == armType) {
            armCmd = P2PGatewayCmdType.CMD_DISARM;
        }
        final int fCmd = armCmd;

        Log.d(TAG, "Set ARm Type " + armCmd);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {

                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, fCmd, 0, null, 0);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void pairSubDevice(IJswSubDevice dev, VendorEnum vendor) {
        // The outcome arrives later as CMD_NEWDEVICE, handled by handleDevTree, or as
        // CMD_DISCARDPAIRING or CMD_PAIRINGEXIST.
        final JswGatewayDev target = new JswGatewayDev(dev);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    byte[] bytesSend = target.getData();
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_NEWDEVICE, 1, bytesSend, bytesSend.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SUBDEVICE, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    private OnSubDevicePairListener pairListener = null;
    ThreadFakePairDev fakePairThread = null;

    private void fakePair() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        pairListener.OnPairSuccess(createRandomDid());
    }

    private int createRandomDid() {
        Random r = new Random();
        return r.nextInt();
    }

    @Override
    public void stopPairSubDevice() {
        // Asks the gateway to abandon pairing. A send failure is reported against ADD_SUBDEVICE,
        // the operation being stopped.
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_DISCARDPAIRING, 1, null, 0);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SUBDEVICE, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);

    }

    @Override
    public void enableDHCP(boolean enable) {

    }

    @Override
    public boolean isUseDHCP() {
        return false;
    }

    @Override
    public boolean isUseSystemAlarm() {
        return false;
    }

    @Override
    public void fetchContactList() {

    }

    @Override
    public void clearAllContacts() {

    }

    @Override
    public int getContactCount() {
        return 0;
    }

    @Override
    public JswContactInfo getContatct(int index) {
        return null;
    }

    @Override
    public void addContatct(JswContactInfo info) {

    }

    @Override
    public void removeContact(int index) {

    }

    @Override
    public void checkAdminPassword(String password) {
        // The password is sent as plain bytes in the platform's default charset, captured before
        // queueing; the reply is handled under CMD_ADMIN.
        byte[] outputData = password.getBytes();
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_ADMIN, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.CHECK_ADMIN_PWD, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void setIpCamConnect(IJswSubDevice dev) {
        // Non-camera devices are ignored. The result comes back through ipCamListener, which was
        // attached when the camera was cached.
        if (dev instanceof JswSubDeviceIpCamV2) {
            JswSubDeviceIpCamV2 cam = (JswSubDeviceIpCamV2) dev;
            cam.connect();
        }
    }

    @Override
    public void setIpCamDisconnect(IJswSubDevice dev) {
        // The camera is marked disconnected and listeners are told before the actual disconnect
        // call, so the status callback does not wait for teardown.
        if (dev instanceof JswSubDeviceIpCamV2) {
            JswSubDeviceIpCamV2 cam = (JswSubDeviceIpCamV2) dev;
            cam.setConnected(false);
            if (gatewayListener != null) {
                gatewayListener.onDeviceStatusChanged(cam, SubDeviceStatusEnum.DISCONNECTED);
            }
            cam.disconnect();
        }
    }

    @Override
    public IJswSubDeviceIpCamApi getIpCamApi(IJswSubDevice dev) {
        // Returns the device itself as the camera API when it is a JswSubDeviceIpCamV2, and null
        // for any other device.
        IJswSubDeviceIpCamApi api = null;
        if (dev instanceof JswSubDeviceIpCamV2) {
            api = (JswSubDeviceIpCamV2) dev;
        }
        return api;
    }

    /**
     * Attached to every camera that _updateSubDevice adds to the cache. It keeps each camera's
     * connected flag in step with its connection result and forwards the change to
     * gatewayListener.
     */
    JswSubDeviceIpCamV2.SubDeviceListener ipCamListener = new JswSubDeviceIpCamV2.SubDeviceListener() {

        @Override
        public void onConnectSuccess(JswSubDeviceIpCamV2 dev) {
            Log.d(TAG, "Connect Success");
            dev.setConnected(true);

            if (gatewayListener != null) {
                gatewayListener.onDeviceStatusChanged(dev, SubDeviceStatusEnum.CONNECTED);
            }
        }

        @Override
        public void onConnectFail(JswSubDeviceIpCamV2 dev) {
            dev.setConnected(false);
            Log.d(TAG, "Connect  Fail");

            if (gatewayListener != null) {
                gatewayListener.onDeviceStatusChanged(dev, SubDeviceStatusEnum.DISCONNECTED);
            }
        }
    };

    // ScheduleApi

    private OnGatewayScheduleListener scheduleListener = null;

    @Override
    public void fetchScheduleList(IJswSubDevice dev, OnGatewayScheduleListener listener) {
        // The cached list is cleared right away, so duplicate checks run before the reply arrives
        // see no schedules.
        scheduleListener = listener;
        scheduleList.clear();
        final byte[] data = new byte[4];
        // The request body is the device's serial id as four bytes.
        JswGatewayBase.setBytesOfInt(data, 0, dev.getSerialId());
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETSCHEDULE, 1, data, data.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_SCHEDULE, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);

    }

    /**
     * Picks the first free id after a run of consecutive ids. With ids 1, 2, 4 it stops at 2
     * because 4 − 2 > 1 and returns 3; with 1, 2, 3 it returns 4; an empty list gives 1. It
     * assumes the list is in ascending id order.
     */
    @Override
    public JswSchedule createNewSchedule(IJswSubDevice dev) {
        int next = 0;
        for (int i = 0; i < scheduleList.size(); i++) {
            JswSchedule sch = scheduleList.get(i);
            if (sch.getId() - next > 1) {
                break;
            }
            next = sch.getId();
        }
        next = next + 1;
        Log.d(TAG, "Create New Schedule Id = " + next);
        JswSchedule newSch = new JswSchedule();
        newSch.setId(next);
        return newSch;
    }

    private JswSchedule _findScheduleById(int id) {
        for (int i = 0; i < scheduleList.size(); i++) {
            JswSchedule sch = scheduleList.get(i);
            Log.d(TAG, "check id = " + sch.getId());
            if (sch.getId() == id) {
                return sch;
            }
        }
        return null;
    }

    /**
     * Times are compared as minutes since midnight, so 8:30 is 510. Two schedules clash on a
     * weekday both repeat on when the new start or the new end lies inside the old range, ends
     * included, or when the new range holds the old one.
     */
    private boolean isDuplicateSchedule(JswSchedule schedule, JswSchedule old) {
        int start = schedule.getStartHour() * 60 + schedule.getStartMinute();
        int end = schedule.getEndHour() * 60 + schedule.getEndMinute();
        int startOld = old.getStartHour() * 60 + old.getStartMinute();
        int endOld = old.getEndHour() * 60 + old.getEndMinute();

        for (int i = 0; i < 7; i++) {
            WeekdayEnum day = WeekdayEnum.getInstance(i);
            if (schedule.getRepeat(day) && old.getRepeat(day)) {
                if (start >= startOld && start <= endOld) {
                    return true;
                }

                if (end >= startOld && end <= endOld) {
                    return true;
                }

                if (start <= startOld && end >= endOld) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The schedule's own id is skipped, so an update is not counted as clashing with the stored
     * copy of itself.
     */
    private boolean isDuplicateSchedule(JswSchedule schedule) {
        for (int i = 0; i < scheduleList.size(); i++) {
            JswSchedule old = scheduleList.get(i);

            if (old.getId() != schedule.getId()) {
                if (isDuplicateSchedule(schedule, old)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void addSchedule(IJswSubDevice dev, JswSchedule schedule) {
        // Checks run in a fixed order: valid time range, then overlap with another schedule, then
        // whether the id is already taken. Only when all three pass is the command queued.
        schedule.setDevId(dev.getSerialId());

        if (!schedule.isCorrectTimeRange()) {
            if (gatewayListener != null) {
                gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SCHEDULE, GeneralResultEnum.WRONG_TIMERANGE);
            }
        } else if (isDuplicateSchedule(schedule)) {
            if (gatewayListener != null) {
                gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SCHEDULE, GeneralResultEnum.DUPLICATE_SCHEDULE);
            }
        } else {
            JswSchedule old = _findScheduleById(schedule.getId());
            if (old != null) {
                if (gatewayListener != null) {
                    gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SCHEDULE, GeneralResultEnum.ALREADY_EXIST);
                }
            } else {
                Log.d(TAG, "Add Schedule id=" + schedule.getId());
                final byte[] data = JswGatewaySchedule.getData(schedule);
                JswGatewayCmd cmd = new JswGatewayCmd() {
                    @Override
                    public void run() {
                        try {
                            p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_ADDSCHEDULE, 1, data, data.length);
                            // Success is reported as soon as the send returns, because no reply to
                            // CMD_ADDSCHEDULE is handled in handleIoctrl. The cached list is not
                            // updated either.
                            if (gatewayListener != null) {
                                gatewayListener.onCmdSuccess(GatewayCmdEnum.ADD_SCHEDULE);
                            }
                        } catch (JswGeneralException e) {
                            e.printStackTrace();
                            if (gatewayListener != null) {
                                gatewayListener.onCmdFail(GatewayCmdEnum.ADD_SCHEDULE, e.getErrorType());
                            }
                        }
                    }
                };
                cmdHandler.addToCmdQueue(cmd);
            }
        }
    }

    @Override
    public void removeSchedule(IJswSubDevice dev, JswSchedule schedule) {
        schedule.setDevId(dev.getSerialId());
        // Nothing is sent when the id is not in the cached list, and the list itself is not
        // changed when it is.
        JswSchedule old = _findScheduleById(schedule.getId());
        if (old != null) {
            Log.d(TAG, "Remove Schedule id=" + schedule.getId());
            final byte[] data = JswGatewaySchedule.getData(schedule);
            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_DELETESCHEDULE, 1, data, data.length);
                    } catch (JswGeneralException e) {
                        e.printStackTrace();
                        if (gatewayListener != null) {
                            gatewayListener.onCmdFail(GatewayCmdEnum.REMOVE_SCHEDULE, e.getErrorType());
                        }
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);
        }
    }

    @Override
    public void updateSchedule(IJswSubDevice dev, JswSchedule schedule) {
        schedule.setDevId(dev.getSerialId());
        // Updates reuse CMD_ADDSCHEDULE with the same payload as an add, but skip the existing-id
        // check, so an update of an unknown id is sent like an add.
        if (!schedule.isCorrectTimeRange()) {
            if (gatewayListener != null) {
                gatewayListener.onCmdFail(GatewayCmdEnum.UPDATE_SCHEDULE, GeneralResultEnum.WRONG_TIMERANGE);
            }
        } else if (isDuplicateSchedule(schedule)) {
            if (gatewayListener != null) {
                gatewayListener.onCmdFail(GatewayCmdEnum.UPDATE_SCHEDULE, GeneralResultEnum.DUPLICATE_SCHEDULE);
            }
        } else {
            Log.d(TAG, "Update Schedule, id=" + schedule.getId() + ", isOn= " + schedule.isActive());
            final byte[] data = JswGatewaySchedule.getData(schedule);
            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_ADDSCHEDULE, 1, data, data.length);
                        if (gatewayListener != null) {
                            gatewayListener.onCmdSuccess(GatewayCmdEnum.UPDATE_SCHEDULE);
                        }
                    } catch (JswGeneralException e) {
                        e.printStackTrace();
                        if (gatewayListener != null) {
                            gatewayListener.onCmdFail(GatewayCmdEnum.UPDATE_SCHEDULE, e.getErrorType());
                        }
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);
        }

    }

    // NotificationApi
    private JswNotificationInfo notiInfo = new JswNotificationInfo();
    private OnGatewayNotificationListener notificationListener = null;

    @Override
    public void fetchNotificationInfo(OnGatewayNotificationListener listener) {
        // The reply reaches this listener through handleNotification, which also reports
        // GET_NOTIFICATION to gatewayListener.
        notificationListener = listener;
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETPUSHMESSAGE, 0, null, 0);
                } catch (JswGeneralException e) {
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void setNotificationInfo(JswNotificationInfo info) {
        // The reply to CMD_SETPUSHMESSAGE is reported to gatewayListener as SET_NOTIFICATION
        // success or failure.
        final byte[] data = JswGatewayPush.getData(info);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETPUSHMESSAGE, 1, data, data.length);
                } catch (JswGeneralException e) {
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }


    @Override
    public void setSubDeviceOnOff(IJswSubDevice dev, boolean on) {
        final byte[] data = new byte[4];
        JswGatewayBase.setBytesOfInt(data, 0, dev.getSerialId());
        Log.d(TAG, "ID=" + dev.getSerialId());
        Log.d(TAG, "Data=" + data);
        int cmdType;
        // Power switches get the PA on and off commands and both siren types get the siren
        // commands. Any other type gets −1, which is still queued, but its run sends nothing.
        if (dev.getType() == JswSubDeviceModelEnum.POWER_SWITCH) {
            if (on) {
                cmdType = P2PGatewayCmdType.CMD_PAON;
            } else {
                cmdType = P2PGatewayCmdType.CMD_PAOFF;
            }
        } else if (dev.getType() == JswSubDeviceModelEnum.SIREN_INDOOR || dev.getType() == JswSubDeviceModelEnum.SIREN_OUTDOOR) {
            if (on) {
                cmdType = P2PGatewayCmdType.CMD_SIRENON;
            } else {
                cmdType = P2PGatewayCmdType.CMD_SIRENOFF;
            }
        } else {
            cmdType = -1;
        }

        final int finalCmdType = cmdType;
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    if (finalCmdType > 0) {
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, finalCmdType, 1, data, data.length);
                    }
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }


    /**
     * set power adapter auto off time, unit is seconds
     *
     * @param dev
     * @param sec auto off time
     */
    @Override
    public void setPowerAdapterAutoOffTime(IJswSubDevice dev, final int sec) {
        Log.d(TAG, "Set AutoOnOff=" + sec);
        // Eight bytes: the device's serial id at offset 0 and the seconds at offset 4, both as
        // ints.
        final byte[] data = new byte[8];
        JswGatewayBase.setBytesOfInt(data, 0, dev.getSerialId());
        JswGatewayBase.setBytesOfInt(data, 4, sec);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, 40, 1, data, data.length);
                } catch (JswGeneralException e) {
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.SET_PA_AUTOOFF, e.getErrorType());
                    }
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    /**
     * get power adapter auto off time
     *
     * @param dev
     * @param listener
     */
    @Override
    public void getPowerAdapterAutoOffTime(IJswSubDevice dev, OnGatewaySettingListener listener) {
        // The reply is parsed by handleAutoOff, which reads the seconds from the same offset 4.
        settingListener = listener;
        final byte[] data = new byte[4];
        JswGatewayBase.setBytesOfInt(data, 0, dev.getSerialId());
        Log.d(TAG, "GET PA AUTO OFF ID=" + dev.getSerialId());
        Log.d(TAG, "Data=" + data);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_PAGETAUTOOFF, 1, data, data.length);
                } catch (JswGeneralException e) {
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.GET_PA_AUTOOFF, e.getErrorType());
                    }
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    OnGatewaySettingListener settingListener = null;

    // Network API
    OnGatewayNetInfoListener netListener = null;

    @Override
    public void getGatewayNetInfo(OnGatewayNetInfoListener listener) {
        // The reply is parsed by handleNetwork and passed to this listener only when parsing gives
        // a non-null result.
        netListener = listener;
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETNETWORK, 0, null, 0);
                } catch (JswGeneralException e) {
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void setGatewayNetInfo(JswGatewayNetInfo info) {
        Log.d(TAG, "Set Networ= " + info.isDHCP());
        // With DHCP on, the static address fields of the caller's object are blanked before
        // encoding, so the caller sees them cleared.
        if (info.isDHCP()) {
            info.setIp("");
            info.setDns("");
            info.setMask("");
            info.setGateway("");
        }

        final byte[] data = JswGatewayNet.getData(info);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETNETWORK, 1, data, data.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    /**
     * get gateway parameters
     *
     * @param listener
     */
    @Override
    public void getGatewayProp(OnGatewayPropListener listener) {
        // A null listener means nothing is sent. Otherwise two commands are queued, properties
        // first and then the MCU version, answered by handleGatewayProp and handleMcuVersion.
        if (listener != null) {
            gatewayPropListener = listener;

            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETGWPROP, 0, null, 0);
                    } catch (JswGeneralException e) {
                        if (gatewayPropListener != null) {
                            gatewayPropListener.onGatewayPropFail(GeneralResultEnum.CMD_FAIL);
                        }
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);

            JswGatewayCmd cmd2 = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_MCU_VERSION, 0, null, 0);
                    } catch (JswGeneralException e) {
                        if (gatewayPropListener != null) {
                            gatewayPropListener.onGatewayPropFail(GeneralResultEnum.CMD_FAIL);
                        }
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd2);
        }
    }

    /**
     * Set gateway parameters
     *
     * @param info
     */
    @Override
    public void setGatewayProp(JswGatewayInfo info) {
        // Encoded when the method is called. The reply goes to the property listener stored by the
        // last getGatewayProp, so without one the result is not reported.
        final byte[] data = JswGatewayProp.getData(info);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETGWPROP, 1, data, data.length);
                } catch (JswGeneralException e) {
                    if (gatewayPropListener != null) {
                        gatewayPropListener.onSetGatewayPropFail(GeneralResultEnum.CMD_FAIL);
                    }
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);

    }

    private OnGatewayPropListener gatewayPropListener = null;
    private OnGatewaySirenPropListener sirenPropListener = null;

    @Override
    public void getSirenProp(IJswSubDevice dev, OnGatewaySirenPropListener listener) {
        // The request body is the siren's serial id, and the listener is stored before the command
        // is queued.
        final byte[] data = new byte[4];
        JswGatewayBase.setBytesOfInt(data, 0, dev.getSerialId());
        sirenPropListener = listener;

        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETSIRENPROP, 1, data, data.length);
                } catch (JswGeneralException e) {
                    if (sirenPropListener != null) {
                        sirenPropListener.onGatewaySirenFail(GeneralResultEnum.CMD_FAIL);
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void setSirenProp(IJswSubDevice dev, JswSirenInfo prop) {
        // The device argument is not part of the payload; the siren info is encoded on its own.
        final byte[] data = JswGatewaySirenProp.getData(prop);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETSIRENPROP, 1, data, data.length);
                } catch (JswGeneralException e) {
                    if (sirenPropListener != null) {
                        sirenPropListener.onSetGatewaySirenFail(GeneralResultEnum.CMD_FAIL);
                    }
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    // Status monitor
    OnGatewayTempHumidListener TempHumidlistener = null;

    @Override
    public void getTempAndHumid(OnGatewayTempHumidListener listener) {
        // The reply is parsed by handleTempHumid without checking its error code.
        TempHumidlistener = listener;
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETTEMP, 0, null, 0);
                } catch (JswGeneralException e) {
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }


    // account api
    @Override
    public void changePassword(String oldSecPwd, String newSecPwd, String oldAdminPwd, String newAdminPwd) {
        // All four passwords are encoded when the method is called. The reply's error code picks
        // the failure type in handleIoctrl.
        final byte[] outputData = JswGatewayAcct.getData(oldSecPwd, newSecPwd, oldAdminPwd, newAdminPwd);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETACCT, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.CHANGE_PASSWORD, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    // Control
    ThreadAutoCamera autoCameraThread = null;
    boolean autoCamera = false;

    /**
     * Waits 5 seconds, then every 15 seconds reconnects each cached camera that is not connected,
     * for as long as autoCamera stays true. On exit it clears autoCameraThread so a later start
     * can launch a new thread.
     */
    class ThreadAutoCamera extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Clearing the flag stops the loop only after the current sleep, up to 15 seconds
            // later. If startAutoConnectCamera sets it again before then, the same thread carries
            // on.
            while (autoCamera) {
                for (int i = 0; i < getSubDeviceListCount(); i++) {
                    IJswSubDevice dev = getSubDevice(i);
                    if (dev.getType() == JswSubDeviceModelEnum.IPCAM) {
                        if (!dev.isConnected()) {
                            Log.d(TAG, "Start connect cam " + dev.getCamDid());
                            setIpCamConnect(dev);
                        }
                    }
                }
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            autoCameraThread = null;
        }
    }

    /**
     * A new thread is started only when autoCameraThread is null; a thread still running keeps
     * going.
     */
    @Override
    public void startAutoConnectCamera() {
        autoCamera = true;
        if (autoCameraThread == null) {
            autoCameraThread = new ThreadAutoCamera();
            autoCameraThread.start();
        }
    }

    @Override
    public void stopAutoConnectCamera() {
        autoCamera = false;
    }

    @Override
    public void setExitDelay(final short time) {
        Log.d(TAG, "Set Exit Delay=" + time);
        final byte[] outputData = new byte[2];
        // The delay is sent as a 16-bit short. Its CMD_SETEXITDELAY reply is reported as success
        // whatever the error code.
        JswGatewayBase.setBytesOfShort(outputData, 0, time);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETEXITDELAY, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.SET_EXITDELAY, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void setEntryDelay(final short time) {
        Log.d(TAG, "Set Entry Delay=" + time);
        final byte[] outputData = new byte[2];
        // The delay is sent as a 16-bit short. Its CMD_SETENTRYDELAY reply is reported as success
        // whatever the error code.
        JswGatewayBase.setBytesOfShort(outputData, 0, time);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETENTRYDELAY, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.SET_ENTRYDELAY, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void updateFirmware(final Context context, final int version, final String filename, final OnJswGatewayUpdate listener) {
        // Any previous updater is dropped, so a new FirmwareUpdater is always built. Its init
        // reads the file and queues CMD_FW, and the handshake continues in handleIoctrl.
        updater = null;

        if (updater == null) {
            updater = new FirmwareUpdater(context, version, filename, listener);
            updater.init();

        }
    }

    @Override
    public void cancelUpdateFirmware() {
        // Only sets the updater's canceled flag. The chunk thread stops, later callbacks are
        // suppressed, and CMD_FW_STOP is still queued once the thread leaves its loop.
        if (updater != null) {
            updater.cancel();
        }
    }

    FirmwareUpdater updater = null;

    @Override
    public void setMaintainMode(boolean on) {
        final byte[] outputData = new byte[2];
        // The mode is sent as a short of 1 for on and 0 for off.
        short isOn = 0;
        if (on) {
            isOn = 1;
        } else {
            isOn = 0;
        }
        JswGatewayBase.setBytesOfShort(outputData, 0, isOn);

        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SERVICEMODE, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void factionReset() {
        // Queued like any other command; no reply to it is handled in handleIoctrl.
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_FACTORYRESET, 0, null, 0);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void setTestMode(boolean on) {
        final byte[] outputData = new byte[2];
        // The mode is sent as a short of 1 for on and 0 for off.
        short isOn = 0;
        if (on) {
            isOn = 1;
        } else {
            isOn = 0;
        }
        JswGatewayBase.setBytesOfShort(outputData, 0, isOn);
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_TESTMODE, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    // Zone API

    @Override
    public void fetchZoneList() {
        // The reply is rebuilt into zoneList by handleZone. A send failure is reported as CMD_FAIL
        // rather than the exception's own type.
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_GETALLZONE, 0, null, 0);
                } catch (JswGeneralException e) {
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_ZONE, GeneralResultEnum.CMD_FAIL);
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public int getZoneCount() {
        return zoneList.size();
    }

    @Override
    public JswZoneInfo getZoneInfo(int index) {
        // Returns the cached zone object, which handleZone reuses and updates in place on later
        // fetches.
        return zoneList.get(index);
    }

    private JswZoneInfo getZoneById(int id) {
        JswZoneInfo info;
        for (int i = 0; i < zoneList.size(); i++) {
            info = zoneList.get(i);
            if (info.getId() == id) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void updateZoneInfo(JswZoneInfo info) {
        Log.d(TAG, "Entry updateZoneInfo");
        // When the caller passes a different object for a cached id, the cached zone takes its
        // name and device list before sending. A caller that passes the cached object itself has
        // already changed it.
        JswZoneInfo old = getZoneById(info.getId());

        if (old != null) {
            if (old != info) {
                Log.d(TAG, "Update info " + old.getId() + " oldsize=" + old.getDevList().size() + " newsize=" + info.getDevList().size());
                old.setName(info.getName());
                old.getDevList().clear();

                for (int i = 0; i < info.getDevList().size(); i++) {
                    old.getDevList().add(info.getDevList().get(i));
                }
            }
        }

        // The full zone is sent with CMD_SETZONE, the same command addZoneInfo uses, and a failure
        // is reported as ADD_ZONE.
        final byte[] data = JswGatewayZone.toFullZoneData(info);

        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETZONE, 1, data, data.length);
                } catch (JswGeneralException e) {
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.ADD_ZONE, GeneralResultEnum.CMD_FAIL);
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);

        Log.d(TAG, "Leave updateZoneInfo");
    }

    /**
     * Same gap search as createNewSchedule, over the sorted zone list. With zones 1 and 3 it
     * returns id 2 named "Zone 2".
     */
    @Override
    public JswZoneInfo createNewZoneInfo() {
        int next = 0;
        for (int i = 0; i < getZoneCount(); i++) {
            JswZoneInfo z = getZoneInfo(i);
            if (z.getId() - next > 1) {
                break;
            }
            next = z.getId();
        }
        next = next + 1;

        JswZoneInfo info = new JswZoneInfo();
        info.setId(next);
        info.setName("Zone " + info.getId());
        return info;
    }

    @Override
    public void addZoneInfo(JswZoneInfo info) {

        // The zone is not added to zoneList; it only appears after a later fetchZoneList.
        final byte[] data = JswGatewayZone.toFullZoneData(info);

        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETZONE, 1, data, data.length);
                } catch (JswGeneralException e) {
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.ADD_ZONE, GeneralResultEnum.CMD_FAIL);
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void removeZoneInfo(int index) {
        JswZoneInfo info = zoneList.get(index);
        Log.d(TAG, "REmove zone " + index + " id=" + info.getId() + " P=" + info);
        // A removal is sent as a zone record with count −1 through CMD_SETZONE. zoneList keeps the
        // zone until the next fetch.
        JswGatewayZone zone = new JswGatewayZone(info.getName(), (short) info.getId(), (short) -1);
        final byte[] data = zone.getData();

        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Remve Zone");
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETZONE, 1, data, data.length);
                } catch (JswGeneralException e) {
                    Log.d(TAG, "RemoveZone Fail=" + e.toString());
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.REMOVE_ZONE, GeneralResultEnum.CMD_FAIL);
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void startZone(JswZoneInfo info) {
        JswGatewayZone gZone = new JswGatewayZone(info);
        // Only the zone id is sent. Success is reported when the send returns, because no reply to
        // CMD_STARTZONE is handled in handleIoctrl.
        final byte[] data = gZone.getIdData();
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_STARTZONE, 1, data, data.length);
                    if (gatewayListener != null) {
                        gatewayListener.onCmdSuccess(GatewayCmdEnum.START_ZONE);
                    }
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.START_ZONE, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void stopZone(JswZoneInfo info) {
        JswGatewayZone gZone = new JswGatewayZone(info);
        // Only the zone id is sent, and success is reported when the send returns, as for
        // startZone.
        final byte[] data = gZone.getIdData();
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_STOPZONE, 1, data, data.length);
                    if (gatewayListener != null) {
                        gatewayListener.onCmdSuccess(GatewayCmdEnum.STOP_ZONE);
                    }
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                    if (gatewayListener != null) {
                        gatewayListener.onCmdFail(GatewayCmdEnum.STOP_ZONE, e.getErrorType());
                    }
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    /**
     * Set the gateway time zone.
     *
     * @param shiftInHour The time offset in hour
     */
    @Override
    public void setTimezone(final short shiftInHour) {
        Log.d(TAG, "Set Timezone= " + shiftInHour);
        final byte[] outputData = new byte[2];
        // The offset is sent as a 16-bit short.
        JswGatewayBase.setBytesOfShort(outputData, 0, shiftInHour);

        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETTIMEZONE, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    /**
     * Set system time from APP into gateway device.
     * @param unixTime number of seconds elapsed since January 1, 1970 UTC
     */
    @Override
    public void setTime(final long unixTime) {
        Log.d(TAG, "Set Time= " + unixTime);
        final byte[] outputData = new byte[4];
        // The cast keeps only the low 32 bits of the time in seconds.
        JswGatewayBase.setBytesOfInt(outputData, 0, (int) unixTime);

        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_SETTIME, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void fetchExtraSetting(OnGatewayExtraSettingListener listener) {
        Log.d(TAG, "fetchExtraSetting(): " + listener);
        // The listener is stored before queueing, and handleFetchExtraSetting calls it when the
        // reply parses.
        onGatewayExtraSettingListener = listener;
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_GET_EXTRASETTING, 0, null, 0);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    @Override
    public void setExtraSetting(boolean daylightSaving) {
        Log.d(TAG, "setExtraSetting(): daylightSaving=" + daylightSaving);
        // Only the daylight-saving field is set, so the other fields of the new setting object go
        // out with their defaults.
        JswGatewayExtraSetting jswGatewayExtraSetting = new JswGatewayExtraSetting();
        jswGatewayExtraSetting.setDaylightSaving(daylightSaving);
        final byte[] outputData = jswGatewayExtraSetting.getData();
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_SET_EXTRASETTING, 1, outputData, outputData.length);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };
        cmdHandler.addToCmdQueue(cmd);
    }

    /**
     * Runs one firmware upload. init reads the file and queues CMD_FW; start and send are driven
     * by handleIoctrl after each acknowledgement. send streams chunks from a background thread and
     * then queues CMD_FW_STOP, and finish reports completion. The canceled flag cuts the sequence
     * short and mutes callbacks.
     */
    private class FirmwareUpdater {

        private String filename = "";
        private OnJswGatewayUpdate listener = null;
        private int dataLeft = 0;
        private int version = 0;
        /**
         * Largest chunk per CMD_FW_SEND. A 2500-byte image goes out as 1014, 1014 and 472 bytes.
         */
        private static final int MAX_SEND = 1014;


        private Context context;
        List<JswDeviceSearchResult> list = new ArrayList<JswDeviceSearchResult>();

        byte[] buffer = null;
        boolean canceled = false;

        public FirmwareUpdater(Context context, int version, String filename, OnJswGatewayUpdate listener) {
            this.filename = filename;
            this.context = context;
            this.listener = listener;
            this.version = version;
        }

        public void init() {

            canceled = false;
            try {
                // The image is read in full from the app-private "fw" directory, with available()
                // taken as its size. Any IOException reports FW_UPDATE_FAIL_FILE, and nothing is
                // sent.
                File directory = new ContextWrapper(context.getApplicationContext()).getDir("fw", Context.MODE_PRIVATE);

                Log.i(TAG, "directory= " + directory);
                File fwFile = new File(directory, filename);
                Log.i(TAG, "fwFile= " + fwFile.exists());
                InputStream is = new FileInputStream(fwFile);

                int size = is.available();
                buffer = new byte[size];
                is.read(buffer);
                is.close();
                Log.d(TAG, "FWUPDATE FILESIZE=" + size);
            } catch (IOException e1) {
                Log.d(TAG, "FWUPDATE FAIL=OpenFile");
                e1.printStackTrace();
                if (listener != null) {
                    listener.onFail(GeneralResultEnum.FW_UPDATE_FAIL_FILE);
                }
                return;
            }

            dataLeft = buffer.length;
            // The checksum is the sum of the unsigned bytes, so 0xFF and 0x01 give 256. Only its
            // low 32 bits go into the header.
            long checkSum = checkSum(buffer);
            Log.d(TAG, "FWUPDATE CHECKSUM=" + checkSum);
            // A 16-byte header: version at offset 0, checksum at offset 4, and the remaining bytes
            // zero.
            final byte[] outputData = new byte[16];
            //version
            JswGatewayBase.setBytesOfInt(outputData, 0, version);
            JswGatewayBase.setBytesOfInt(outputData, 4, (int) checkSum);
            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "FWUPDATE FW");
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_FW, 1, outputData, outputData.length);
                    } catch (JswGeneralException e) {
                        e.printStackTrace();
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);
        }

        public void start() {
            if (canceled) {
                return;
            }
            if (listener != null) {
                // The listener learns the total size before CMD_FW_START is queued.
                listener.onStart(dataLeft);
            }
            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "FWUPDATE START");
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_FW_START, 0, null, 0);
                    } catch (JswGeneralException e) {
                        e.printStackTrace();
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);
        }

        public void notifyFail(GeneralResultEnum e) {
            if (canceled) {
                return;
            }
            if (listener != null) {
                listener.onFail(e);
            }
        }

        public void stop() {
            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "FWUPDATE STOP");
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_FW_STOP, 0, null, 0);
                    } catch (JswGeneralException e) {
                        e.printStackTrace();
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);
        }

        public void finish() {
            if (canceled) {
                return;
            }
            Log.d(TAG, "FWUPDATE FINISH");
            if (listener != null) {
                listener.onFinish();
            }
        }

        private int count = 0;

        /**
         * Starts a thread that queues one chunk every 100 ms until no data is left or the update
         * is canceled, then queues CMD_FW_STOP. The chunks are queued rather than sent directly,
         * so the sleep only paces how fast they enter the queue.
         */
        public void send() {
            Log.d(TAG, "FWUPDATE SEND Thread Begin");
            count = 0;
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (dataLeft()) {
                        if (canceled) {
                            break;
                        }
                        _send();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    stop();
                }

            });
            t.start();
        }

        /**
         * Progress is the number of bytes already queued before this chunk. Each chunk is copied
         * from offset buffer.length − dataLeft, and dataLeft drops before the command is queued.
         */
        private void _send() {
            if (canceled) {
                return;
            }
            Log.d(TAG, "FWUPDATE SEND Thread Left=" + dataLeft);
            if (listener != null) {
                listener.onProgress(buffer.length - dataLeft);
            }

            int toSend = (dataLeft > MAX_SEND) ? MAX_SEND : dataLeft;
            final byte[] outputData = new byte[toSend];
            System.arraycopy(buffer, buffer.length - dataLeft, outputData, 0, toSend);
            dataLeft -= toSend;
            JswGatewayCmd cmd = new JswGatewayCmd() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "FWUPDATE SEND SIZE=" + outputData.length);
                        p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_FW_SEND, 1, outputData, outputData.length);
                    } catch (JswGeneralException e) {
                        e.printStackTrace();
                    }
                }
            };
            cmdHandler.addToCmdQueue(cmd);
        }

        public boolean dataLeft() {
            return dataLeft > 0;
        }

        /**
         * Adds each byte masked to 0–255, so negative Java bytes count as their unsigned value.
         */
        private long checkSum(byte[] buffer) {
            long checkSum = 0;
            for (int i = 0; i < buffer.length; i++) {
                checkSum += (buffer[i] & 0xFF);
            }
            return checkSum;
        }

        public void cancel() {
            canceled = true;
        }

    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public void clearAllEvents() {
        // Queued counterpart of clearEventList; no reply to it is handled in handleIoctrl.
        JswGatewayCmd cmd = new JswGatewayCmd() {
            @Override
            public void run() {
                try {
                    p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_CLEAREVENT, 0, null, 0);
                } catch (JswGeneralException e) {
                    e.printStackTrace();
                }
            }
        };

        cmdHandler.addToCmdQueue(cmd);

    }

	@Override
	public void fetchNestProp() {
		Log.d(TAG, "fetchNestProp(): ");
		// The reply goes to handleFetchNestProp, which replaces the cached info and raises the
		// change callbacks.
		JswGatewayCmd cmd = new JswGatewayCmd() {
			@Override
			public void run() {
				try {
					p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_GET_NEST_PARM, 0, null, 0);
				} catch (JswGeneralException e) {
					e.printStackTrace();
					if (gatewayListener != null) {
						gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_NEST_PROP, e.getErrorType());
					}
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
	}

	@Nullable
	@Override
	public JswNestInfo getNestProp() {
		// Returns the cached Nest info, which only a fetch reply replaces.
		return jswNestInfo;
	}

	@Override
	public void setNestProp(@NonNull final JswNestInfo jswNestInfo) {
		// A null argument is reported as CMD_INVALID even though the parameter is annotated
		// @NonNull.
		if (null == jswNestInfo) {
			if (null != gatewayListener) {
				gatewayListener.onCmdFail(GatewayCmdEnum.SET_NEST_PROP, GeneralResultEnum.CMD_INVALID);
			}
			return;
		}
		JswGatewayCmd cmd = new JswGatewayCmd() {
			@Override
			public void run() {
				try {
					// The parameter shadows the field of the same name, so the cached info is not
					// changed here. It is refreshed only by the fetch that handleSetNestProp
					// queues after a success.
					byte[] data = JswNestInfo.toData(jswNestInfo);
					p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CM_SET_NEST_PARM, 1, data, data.length);
				} catch (JswGeneralException e) {
					e.printStackTrace();
					if (gatewayListener != null) {
						gatewayListener.onCmdFail(GatewayCmdEnum.SET_NEST_PROP, e.getErrorType());
					}
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
	}

	@Nullable
	@Override
	public JswAlarmState getAlarmState() {
		// Returns the last alarm state, or a fresh empty object after siren off.
		return jswAlarmState;
	}

	@Override
	public void fetchExitDelayState() {
		Log.d(TAG, "fetchExitDelayState(): ");
		JswGatewayCmd cmd = new JswGatewayCmd() {
			@Override
			public void run() {
				try {
					// Success is reported as soon as the request is sent. The state itself arrives
					// as CMD_EXITDELAY and is parsed by handleExitDelayState.
					p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_EXITDELAY, 0, null, 0);
					if (gatewayListener != null) {
						gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_EXIT_DELAY_STATE);
					}
				} catch (JswGeneralException e) {
					e.printStackTrace();
					if (gatewayListener != null) {
						gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_EXIT_DELAY_STATE, e.getErrorType());
					}
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
	}

	@Nullable
	@Override
	public JswExitDelayState getExitDelayState() {
		// Returns the last parsed exit delay state, which is null when the last parse gave none.
		return jswExitDelayState;
	}

	@Override
	public void fetchEntryDelayState() {
		Log.d(TAG, "fetchEntryDelayState(): ");
		JswGatewayCmd cmd = new JswGatewayCmd() {
			@Override
			public void run() {
				try {
					// Success is reported as soon as the request is sent, and the state arrives
					// later through handleEntryDelayState.
					p2pcmd.sendGatewayData(enableEncrypt, sessionHandle, m_bytSessionKey, P2PGatewayCmdType.CH_CTRL, P2PGatewayCmdType.CMD_ENTRYDELAY, 0, null, 0);
					if (gatewayListener != null) {
						gatewayListener.onCmdSuccess(GatewayCmdEnum.FETCH_ENTRY_DELAY_STATE);
					}
				} catch (JswGeneralException e) {
					e.printStackTrace();
					if (gatewayListener != null) {
						gatewayListener.onCmdFail(GatewayCmdEnum.FETCH_ENTRY_DELAY_STATE, e.getErrorType());
					}
				}
			}
		};
		cmdHandler.addToCmdQueue(cmd);
	}

	@Nullable
	@Override
	public JswEntryDelayState getEntryDelayState() {
		// Returns the last parsed entry delay state, which is null when the last parse gave none.
		return jswEntryDelayState;
	}

    private String fwverToString(byte[] byts) {
        String result = "";
        int byteValue = 0;
        char c;
        for (int iLen = 0, count = 0; iLen < byts.length; iLen++, count++) {
            byteValue = byts[iLen] & 0xFF;
            c = (char) byteValue;
            Log.d(TAG, "Char= " + byteValue);
            if (iLen < byts.length - 1) {
                result += c + ".";
            } else {
                result += c;
            }
        }
        return result;
    }

    /**
     * Closes every cached camera that is currently connected through setIpCamDisconnect, so
     * listeners receive a DISCONNECTED status for each one.
     */
    private void disconnectCamera() {
        for (int i = 0; i < getSubDeviceListCount(); i++) {
            IJswSubDevice dev = getSubDevice(i);
            if (dev.getType() == JswSubDeviceModelEnum.IPCAM) {
                if (dev.isConnected()) {
                    Log.d(TAG, "Start Disconnect Cam " + dev.getCamDid());
                    setIpCamDisconnect(dev);
                }
            }
        }
    }

	OnDeviceConnectListener fakeConnectListener = null;
	ThreadFakeConnectDev fakeConnectThread = null;

	class ThreadFakePairDev extends Thread {
		int timeOut = 30;

		ThreadFakePairDev(int timeOut) {
			this.timeOut = timeOut;
		}

		@Override
		public void run() {
			super.run();

			fakePair();
			fakePairThread = null;
		}
	}

	class ThreadFakeConnectDev extends Thread {
		int timeOut = 2;

		ThreadFakeConnectDev(int timeOut) {
			this.timeOut = timeOut;
		}

		@Override
		public void run() {
			super.run();
			fakeConnect();
			fakeConnectThread = null;
		}
	}

	private void fakeConnect() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (fakeConnectListener != null) {
			fakeConnectListener.OnConnectSuccess(this);
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (fakeConnectListener != null) {
			fakeConnectListener.OnAuthSuccess(this);
		}
	}

    /**
     * Watchdog for the gateway part of an event search. It polls every 100 ms for up to 150
     * rounds, about 15 seconds, for the end-of-list flag.
     */
    class ThreadGetEventList extends Thread {
        @Override
        public void run() {
            super.run();
            // Wait up to 15 seconds for the gateway to finish sending its event list
            for (int i = 0; i < 150; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isGetGatewayEventList) {
                    break;
                }
            }
            // Without a final page, the gateway's share is released here under the same lock as
            // the other sources, and the finish fires if it was the last one.
            if (!isGetGatewayEventList) {
                Log.d(TAG, "Get Gateway Event Timeout");
                synchronized (JswP2PGateway.this) {
                    eventWaitCount--;
                    if (eventListListener != null && eventWaitCount <= 0) {
                        Log.d(TAG, "Totally Finish");
                        eventListListener.OnEventSearchFinish();
                    }
                }
            }
            // Reset so the next search starts with the gateway not yet finished.
            isGetGatewayEventList = false;
            Log.d(TAG, "Leave  Get Gateway Event List thread getDid()");
        }

        public void stopThread() {
            Log.d(TAG, "stop getGatewayEventListThread Entry");
            try {
                if (isAlive()) {
                    try {
                        join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
            }
            getEventListThread = null;
            Log.d(TAG, "stop GetEventList Thread Exit");
        }
    }

}
