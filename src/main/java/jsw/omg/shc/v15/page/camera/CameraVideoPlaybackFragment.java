/*
 * Plays a camera event's video on a TextureView, either from a file already on the device or from
 * a remote recording that the camera API downloads while it plays. onActivityCreated picks the
 * mode by checking whether the local file exists, and onSurfaceTextureAvailable then either opens
 * the MediaPlayer at once or asks the camera API to start the playback download. A Handler tick
 * runs once a second while bQuit is false: it updates the elapsed time and progress bar and, in
 * remote mode, starts, pauses and resumes the player by comparing the downloaded percentage with
 * the played percentage. Download callbacks write the byte counts that the tick reads, and finish
 * releases the player and surface, then hands control back through OnActionListener. The
 * orientation sensor and the full-screen button share a set of flags that switch between the
 * portrait and landscape layouts.
 */
package jsw.omg.shc.v15.page.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvarel.enums.CamRecordStatusEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.IpCamCmdEnum;
import com.fenvarel.enums.PlaybackStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.ifaces.IJswSubDeviceIpCamApi;
import com.fenvarel.ifaces.IJswSubDeviceIpCamObserver;
import com.fenvarel.ifaces.OnCameraListener;
import com.fenvarel.ifaces.OnEventDownloadListener;
import com.jswutils.CircleProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.page.transformer.TransformerFragment;
import jsw.omg.shc.v15.utils.Customization;
import jsw.omg.shc.v15.utils.MessageTools;
import jsw.omg.shc.v15.view.ActionBarNormal;

/**
 * Acts as its own listener for the texture view, for every MediaPlayer callback and for key events
 * forwarded by the hosting fragment, so all playback state lives in the fields below.
 */
public class CameraVideoPlaybackFragment extends Fragment implements TransformerFragment.KeyEventListener, TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener {


    ///////////////////////////////////////// Standard Part /////////////////////////////////////

    private static final String TAG = "MP4 PlayBack";
    /**
     * Set in onActivityCreated; used to open the data source and to show error toasts.
     */
    private Context context;
    private TextureView mPreview;
    private MediaPlayer mMediaPlayer;
    private ImageView ivPlayStatus, ivFullScreen;
    private RelativeLayout RLBuffer;
    private ProgressBar mProgressBar;
    private CircleProgressBar mBufferProgressbar;
    private TextView mPlayStart, mPlayEnd;
    /**
     * Wraps the TextureView's SurfaceTexture and is created when the texture becomes available.
     * playVideo gives it to the player, and finish releases it.
     */
    private Surface mSurface;
    /**
     * isVideoSizeKnown becomes true on the first non-zero size report, and isOnPrepared once the
     * player is prepared. isBuffering starts true, so nothing starts until a mode clears it.
     * isCompletion is set at end of playback and stops the tick's buffering logic.
     */
    private boolean isVideoSizeKnown = false,
            isBuffering = true,
            isOnPrepared = false,
            isCompletion = false;
    /**
     * Set once by stopPlayback and never reset; it ends the tick loop and blocks a local start
     * from a late surface callback.
     */
    private boolean bQuit = false;
    private LinearLayout linoutPlayerController;

    private final static int LIVEVIEW_STREAMING_REMOTE = 2;
    private final static int LIVEVIEW_STORAGE = 4;

    /**
     * Default only; onActivityCreated replaces it after checking for a local file.
     */
    private int nLiveViewType = LIVEVIEW_STREAMING_REMOTE;
    /**
     * nTotalSize comes from onRecordPlayStart and nTotalRead from onDownloadProgress; their ratio
     * gives readPos.
     */
    private int nTotalSize = 0;
    private int nTotalRead = 0;
    /**
     * Both values are percentages on a 0 to 100 scale: how much of the video has played and how
     * much of the file has been downloaded.
     */
    private double playperPos = 0, readPos = 0;

    private final static int HANDLER_FINISH = 2001;
    private final static int HANDLER_UPDATE_STATUS = 2002;
    private final static int HANDLER_UPDATE_PROGRESS = 2003;

    private ActionBarNormal actionBar;
    private ImageView btnSnapshot;
    private TextView txvCameraName, txvConnectStatus, txvSound;
    private ImageView btnSound;
    private LinearLayout linoutViewArea, linoutFunctionsSet, playbackInfoSet, llLiveviewBackground;

    private JswEventInfo mEvent;
    /**
     * Holds the local file name if that file exists. Otherwise it holds the remote-playback file
     * name, which playVideo opens once enough has been downloaded.
     */
    private String localVideo;
    private OnActionListener mListener;
    private IJswSubDevice mSensor;
    private IJswSubDeviceIpCamApi mIpCamApi;

    /**
     * mIPCamListener is added to this observer in onResume and removed in onPause.
     */
    private IJswSubDeviceIpCamObserver mIpCamObserver;
    private AudioManager am;
    private OrientationEventListener mOrientationListener;
    /**
     * mIsLand is the orientation this code last requested or accepted. mClick stays true from a
     * full-screen tap until the sensor agrees with it, and mClickLand and mClickPort mark which
     * side the tap forced. bActivityPause and bManualPause each stop the tick from auto-resuming
     * playback.
     */
    private boolean
            mIsLand = false,
            mClick = false,
            mClickLand = true,
            mClickPort = true,
            bSoundOn = true,
            bActivityPause = false,
            bManualPause = false;

    private IPCamListener mIPCamListener = new IPCamListener();
    private EventDownloadListener mOnEventDownloadListener = new EventDownloadListener();

    /**
     * Must be used instead of the constructor, because onSurfaceTextureAvailable, onResume and
     * onActivityCreated dereference mEvent, mIpCamApi and mIpCamObserver without checks. The API
     * and observer are looked up for this sensor through the gateway proxy.
     */
    public static CameraVideoPlaybackFragment newInstance(@NonNull IJswSubDevice sensor, @NonNull JswEventInfo event) {
        CameraVideoPlaybackFragment fragment = new CameraVideoPlaybackFragment();
        fragment.mSensor = sensor;
        fragment.mEvent = event;
        fragment.mIpCamApi = GatewayProxy.getInstance().getIpCamApi(fragment.mSensor);
        fragment.mIpCamObserver = GatewayProxy.getInstance().getIpCamObserver(fragment.mSensor);
        return fragment;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = new Surface(surface);
        // In local mode the whole file is present, so isBuffering is cleared here; videoStart can
        // then run as soon as onPrepared arrives.
        if (nLiveViewType == LIVEVIEW_STORAGE) {
            if (!bQuit) {
                isBuffering = false;
                playVideo(localVideo);
            }
        } else {
            // In remote mode nothing is played yet. The download reports progress through
            // mOnEventDownloadListener, and the tick opens the file later.
            mIpCamApi.startPlayback(mEvent.getTime().getTime(), mOnEventDownloadListener);
        }
        // Starts the one-second tick; each run schedules the next until bQuit is set.
        handler.sendEmptyMessage(HANDLER_UPDATE_STATUS);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the SurfaceTexture. mSurface is released in
        // finish.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Created without a Looper, so it runs on the thread that constructs the fragment. Download
     * progress reaches the views only through messages posted here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data != null) {
                data.getByteArray("data");
            }
            switch (msg.what) {
                case (HANDLER_FINISH):
                    finish();
                    break;
                case (HANDLER_UPDATE_STATUS):
                    if (!bQuit) {
                        // Thresholds in percentage points of the file: playback first opens at 40%
                        // downloaded. It pauses when the download is 15 points or less ahead of
                        // playback, and resumes once it is at least 20 points ahead.
                        final int AUTO_START = 40, BUFFER_FULL = 20, BUFFER_LOW = 15;
                        if (mMediaPlayer != null && isOnPrepared) {
                            // The +1 keeps the divisor non-zero and the result just below 100. For
                            // example, position 30000 of duration 60000 gives 30000*100/60001 ≈
                            // 49.999.
                            int videoDuraton = mMediaPlayer.getDuration() + 1,
                                    curPosition = mMediaPlayer.getCurrentPosition();
                            playperPos = ((curPosition * 100.0) / videoDuraton * 1.0);
                            if (null != mProgressBar && playperPos <= 100)
                                mProgressBar.setProgress((int) playperPos);
                            // Example: 125000 ms gives second 125 and minute 2, then second 5, so
                            // the text shows "02:05". Minutes wrap at 60, so hours are not shown.
                            int second = curPosition / 1000, minute = second / 60;
                            second = second % 60;
                            minute = minute % 60;
                            mPlayStart.setText(String.format(Locale.US, "%02d:%02d", minute, second));
                        }
                        // Remote playback: start once enough is downloaded, then pause/resume around the buffer thresholds
                        if (nLiveViewType == LIVEVIEW_STREAMING_REMOTE && !isCompletion) {
                            // Example: 450000 of 1000000 bytes read gives readPos 45.0.
                            readPos = (nTotalRead * 100.0 / nTotalSize);
                            // Before the player exists, the buffer circle shows progress toward
                            // AUTO_START. For example, readPos 20 with playperPos 0 gives
                            // 20*100/40 = 50%.
                            if (mMediaPlayer == null && !isOnPrepared) {
                                int bufferPos = (int) ((readPos - playperPos) * 100.0 / AUTO_START);
                                mBufferProgressbar.setProgress(bufferPos);
                                // The player is only opened here, not started. isBuffering is
                                // still true, so the next ticks take the not-playing branch, which
                                // clears isBuffering once the lead reaches BUFFER_FULL; videoStart
                                // then succeeds once onPrepared has set isOnPrepared.
                                if (readPos >= AUTO_START) {
                                    playVideo(localVideo);
                                    linoutPlayerController.setVisibility(View.VISIBLE);
                                    RLBuffer.setVisibility(View.INVISIBLE);
                                }
                            } else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                                // A fully downloaded file never pauses. Example: readPos 60 and
                                // playperPos 46 give a lead of 14, which is at most 15, so
                                // playback pauses to buffer.
                                if ((int) readPos < 100 && readPos - playperPos <= BUFFER_LOW) {
                                    isBuffering = true;
                                    videoPause();
                                }
                            } else if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                                // The lead above BUFFER_LOW is clamped at zero and shown as a
                                // share of the 5-point refill band. Example: a lead of 18 gives
                                // temp 3, so the circle shows 3*100/5 = 60%.
                                double temp = readPos - playperPos - BUFFER_LOW;
                                temp = temp > 0 ? (readPos - playperPos - BUFFER_LOW) : 0;
                                int bufferPos = (BUFFER_FULL - BUFFER_LOW);
                                bufferPos = (int) (100 * temp / bufferPos);
                                mBufferProgressbar.setProgress(bufferPos);
                                if (RLBuffer.getVisibility() != View.VISIBLE) {
                                    RLBuffer.setVisibility(View.VISIBLE);
                                }

                                // Buffering ends when the download completes or the lead reaches
                                // 20 points. The player restarts only if playback hasn't completed
                                // and neither the activity nor the user has paused; otherwise
                                // isBuffering is still cleared so a later play tap can start it.
                                if ((int) readPos == 100 || readPos - playperPos >= BUFFER_FULL) {
                                    isBuffering = false;
                                    RLBuffer.setVisibility(View.INVISIBLE);
                                    if (!isCompletion && !bActivityPause && !bManualPause)
                                        videoStart();
                                }
                            }
                        }
                    }
                    // Rescheduling sits outside the status block but has its own bQuit check, so
                    // the loop stops after stopPlayback.
                    if (!bQuit)
                        handler.sendEmptyMessageDelayed(HANDLER_UPDATE_STATUS, 1000);
                    break;
                // Shows the download progress value forwarded by onDownloadProgress as the bar's
                // secondary progress.
                case HANDLER_UPDATE_PROGRESS:
                    if (null != mProgressBar)
                        mProgressBar.setSecondaryProgress(msg.arg1);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Setting isCompletion stops the tick's remote buffering from restarting the finished
        // video.
        isCompletion = true;
        ivPlayStatus.setImageResource(R.mipmap.btn_pause_playback);
        // Because of the +1 in the duration, the last tick can leave the bar at 99. For example,
        // 60000 of 60001 gives 99.998, which truncates to 99, so it is set to 100 here.
        if (null != mProgressBar && mProgressBar.getProgress() == 99)
            mProgressBar.setProgress(100);
        // The page closes 1.5 seconds after the video ends.
        handler.sendEmptyMessageDelayed(HANDLER_FINISH, 1500);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An unknown error closes the page after one second. Any other error shows its codes,
        // schedules finish and calls stopPlayback right away so the tick stops. Returning true
        // marks the error as handled, so MediaPlayer does not also call onCompletion.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                handler.sendEmptyMessageDelayed(HANDLER_FINISH, 1000);
                break;
            default:
                Toast.makeText(context, "onMediaPlayerError:" + what + ":" + extra, Toast.LENGTH_LONG).show();
                handler.sendEmptyMessageDelayed(HANDLER_FINISH, 100);
                stopPlayback();
                break;
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only once the video size is also known. onVideoSizeChanged calls this
        // method again if the size arrives later. In local mode the controller is shown here;
        // remote mode shows it when the tick opens the file.
        isCompletion = false;
        isOnPrepared = true;
        if (isVideoSizeKnown && !bActivityPause) {
            if (nLiveViewType == LIVEVIEW_STORAGE)
                linoutPlayerController.setVisibility(View.VISIBLE);
            videoStart();

        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width,
                                   int height) {
        // A zero width or height is not a usable size and doesn't count as known.
        if (width == 0 || height == 0)
            return;
        boolean wasKnown = isVideoSizeKnown;
        isVideoSizeKnown = true;
        // A size told after onPrepared starts the playback that onPrepared held back.
        if (!wasKnown && isOnPrepared)
            onPrepared(mp);
    }
    ///////////////////////////////////////// Standard Part /////////////////////////////////////

    public void setOnActionListener(OnActionListener listener) {
        // finish returns to the sensor through this listener; without one, finish returns false
        // and the back press isn't consumed.
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the portrait layout is inflated; landscape is produced by updateUI resizing and
        // hiding views.
        View rootView = inflater.inflate(R.layout.fragment_video_playback_portrait, container, false);
        initViewIDs(rootView);
        initViews();
        return rootView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters here: context and the audio manager are needed later by playVideo and
        // setSoung, and localVideo must be set before the surface callback uses it.
        context = getContext();
        am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startListener();
        localVideo = Customization.createCameraPlaybackLocalMP4FileName(GatewayProxy.getInstance().getSubDeviceById(mEvent.getSubDeviceId()), mEvent);

        // The mode is decided once, by whether the event's local file already exists.
        if (new File(localVideo).exists()) {
            nLiveViewType = LIVEVIEW_STORAGE;
        } else {
            nLiveViewType = LIVEVIEW_STREAMING_REMOTE;
            localVideo = Customization.createCameraPlaybackRemoteMP4FileName(GatewayProxy.getInstance().getSubDeviceById(mEvent.getSubDeviceId()), mEvent);
        }

        actionBar.setTitle(Customization.getPlaybackTitle(mEvent));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the camera listener that onPause removed and clears bActivityPause. In
        // remote mode, the next tick that finds the lead at 20 points or more restarts playback
        // without a tap.
        mIpCamObserver.addListener(mIPCamListener);
        mOrientationListener.enable();
        bActivityPause = false;
        // Reapplies the user's mute choice, because onPause unmutes the music stream.
        if (am != null) setSoung(bSoundOn);
        // Re-applies the layout from the current display size.
        updateUI(isPortrait());
    }

    @Override
    public void onPause() {
        super.onPause();
        mIpCamObserver.removeListener(mIPCamListener);
        mOrientationListener.disable();
        // Only bActivityPause is set, not bManualPause, so the user's own pause choice survives
        // the activity pause.
        bActivityPause = true;
        videoPause();
        // Muting acts on the whole music stream, so it is lifted while the page is in the
        // background.
        if (am != null) am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        // Leaves the activity in portrait with full-screen cleared for whatever shows next.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(attrs);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the resources' current orientation rather than measuring the display as onResume
        // does.
        updateUI(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events are not consumed here.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // The back key goes through the same teardown as completion, error and disconnect.
        return finish();
    }

    /**
     * The player is released before stopPlayback, which sets bQuit to end the tick and stops the
     * camera stream if it is still running. The surface is released last, after the player no
     * longer uses it.
     */
    private boolean finish() {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        releaseMediaPlayer();
        stopPlayback();
        if (mSurface != null)
            mSurface.release();
        if (mListener != null) {
            mListener.onBackTo(mSensor);
            return true;
        }
        return false;
    }

    /**
     * Compares the display's pixel width and height; a square display counts as landscape.
     */
    private boolean isPortrait() {
        DisplayMetrics ms_displayM = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(ms_displayM);
        int nWidth = ms_displayM.widthPixels;
        int nHeight = ms_displayM.heightPixels;
        return nWidth < nHeight;
    }

    /**
     * Portrait shows the action bar and info panels with a white background and fits the video
     * area to 16:9 (a width of 1080 gives 1080*9/16 = 607). Landscape hides them, sets full-screen
     * and fills the screen.
     */
    private void updateUI(boolean isPortrait) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        int visible = (isPortrait ? View.VISIBLE : View.GONE),
                drawable = (isPortrait ? R.mipmap.btn_fullversion_playback : R.mipmap.btn_normalversion_playback),
                color = (isPortrait ? R.color.liveviewBackground_white : R.color.liveviewBackground_black);
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        if (isPortrait) {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getActivity().getWindow().setAttributes(attrs);
        actionBar.setVisibility(visible);
        playbackInfoSet.setVisibility(visible);
        linoutFunctionsSet.setVisibility(visible);
        ivFullScreen.setImageResource(drawable);
        llLiveviewBackground.setBackgroundColor(getResources().getColor(color));

        ViewGroup.LayoutParams layParams = linoutViewArea.getLayoutParams();
        layParams.width = width;
        layParams.height = (isPortrait ? width * 9 / 16 : height);
        linoutViewArea.setLayoutParams(layParams);
        linoutViewArea.invalidate();
    }

    /**
     * Registering the surface listener here ties the start of playback to the texture becoming
     * available. The bar's maximum of 100 matches the percentage scale used by the tick.
     */
    private void initViewIDs(View rootView) {
        actionBar = rootView.findViewById(R.id.actionbar);
        playbackInfoSet = rootView.findViewById(R.id.playbackInfoSet);
        linoutViewArea = rootView.findViewById(R.id.linoutViewArea);
        linoutFunctionsSet = rootView.findViewById(R.id.linoutFunctionsSet);
        llLiveviewBackground = rootView.findViewById(R.id.llLiveviewBackground);
        linoutPlayerController = rootView.findViewById(R.id.videoPlayerController);
        txvCameraName = rootView.findViewById(R.id.txvCameraName);
        txvConnectStatus = rootView.findViewById(R.id.txvConnectStatus);
        mPlayStart = rootView.findViewById(R.id.videoPlayerTvTimeStart);
        mPlayEnd = rootView.findViewById(R.id.videoPlayerTvTimeEnd);
        mPreview = rootView.findViewById(R.id.videoPlayerTextureView);
        RLBuffer = rootView.findViewById(R.id.videoBufferFrameLayout);

        mProgressBar = rootView.findViewById(R.id.videoPlayerProgressBar);
        mBufferProgressbar = rootView.findViewById(R.id.videoBufferProgressBar);

        btnSnapshot = rootView.findViewById(R.id.imgSnapshot);
        btnSound = rootView.findViewById(R.id.imgSound);
        txvSound = rootView.findViewById(R.id.txvSound);
        ivPlayStatus = rootView.findViewById(R.id.videoPlayerIvStatus);
        ivFullScreen = rootView.findViewById(R.id.videoPlayerIvFullScreen);

        mPreview.setSurfaceTextureListener(this);
        mProgressBar.setMax(100);

        ivPlayStatus.setOnClickListener(btnPlayerStatusOnClickListener);
        ivFullScreen.setOnClickListener(btnFullScreenOnClickListener);
        btnSnapshot.setOnClickListener(btnSnapshotOnClickListener);
        btnSound.setOnClickListener(btnSoundOnClickListener);
    }

    private void initViews() {
    }

    /**
     * Captures the frame currently shown on the TextureView as a JPEG in the sensor's screenshot
     * folder. A toast appears only if a frame was obtained, and a successful save is passed to the
     * media scanner so the image shows up in the gallery.
     */
    private View.OnClickListener btnSnapshotOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File dir = Customization.createScreenShotFile(mSensor);
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (SecurityException err) {
                    Log.d(TAG, "Fail to create folder");
                    return;
                }
            }
            boolean bSucc = false;
            String strPicPath = dir.getAbsoluteFile().toString();
            String fileName = strPicPath + "/" + CameraLiveViewFragment.getFileNameWithTime();
            // getBitmap returns null when the texture isn't available, in which case nothing is
            // saved.
            Bitmap frame = mPreview.getBitmap();
            if (frame != null) {
                bSucc = saveImage(fileName, frame);
                MessageTools.showToast(getContext(), bSucc ? R.string.liveview_snapshot_save_success : R.string.liveview_snapshot_save_fail);
            }
            if (bSucc) {
                MediaScannerConnection.scanFile(getContext(), new String[]{fileName},
                        null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                System.out.println("ExternalStorage Scanned" + path + "\nuri=" + uri);
                            }
                        });
            }
        }
    };

    /**
     * The tap does nothing before the player exists, which is before 40% in remote mode. Resuming
     * clears bManualPause, but videoStart still requires that buffering has ended and the player
     * is prepared, so during buffering the tick resumes playback later.
     */
    private View.OnClickListener btnPlayerStatusOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    bManualPause = true;
                    videoPause();
                } else {
                    bManualPause = false;
                    videoStart();
                }
            }
        }
    };

    /**
     * Toggles the saved choice and applies it at once; setSoung mutes the whole music stream, not
     * just this player.
     */
    private View.OnClickListener btnSoundOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bSoundOn = !bSoundOn;
            setSoung(bSoundOn);
        }
    };

    /**
     * Requests the opposite orientation and sets mClick so the sensor listener doesn't undo it.
     * Example: tapping in portrait sets mIsLand true and mClickLand false. While the phone stays
     * upright, the sensor's portrait check (!mIsLand || mClickLand) is false, so landscape holds
     * until the user actually turns the phone.
     */
    private View.OnClickListener btnFullScreenOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mClick = true;
            if (mIsLand) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mIsLand = false;
                mClickPort = false;
            } else {

                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mIsLand = true;
                mClickLand = false;
            }
        }
    };

    /**
     * Writes the frame as JPEG at quality 80. It returns false for a null or empty name or for any
     * exception during writing, and the stream is closed on both paths.
     */
    private boolean saveImage(String fileName, Bitmap frame) {
        if (fileName == null || fileName.length() <= 0) return false;
        boolean bErr = false;
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(fileName);
            frame.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            bErr = true;
        } finally {
            if (bErr) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        }
        return true;
    }


    ///////////////////////////////////////// Standard Part /////////////////////////////////////
    private void playVideo(String videoPath) {
        // The check on isOnPrepared stops a second player from being created once one is prepared.
        // While a player is still preparing, the tick's open branch is skipped because
        // mMediaPlayer is no longer null.
        if (videoPath == null || videoPath.equals("") || isOnPrepared) return;
        mMediaPlayer = new MediaPlayer();
        try {
            setMediaPlayerDataSource(context, mMediaPlayer, videoPath);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            // Preparation runs asynchronously and ends in onPrepared, or in onError if it fails.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once because of bQuit; the camera stream is stopped only if the sensor reports that it
     * is still streaming.
     */
    private void stopPlayback() {
        if (!bQuit) {
            bQuit = true;
            if (mIpCamApi != null && mSensor.isStreaming()) {
                mIpCamApi.stopStream();
            }
        }
    }

    public void setMediaPlayerDataSource(Context context, MediaPlayer mp, String fileInfo) throws Exception {
        if (fileInfo.startsWith("content://")) {
            try {
                Uri uri = Uri.parse(fileInfo);
                fileInfo = getMediaPathFromContentUri(context, uri);
            } catch (Exception e) {
            }
        }
        try {
            // Below API 11 the raw path is tried first, with the file URI as a fallback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                try {
                    setMediaPlayerDataSourcePreHoneyComb(context, mp, fileInfo);
                } catch (Exception e) {
                    setMediaPlayerDataSourcePostHoneyComb(context, mp, fileInfo);
                }
            } else {
                setMediaPlayerDataSourcePostHoneyComb(context, mp, fileInfo);
            }
        } catch (Exception e) {
            try {
                setMediaPlayerDataSourceUsingFileDescriptor(context, mp, fileInfo);
            } catch (Exception e2) {
                String uri = getMediaUriFromPath(context, fileInfo);
                mp.reset();
                mp.setDataSource(uri);
            }
        }
    }

    private void setMediaPlayerDataSourcePreHoneyComb(Context context, MediaPlayer mp, String fileInfo) throws Exception {
        mp.reset();
        mp.setDataSource(fileInfo);
    }

    private void setMediaPlayerDataSourcePostHoneyComb(Context context, MediaPlayer mp, String fileInfo) throws Exception {
        mp.reset();
        Uri video = Uri.fromFile(new File(fileInfo));
        mp.setDataSource(context, video);
    }

    /**
     * The caller owns the descriptor, so the stream is closed once setDataSource has returned.
     */
    private void setMediaPlayerDataSourceUsingFileDescriptor(Context context, MediaPlayer mp, String fileInfo) throws Exception {
        File file = new File(fileInfo);
        FileInputStream inputStream = new FileInputStream(file);
        try {
            mp.reset();
            mp.setDataSource(inputStream.getFD());
        } finally {
            inputStream.close();
        }
    }

    /**
     * Queries the {@link android.content.ContentResolver} for the content uri
     * of a media file with the given path.
     *
     * @param context {@link android.content.Context}
     * @param path    {@link String} path of the media file
     * @return the content uri as a {@link String}
     */
    private String getMediaUriFromPath(Context context, String path) {
        // The video table is chosen for the storage volume the path lies on.
        Uri mediaUri = path.startsWith(Environment.getExternalStorageDirectory().getPath())
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        // Looks up the row whose DATA column equals the path.
        Cursor contentCursor = context.getContentResolver().query(mediaUri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        boolean found = contentCursor.moveToFirst();
        long id = 0;
        int cIndex = contentCursor.getColumnIndex(MediaStore.MediaColumns._ID);
        if (found && cIndex != -1) {
            id = contentCursor.getLong(cIndex);
        }
        contentCursor.close();
        // Appends the row id unless none was found or the URI already ends with it. For example,
        // id 42 gives the table URI followed by "/42"; with no match, the bare table URI is
        // returned.
        if (id != 0 && !mediaUri.toString().endsWith(String.valueOf(id))) {
            return mediaUri + "/" + id;
        } else {
            return mediaUri.toString();
        }
    }

    /**
     * Get a file path from a content Uri by reading its _data column.
     *
     * @param context    The context.
     * @param contentUri The Uri to query.
     */
    public static String getMediaPathFromContentUri(Context context, Uri contentUri) {
        // Reads the DATA column, which is the same file-path column for any MediaStore table.
        // getColumnIndexOrThrow throws if it is missing, and the only caller here ignores that
        // exception.
        String[] proj = {MediaStore.Audio.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        cursor.close();
        return path;
    }

    ///////////////////////////////////////// Standard Part /////////////////////////////////////

    private void setSoung(boolean sound) {

        // The label names the action the button will take next: while sound is on, it reads as
        // mute.
        if (sound) {
            btnSound.setBackground(getResources().getDrawable(R.drawable.btn_selector_unmuted));
            txvSound.setText(R.string.liveview_btn_mute);
            am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } else {
            btnSound.setBackground(getResources().getDrawable(R.drawable.btn_selector_muted));
            txvSound.setText(R.string.liveview_btn_unmute);
            am.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    /**
     * Only a playing player is paused, and the icon then offers play.
     */
    private void videoPause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            ivPlayStatus.setImageResource(R.mipmap.btn_play_playback);
        }
    }

    private void videoStart() {
        // isBuffering starts as true. It is cleared only when a local file starts or a remote
        // buffer refills. A player still preparing is not started.
        if (mMediaPlayer != null && !isBuffering && isOnPrepared) {
            mMediaPlayer.start();
            // While playing, the icon offers pause.
            ivPlayStatus.setImageResource(R.mipmap.btn_pause_playback);
        }
    }
    ///////////////////////////////////////// Standard Part /////////////////////////////////////

    private void releaseMediaPlayer() {
        doCleanUp();
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Only the player-lifecycle flags are reset; isBuffering and bQuit keep their values.
     */
    private void doCleanUp() {
        isVideoSizeKnown = false;
        isOnPrepared = false;
        isCompletion = false;
    }

    /**
     * Angles from 0 to 30 or from 330 upward count as portrait, and 230 to 310 as landscape. Any
     * other reading is ignored, including the -1 that the listener reports when the device lies
     * flat.
     */
    private final void startListener() {
        mOrientationListener = new OrientationEventListener(getActivity()) {

            @Override
            public void onOrientationChanged(int rotation) {
                if (((rotation >= 0) && (rotation <= 30)) || (rotation >= 330)) {
                    // 竖屏
                    if (mClick) {
                        // After a tap, portrait is accepted only if the tap asked for portrait, or
                        // if a forced landscape has already been confirmed. After that the sensor
                        // takes over again.
                        if (!mIsLand || mClickLand) {
                            mClickPort = true;
                            mClick = false;
                            mIsLand = false;
                        }
                    } else {
                        // Without a pending tap, the sensor turning the phone upright brings the
                        // page back to portrait.
                        if (mIsLand) {
                            if (getActivity() != null)
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            mIsLand = false;
                            mClick = false;
                        }
                    }
                } else if (((rotation >= 230) && (rotation <= 310))) {

                    // 横屏
                    if (mClick) {
                        // After a tap, landscape is accepted only if the tap asked for landscape
                        // or a forced portrait has been confirmed.
                        if (mIsLand || mClickPort) {
                            mClickLand = true;
                            mClick = false;
                            mIsLand = true;
                        }

                    } else {
                        // Without a pending tap, turning the phone sideways switches the page to
                        // landscape.
                        if (!mIsLand) {
                            if (getActivity() != null)
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            mIsLand = true;
                            mClick = false;
                        }
                    }
                }
            }
        };
        // Also enabled again in onResume and disabled in onPause.
        mOrientationListener.enable();
    }

    /**
     * finish calls onBackTo with the sensor this page was created for.
     */
    public interface OnActionListener {
        void onCameraDisconnected(@NonNull IJswSubDevice sensor);

        void onBackTo(@NonNull IJswSubDevice sensor);
    }

    /**
     * It is registered only between onResume and onPause, so disconnects that happen while the
     * page is paused don't reach it.
     */
    private class IPCamListener implements OnCameraListener {

        @Override
        public void onFirstVideoFrame() {

        }

        @Override
        public void onDisconnect(GeneralResultEnum result) {
            // A camera disconnect leaves through finish on the main thread, the same path as the
            // back key.
            handler.sendEmptyMessage(HANDLER_FINISH);
        }

        @Override
        public void onRecordStatudChange(CamRecordStatusEnum status) {

        }

        @Override
        public void onPlaybackStatusChange(PlaybackStatusEnum status) {

        }

        @Override
        public void onCameraCommandSuccess(IpCamCmdEnum cmd, Object result) {

        }

        @Override
        public void onCameraCommandFail(IpCamCmdEnum cmd, GeneralResultEnum error) {

        }

    }

    /**
     * Only the start and progress callbacks record anything; the tick reads their values on its
     * next run.
     */
    private class EventDownloadListener implements OnEventDownloadListener {
        @Override
        public void onDownloadBegin() {

        }

        @Override
        public void onDownloadCancel() {
        }

        @Override
        public void onRecordPlayStart(int totalSize) {
            // Sets the denominator that the tick uses to turn bytes read into readPos.
            nTotalSize = totalSize;
        }

        @Override
        public void onDownloadPause() {
        }

        @Override
        public void onDownloadResume() {
        }

        @Override
        public void onDownloadProgress(int progress, int fileSize) {
            // The fileSize argument is stored as the number of bytes downloaded so far. The
            // progress value goes through the handler so the bar is updated on the handler's
            // thread.
            nTotalRead = fileSize;
            Message msg = handler.obtainMessage(HANDLER_UPDATE_PROGRESS);
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }

        @Override
        public void onDownloadFinish() {
        }

        @Override
        public void onDownloadFail() {
        }

        @Override
        public void onDownloadVoidFile() {

        }

        @Override
        public void onDownloadSDBusy() {
        }
    }

    /**
     * Shows an alert whose single button only dismisses it.
     */
    public static void showAlert(Context context, CharSequence title,
                                 CharSequence message, CharSequence btnTitle) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(btnTitle,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    public static void showToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

}
