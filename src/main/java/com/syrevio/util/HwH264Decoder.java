/*
 * Decodes H.264 frames with an Android MediaCodec and renders them straight onto a Surface. init
 * creates, configures and starts the codec once; decodeFrame queues one input frame and handles at
 * most one output event per call; uninit stops and releases the codec so init can run again. All
 * three hold the per-instance syncObj, so calls on one instance run one at a time, and codec
 * configuration is also serialized across every instance. Output size, frame count and frame rate
 * are gathered while decoding and read through the getters.
 */
package com.syrevio.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HwH264Decoder {
	
	/**
	 * Built from totalcount before the constructor body increments it, so the first instance logs
	 * as "0", the next as "1", and so on.
	 */
	final String TAG = "" + totalcount;
	static int totalcount = 0;
	Surface surface;
	MediaCodec m_decoder = null;
	MediaFormat m_format = null;
	ByteBuffer[] m_inputBuffers = null;
	ByteBuffer[] m_outputBuffers = null;
    MediaCodec.BufferInfo m_info = null;
    boolean m_initialized = false;
    private Object syncObj = new Object();
    private int width = 0;
    private int height = 0;
    private int count = 0;
    private long startTime = 0;
    private double fps = 0;
    
    public HwH264Decoder() {
    	totalcount++;
    }
    
    // Shared by all decoder instances to serialize codec configuration
	private static final Object globalSyncObj = new Object();
    
    public boolean init(Surface surface, int width, int height){

        if(this.surface != surface && m_initialized) {
        	Log.d(TAG, "Surface changed, " + this.surface + " initialized?" + m_initialized);
        }
    	
    	synchronized(syncObj) {
            // Does nothing and still returns true when already initialized, when surface is null,
            // or when it is the surface already stored; a caller switching surfaces must call
            // uninit first.
            if(!m_initialized && surface != null && this.surface != surface) {
                this.surface = surface;
                String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
                Log.d(TAG, "Create decoder");
                try {
                    m_decoder = MediaCodec.createDecoderByType(mime);
                } catch (IOException e) {
                	Log.e(TAG, "Create decoder exception:" + e.toString());
                	// Clearing the stored surface lets a later init with the same surface pass the
                	// this.surface != surface check and retry.
                	this.surface = null;
                	return false;
                }
                // The format is fixed at 1920x1080; the width and height arguments are only
                // logged.
                m_format = MediaFormat.createVideoFormat(mime, 1920, 1080);
				m_format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
			    m_format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
			    // 1572864 bytes is 1.5 MiB; decodeFrame copies each buf whole into one input
			    // buffer, so every frame must fit.
			    m_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1572864);
			    Log.d(TAG, "Create format width=" + width + " height" + height +
			    		"\nmime=" + m_format.getString(MediaFormat.KEY_MIME) + ""  + m_format.getByteBuffer("") + "" + m_format.getByteBuffer("") +
			    		"\nmax input size=" + m_format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
			    
			    // configure one decoder at a time across all instances
			    synchronized(globalSyncObj) {
	                try {
	                	m_decoder.configure(m_format, this.surface, null, 0);
	                } catch (IllegalStateException e) {
	                	Log.d(TAG, "Configure media IllegalStateException:" + e.toString());
	                	m_decoder.release();
	                	this.surface = null;
	                	return false;
	                }
			    }
                
                Log.d(TAG, "Start decoder ");
                m_decoder.start();
                m_inputBuffers = m_decoder.getInputBuffers();
                m_outputBuffers = m_decoder.getOutputBuffers();
                Log.d(TAG, "Input buffer size=" + m_inputBuffers.length);
                m_info = new MediaCodec.BufferInfo();
                m_initialized = true;
                try {
					// The sleep runs while syncObj is held, so a concurrent decodeFrame or uninit
					// waits at least 100 ms.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
    		}
		}
    	
        return true;
    }
    
    /**
     * Returns 0 when not initialized, inIndex when input handling throws (still -1 if the dequeue
     * itself threw), and otherwise the output index, a MediaCodec INFO code, or 5116 as set below.
     */
    public int decodeFrame(byte[] buf, long sampleTime) throws MediaCodec.CodecException {
        int inIndex = -1;
        int outIndex = 0;
        
        synchronized(syncObj) {
	        if(m_initialized) {
	    		try {
	    			// Timeouts are in microseconds, so this waits up to 10 ms; when no input
	    			// buffer is free, the frame is not queued but output is still drained.
	    			inIndex = m_decoder.dequeueInputBuffer(10000);
	       		     
	                if (inIndex >= 0) {
	                    ByteBuffer buffer = m_inputBuffers[inIndex];
	                    buffer.clear();
	                   
	         		   buffer.put(buf, 0, buf.length);
	                   
	                   m_decoder.queueInputBuffer(inIndex, 0, buf.length,
	                		   sampleTime, 0);
	                }
	    		} catch(IllegalStateException ILE) {
	    			Log.e(TAG, "decodeFrame, dequeueInputBuffer IllegalStateException:" + ILE.toString());
	    			return inIndex;
	    		}

                try {
                	outIndex = m_decoder.dequeueOutputBuffer(m_info, 100000);
                } catch(IllegalStateException ILE) {
                	Log.e(TAG, "decodeFrame, dequeueOutputBuffer IllegalStateException:" + ILE.toString());
                	// Treated like a timeout, so the switch takes the try-again branch with m_info
                	// left from the last successful dequeue.
                	outIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                }
                
                switch (outIndex) {
                    // m_info starts with size 0, so until a dequeued output sets a nonzero size, a
                    // timeout returns 5116 instead of INFO_TRY_AGAIN_LATER.
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        // no output produced yet
                        if(m_info.size == 0)
                        	outIndex = 5116;
                        
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    	MediaFormat format = m_decoder.getOutputFormat();
                    	width = format.getInteger(MediaFormat.KEY_WIDTH);
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        // Only the height is clamped, so a reported 1088 becomes 1080; the width
                        // is kept as reported.
                        if(height > 1080) height = 1080;
                        Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED " + m_decoder.getOutputFormat());
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        m_outputBuffers = m_decoder.getOutputBuffers();
                        break;
                    default:
                    	// The first rendered frame starts the clock, and every 15th count
                    	// recomputes fps; if the 16th frame arrives 500 ms after the first, fps =
                    	// 15 * 1000 / 500 = 30.0.
                    	if(count == 0) {
                    		startTime = System.currentTimeMillis();
                    	} else if (count % 15 == 0) {
                    		long now = System.currentTimeMillis();
                    		fps = (double)(count * 1000) / (double)(now - startTime);
                    	}
                    	count ++;
                        ByteBuffer outBuffer = m_outputBuffers[outIndex];
                        Log.v(TAG, "We can't use this buffer but render it due to the API limit, " + outBuffer);
                        
                        try {
                            m_decoder.releaseOutputBuffer(outIndex, true );
                        } catch(IllegalStateException ISE) {
    	         			Log.e(TAG, "decodeFrame, Release output buffer IllegalStateException:" + ISE.toString());
    	         		}
                        
                        break;
                }

	        }
        }
        
        return outIndex;
    }
    
    public void uninit(){
    	synchronized(syncObj) {
	        if (m_initialized){
	            Log.d(TAG, "uninit");
	            // fps is not reset, so getFps keeps its last value after uninit.
	            count = 0;
	            width = 0;
	            height = 0;
	            m_format = null;
		        try {
		            m_decoder.stop();
		        } catch(IllegalStateException ISE) {
		   			Log.e(TAG, "Stop decoder IllegalStateException:" + ISE.toString());
   				}
	            m_decoder.release();
	            m_initialized = false;
	            surface = null;
	        }
        }
    }
    
    /**
     * 0 until the first output format change, and again after uninit.
     */
    public int getWidth(){
        return width;
    }
    
    public int getHeight(){
        return height;
    }
    
    public double getFps(){
    	return fps;
    }
    
	public int getDecodeOutputCount(){
    	return count;
    }
}
