package com.fenvarel.camera.p2pcamera.model;

import com.fenvarel.enums.DeviceModelEnum;

/**
 * What a GM-family camera supports; the base of the models that answer differently.
 */
public class ModelTypeGM {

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

	public boolean isSupportPTZ() {
		return DeviceModelEnum.isSupportPtz(model);
	}

	/** Preset slots and calibration: the pan-tilt models with two or more lenses. */
	public boolean isSupportPTZ_Advanced() {
		return model == DeviceModelEnum.GMPT2 || model == DeviceModelEnum.GMPT3;
	}

	public boolean isSupportVideoOnOff() {
		return false;
	}

	public boolean isSupportRecordNow() {
		return bSupportRecordNow;
	}

	/** Only the models DeviceModelEnum names have a speaker and microphone. */
	public boolean isSupportIntercom() {
		return bSupportIntercom && DeviceModelEnum.isSupportInterCom(model);
	}

	public boolean isSupportDoorLock1() {
		return false;
	}

	public boolean isSupportDoorLock2() {
		return false;
	}
}
