/*
 * Describes one camera model's fixed feature set for the ModelInterface queries, taking from
 * ModelTypeGM the flags it reads without declaring, such as the intercom, ADPCM and e-mail flags.
 * Most answers are literals or private fields set at declaration and never reassigned here. The
 * video-quality and detect-mode methods each share one byte array, where the position is the
 * selection index and the value is the command byte, so the length, forward lookup and reverse
 * lookup stay consistent.
 */
package com.fenvarel.camera.p2pcamera.model;

import jsw.sdklib.R;

public class ModelRVDP_DSI extends ModelTypeGM implements ModelInterface {
	
	private String downloadSubName = "";
	
	/**
	 * Package-private and not final, unlike the other flags, so code in this package can change
	 * what isSupportPTZ reports.
	 */
	boolean bSupportPTZ = false;
	private boolean bSupportHwPIRMotionDetect = false;
    private boolean bSupportMotionMask = true;
	private boolean bSupportSensorBinging = false;
	private boolean bSupportTimeStamp = true;
	private boolean bSupportCloud = true;
	private boolean bSupportRealMultiChannel = true;
	private boolean bSupportFirmwareAutoUpgraid = true;
	/**
	 * Empty, so getVideoQualityCmdBytesListLength returns 0 and getVideoQualitySelection returns
	 * -1 for every byte.
	 */
	private byte[] bytesSupportVideoQualityValue = new byte[]{};
    /**
     * The index is the UI selection and the value is the command byte: selection 0 maps to 0 and
     * selection 1 maps to 3.
     */
    private byte[] bytesSupportObjectDetectModes = new byte[]{0, 3};
	
    @Override
    public int getSoftwareMotionIndex() {
        // Returns a fixed index that differs from ModelRVDP_EGS, which returns 2.
        return 1;
    }
	
	/**
	 * Flags read here but not declared in this class, such as bSupportLiveViewPassword, are
	 * inherited from ModelTypeGM.
	 */
	@Override
	public boolean isSupportLiveViewPassword() {
		return bSupportLiveViewPassword;
	}
	
	@Override
	public boolean isSupportIntercom() {
		return bSupportIntercom;
	}

	@Override
	public boolean isSupportRecordNow() {
		return bSupportRecordNow; 
	}

    @Override
    public boolean isSupportPTZ() {
    	return bSupportPTZ;
    }

    @Override
    public boolean isSupportPTZ_Advanced() {
    	return false;
    }

    @Override
    public boolean isSupportEmailNotify() {
        return bSupportEmailNotify;
    }

    @Override
	public boolean isSupportAdvancedSetting() {
		return bSupportAdvancedSetting;
	}
	
	@Override
	public boolean isSupportADPCM() {
		return bSupportADPCM;
	}
 
	@Override
	public boolean isSupportSwMotionDetect() {
		return bSupportSwMotionDetect;
	}

	@Override
	public boolean isSupportPirDetect() {
		return bSupportHwPIRMotionDetect;
	}

	@Override
	public boolean isSupportMultiHD() {
		return bSupportMultiHD;
	}
	
	@Override
	public boolean isSupportMotionMask() {
		return bSupportMotionMask;
	}

	@Override
	public boolean isSupportSensorBinding() {
		return bSupportSensorBinging;
	}

	@Override
	public boolean isSupportTimeStamp() {
		return bSupportTimeStamp;
	}

	@Override
	public boolean isSupportCloud() {
		return bSupportCloud;
	}

	@Override
	public boolean isSupportVideoOnOff() {
		return true;
	}

	@Override
	public boolean isSupportRealMultiChannel() {
		return bSupportRealMultiChannel;
	}

	@Override
	public boolean isSupportFirmwareAutoUpgraid() {
		return bSupportFirmwareAutoUpgraid;
	}
    
    @Override
    public boolean isSupportDownloadVideoFile() {
    	return true;
    }

    @Override
	public boolean isSupportCaptureLiveVideo() {
		return true;
	}

    @Override
    public boolean isSupportAudio(){
		return true;
	}

	@Override
	public boolean isSupportDoorLock1(){
		return true;
	}

	@Override
	public boolean isSupportDoorLock2(){
		return true;
	}

    @Override
    public boolean isSupportLightControl(){
        return false;
    }

    @Override
    public boolean isSupportSecurityDisable() {
    	return false;
    }

	@Override
	public boolean isSupportSirenAlarm(){
        return false;
	}

    @Override
    public String getVideoSubName() {
    	return downloadSubName;
    }

	@Override
	public boolean isSupportMelody(){
		return true;
	}

    @Override
    public String[] getCameraChannelList() {
    	// Returns null, so callers must check for null before using the channel list.
    	return null;
    }

	@Override
	public int getVideoQualityCmdBytesListLength() {
		return bytesSupportVideoQualityValue.length;
	}

	@Override
	public byte getVideoQualityCommandByte(int selection) {
		// A selection inside the array returns that entry; any other value, negative or too large,
		// falls back to the entry at index 0.
		return (selection >= 0 && selection < bytesSupportVideoQualityValue.length ? bytesSupportVideoQualityValue[selection] : bytesSupportVideoQualityValue[0]);
	}

	@Override
	public int getVideoQualitySelection(byte byteValue) {
    	for( int i = 0; i < bytesSupportVideoQualityValue.length; i++ ) {
    		if( byteValue == bytesSupportVideoQualityValue[i] )
    			return i;
    	}
    	return -1;
	}

	@Override
	public int getVideoQualityListResources() {
		return R.array.video_quality_gm;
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
	public int getDetectModeByteListLength() {
		return bytesSupportObjectDetectModes.length;
	}
	
	@Override
	public byte getDetectModeByte(int selection) {
		// Example: selection 1 returns 3, while selection 5 or -1 is out of range and returns the
		// first entry, 0.
		return (selection >= 0 && selection < bytesSupportObjectDetectModes.length ? bytesSupportObjectDetectModes[selection] : bytesSupportObjectDetectModes[0]);
	}
	
	@Override
	public int getDetectModeSelection(int byValue) {
		// Linear search for the index holding byValue; for this model 3 gives 1, 0 gives 0, and
		// any other value such as 2 gives -1.
		for( int i = 0; i < bytesSupportObjectDetectModes.length; i++ ) {
			if( byValue == bytesSupportObjectDetectModes[i] )
				return i;
		}
		return -1;
	}


	@Override
	public int getDetectModesListResources() {
		return R.array.detect_mode2;
	}

	@Override
	public int getSirenVolumeResourcesId() {
		return R.array.spinner_array_none;
	}

	@Override
	public int getSirenDuringResourcesId() {
		return R.array.spinner_array_none;
	}

	/**
	 * Not declared in ModelInterface, so an interface-typed reference cannot call it; it always
	 * returns 0.
	 */
	@Deprecated
    public int getSensitivityListResources() {
    	return 0;
    }
    
    @Deprecated
    @Override
    public int getMotionDetectListResources() {
    	// Returns the same spinner_array_none resource used by the two siren list getters.
    	return R.array.spinner_array_none; 
    }
}
