/*
 * Declares the per-model capability queries a camera model class answers: boolean feature flags,
 * Android array resource ids for settings lists, and paired lookups that turn a list selection
 * index into a device command byte and back. In the shown implementations the answers come from
 * literals or fields set at declaration, so repeated queries on one model object give the same
 * results.
 */
package com.fenvarel.camera.p2pcamera.model;

public interface ModelInterface {
    
	public boolean isSupportCloud();

	public boolean isSupportEmailNotify();

	public boolean isSupportTimeStamp();

	public boolean isSupportPTZ();
	
    public boolean isSupportPTZ_Advanced();

    public boolean isSupportSwMotionDetect();
    
    public int getSoftwareMotionIndex();

	public boolean isSupportPirDetect();
	
	public boolean isSupportMotionMask();
	
	public boolean isSupportVideoOnOff();

	public boolean isSupportRealMultiChannel();

	public boolean isSupportMultiHD();
	
	public String getVideoSubName();

	/**
	 * The shown implementations return the entry at uiSelectionId, or the entry at index 0 when it
	 * is out of range; getVideoQualitySelection is the reverse lookup and returns -1 when the byte
	 * is not listed.
	 */
	public byte getVideoQualityCommandByte( int uiSelectionId);

	public int getVideoQualitySelection(byte byValue);

	public int getVideoQualityListResources();

	public int getMotionDetectListResources();

	public int getVideoBrightnessListResources();

	public int getVideoFlipListResources();

	public int getVideoEnvironmentListResources();
	
	public int getVideoQualityCmdBytesListLength();

	public int getDetectModeByteListLength();

	public byte getDetectModeByte(int selection);

	public int getDetectModeSelection(int byValue);
	
	public int getDetectModesListResources();

	public boolean isSupportADPCM();

	public boolean isSupportSensorBinding();

	public boolean isSupportAdvancedSetting();

	public boolean isSupportFirmwareAutoUpgraid();
    
    public boolean isSupportDownloadVideoFile();

	public boolean isSupportRecordNow();

	public boolean isSupportLiveViewPassword();
    
    public boolean isSupportCaptureLiveVideo();

	public boolean isSupportIntercom();

	public boolean isSupportAudio();

	public boolean isSupportDoorLock1();

	public boolean isSupportDoorLock2();

	public boolean isSupportSecurityDisable();

	public boolean isSupportLightControl();
	
	public boolean isSupportSirenAlarm();
	
	public boolean isSupportMelody();
	
	public int getSirenVolumeResourcesId();

	public int getSirenDuringResourcesId();
	
	public String[] getCameraChannelList();
}
