package com.fenvarel.camera.p2pcamera.model;

import com.fenvarel.enums.DeviceModelEnum;

import jsw.sdklib.R;

/**
 * What a GM-family camera supports; the base of the models that answer differently.
 */
public class ModelTypeGM implements ModelInterface {

	DeviceModelEnum model = DeviceModelEnum.UNKW;

	boolean bSupportLiveViewPassword = false;
	boolean bSupportIntercom = true;
	boolean bSupportRecordNow = true;
	boolean bSupportEmailNotify = true;
	boolean bSupportAdvancedSetting = true;
	boolean bSupportADPCM = true;
	boolean bSupportSwMotionDetect = true;
	boolean bSupportMultiHD = false;

	/**
	 * The helper of a model: ModelRVDP_DSI and ModelRVDP_EGS for theirs, this class for the rest.
	 */
	public static ModelTypeGM forModel(DeviceModelEnum model) {
		ModelTypeGM helper = model == DeviceModelEnum.RVDP_DSI ? new ModelRVDP_DSI()
				: model == DeviceModelEnum.RVDP_EGS ? new ModelRVDP_EGS() : new ModelTypeGM();
		helper.model = model;
		return helper;
	}

	/** The DeviceModelEnum code of the model, e.g. 603 for RVDP_DSI. */
	public int getModel() {
		return (int) model.getType();
	}

	@Override
	public boolean isSupportCloud() {
		return false;
	}

	@Override
	public boolean isSupportEmailNotify() {
		return bSupportEmailNotify;
	}

	@Override
	public boolean isSupportTimeStamp() {
		return true;
	}

	@Override
	public boolean isSupportPTZ() {
		return DeviceModelEnum.isSupportPtz(model);
	}

	/** Preset slots and calibration: the pan-tilt models with two or more lenses. */
	@Override
	public boolean isSupportPTZ_Advanced() {
		return model == DeviceModelEnum.GMPT2 || model == DeviceModelEnum.GMPT3;
	}

	@Override
	public boolean isSupportSwMotionDetect() {
		return bSupportSwMotionDetect;
	}

	@Override
	public int getSoftwareMotionIndex() {
		return 0;
	}

	@Override
	public boolean isSupportPirDetect() {
		return false;
	}

	@Override
	public boolean isSupportMotionMask() {
		return false;
	}

	@Override
	public boolean isSupportVideoOnOff() {
		return false;
	}

	@Override
	public boolean isSupportRealMultiChannel() {
		return model == DeviceModelEnum.DWH || model == DeviceModelEnum.DWS;
	}

	@Override
	public boolean isSupportMultiHD() {
		return bSupportMultiHD;
	}

	@Override
	public String getVideoSubName() {
		return "";
	}

	@Override
	public byte getVideoQualityCommandByte(int uiSelectionId) {
		return 0;
	}

	@Override
	public int getVideoQualitySelection(byte byValue) {
		return -1;
	}

	@Override
	public int getVideoQualityListResources() {
		return R.array.video_quality_gm;
	}

	@Override
	public int getMotionDetectListResources() {
		return R.array.spinner_array_none;
	}

	@Override
	public int getVideoBrightnessListResources() {
		return R.array.video_brightness;
	}

	@Override
	public int getVideoFlipListResources() {
		return R.array.video_flip;
	}

	@Override
	public int getVideoEnvironmentListResources() {
		return R.array.environment_mode;
	}

	@Override
	public int getVideoQualityCmdBytesListLength() {
		return 0;
	}

	@Override
	public int getDetectModeByteListLength() {
		return 0;
	}

	@Override
	public byte getDetectModeByte(int selection) {
		return 0;
	}

	@Override
	public int getDetectModeSelection(int byValue) {
		return -1;
	}

	@Override
	public int getDetectModesListResources() {
		return R.array.detect_mode;
	}

	@Override
	public boolean isSupportADPCM() {
		return bSupportADPCM;
	}

	@Override
	public boolean isSupportSensorBinding() {
		return false;
	}

	@Override
	public boolean isSupportAdvancedSetting() {
		return bSupportAdvancedSetting;
	}

	@Override
	public boolean isSupportFirmwareAutoUpgraid() {
		return false;
	}

	@Override
	public boolean isSupportDownloadVideoFile() {
		return true;
	}

	@Override
	public boolean isSupportRecordNow() {
		return bSupportRecordNow;
	}

	@Override
	public boolean isSupportLiveViewPassword() {
		return bSupportLiveViewPassword;
	}

	@Override
	public boolean isSupportCaptureLiveVideo() {
		return true;
	}

	/** Only the models DeviceModelEnum names have a speaker and microphone. */
	@Override
	public boolean isSupportIntercom() {
		return bSupportIntercom && DeviceModelEnum.isSupportInterCom(model);
	}

	@Override
	public boolean isSupportAudio() {
		return true;
	}

	@Override
	public boolean isSupportDoorLock1() {
		return false;
	}

	@Override
	public boolean isSupportDoorLock2() {
		return false;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return false;
	}

	@Override
	public boolean isSupportLightControl() {
		return false;
	}

	@Override
	public boolean isSupportSirenAlarm() {
		return false;
	}

	@Override
	public boolean isSupportMelody() {
		return false;
	}

	@Override
	public int getSirenVolumeResourcesId() {
		return R.array.spinner_array_none;
	}

	@Override
	public int getSirenDuringResourcesId() {
		return R.array.spinner_array_none;
	}

	@Override
	public String[] getCameraChannelList() {
		return null;
	}
}
