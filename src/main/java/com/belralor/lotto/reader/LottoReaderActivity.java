/*
 * Runs a camera screen that frames a lotto ticket, shows the captured image, and returns the
 * recognized numbers to the caller. The whole view tree is built in code: a camera surface, a
 * viewfinder overlay, a hidden result panel and a status line. Once the surface exists, initCamera
 * opens the camera and creates a LottoReaderHandler. handleDetector and handleRecognizer take
 * detection and recognition results, and the buttons talk back to that handler through message
 * ids. State shared across these paths is the handler, the surface flag, the request source and
 * the last detection and recognition results; resetStatusView puts all of it back to the scanning
 * state.
 */
package com.belralor.lotto.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belralor.zxing.FinishListener;
import com.belralor.zxing.InactivityTimer;
import com.belralor.zxing.Result;
import com.belralor.zxing.ResultPoint;

import java.io.IOException;

/* Captures a lotto ticket with the camera and shows the recognition result. */
public class LottoReaderActivity extends Activity implements SurfaceHolder.Callback {
	private static final long INTENT_RESULT_DURATION = 1500L;
	private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;

	private static final String TAG = LottoReaderActivity.class.getSimpleName();
	
	/**
	 * onResume only ever sets NATIVE_APP_INTENT or NONE; the other values are still tested in
	 * handleDetector and onKeyDown.
	 */
	private enum Source {
		NATIVE_APP_INTENT,
		PRODUCT_SEARCH_LINK,
		ZXING_LINK,
		NONE
	}
	
	private Source source;
	/**
	 * Non-null from a detection until resetStatusView; onKeyDown uses it to decide whether Back
	 * returns to scanning.
	 */
	private Result mLastResult;
	/**
	 * Lets onResume open the camera at once when the surface survived a pause, instead of waiting
	 * for surfaceCreated.
	 */
	private boolean mHasSurface;
	private InactivityTimer mInactivityTimer;
	private BeepManager mBeepManager;

	/**
	 * Created by initCamera after the camera opens and set to null in onPause; the button and key
	 * handlers check it before sending messages.
	 */
	private LottoReaderHandler mHandler;
	private ViewfinderView mViewfinderView;
	private SurfaceView mCameraSurfaceView;
	
	private View mResultView;
	private ImageView mLottoImageView;
	private TextView mCounterTextView;
	private View mRecognizerButtonView;
	private Button mRecognizerButton;
	private Button mOKButton;
	private TextView mStatusTextView;
	/**
	 * Five rows of six number cells, indexed [row][column], created in setupView and filled by
	 * handleRecognizer.
	 */
	private TextView[][] mLottoTextViews = null;
	/**
	 * Holds the full raw recognizer string, but only after a successful parse; the OK button
	 * returns it, and a null or empty value makes it return RESULT_CANCELED.
	 */
	private String mRecognizerResult;

    // recognizer error codes
    private final int EC_NET_NOT_FOUND    = 0x0001;
    /**
     * handleRecognizer compares these against the hex number that follows an "0x" prefix; a code
     * with no matching case leaves the status text as it was.
     */
    private final int EC_CFG_FAIL         = 0x0002;
    private final int EC_CTS_FAIL         = 0x0003;
    private final int EC_NET_FAIL         = 0x0004;
    private final int EC_ACCESS_FAIL      = 0x0005;
    private final int EC_NEED_UPLOAD      = 0x0006;
    private final int EC_RECOG_FAIL       = 0x0007;
    private final int IT_EC_DEFAULT       = 0x1000;
    private final int IT_EC_NON_BOUNDARY  = 0x1001;
    private final int IT_EC_FAIL_BOUNDARY = 0x1002;
    private final int IT_EC_FAIL_SKEW     = 0x1003;
    private final int IT_EC_FAIL_BOLD     = 0x1004;
	
	ViewfinderView getViewfinderView() {
		return mViewfinderView;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
       	// Keeps the display on while the user lines up the ticket.
       	window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

       	setupView();

 		// Sets up the shared CameraManager that initCamera and onPause later reach through
 		// CameraManager.get().
 		CameraManager.init(this);

		// The handler stays null until initCamera runs from onResume or surfaceCreated.
		mLastResult = null;
		mHasSurface = false;
		mHandler = null;

		mInactivityTimer = new InactivityTimer(this);
		mBeepManager = new BeepManager(this);
	}
	
	private void setupView() {
		// Each view gets the next id, counting up from 0x1000, so all generated views have
		// distinct ids.
		int mLatestID = 0x1000;
		
		RelativeLayout.LayoutParams   lRelDefaultParms;	
		LinearLayout.LayoutParams     lLinDefaultParms;
		LinearLayout.LayoutParams     lLinHorzDefaultParms;
		LinearLayout.LayoutParams     lLinVertDefaultParms;
		FrameLayout.LayoutParams      lFrmDefaultParms;
		TableRow.LayoutParams         lRowDefaultParms;
		         
		lRelDefaultParms  = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lLinDefaultParms  = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		lFrmDefaultParms = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);  	
        FrameLayout    lFrameLayout      = new FrameLayout(this);
        lFrameLayout.setLayoutParams(lFrmDefaultParms);     
        
		lLinDefaultParms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);  
		mCameraSurfaceView = new SurfaceView(this);
        mCameraSurfaceView.setId(mLatestID++); 
        mCameraSurfaceView.setLayoutParams(lLinDefaultParms);
        lFrameLayout.addView(mCameraSurfaceView);
        
		lLinDefaultParms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);  
		mViewfinderView = new ViewfinderView(this);
		mViewfinderView.setId(mLatestID++); 
        mViewfinderView.setLayoutParams(lLinDefaultParms);
        // Fully transparent, so the camera preview shows through the viewfinder layer.
        mViewfinderView.setBackgroundColor(0x00000000);
        lFrameLayout.addView(mViewfinderView);
        
		lLinDefaultParms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);  
		LinearLayout    l0LinLayout = new LinearLayout(this);
		l0LinLayout.setId(mLatestID++); 
		l0LinLayout.setLayoutParams(lLinDefaultParms);
		l0LinLayout.setOrientation(LinearLayout.VERTICAL);
		// Semi-transparent black panel stacked over the preview; it stays GONE until
		// handleDetectorInternally shows a captured ticket.
		l0LinLayout.setBackgroundColor(0xb0000000);
		l0LinLayout.setVisibility(View.GONE);
        lFrameLayout.addView(l0LinLayout);
        mResultView = l0LinLayout;
        
		lLinHorzDefaultParms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  
		LinearLayout    l1HorzLinLayout = new LinearLayout(this);
		l1HorzLinLayout.setId(mLatestID++); 
		l1HorzLinLayout.setLayoutParams(lLinHorzDefaultParms);
		l1HorzLinLayout.setOrientation(LinearLayout.HORIZONTAL);
		l1HorzLinLayout.setGravity(Gravity.TOP);
        l0LinLayout.addView(l1HorzLinLayout);
        
		lLinVertDefaultParms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  
		LinearLayout    l2VertLinLayout = new LinearLayout(this);
		l2VertLinLayout.setId(mLatestID++); 
		l2VertLinLayout.setLayoutParams(lLinVertDefaultParms);
		l2VertLinLayout.setOrientation(LinearLayout.VERTICAL);
		l2VertLinLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        l1HorzLinLayout.addView(l2VertLinLayout);
		
		// The captured ticket image is shown in a 300-pixel-wide box, centered, with 14-pixel
		// margins above and below.
		LinearLayout.LayoutParams lLinDefaultParms1 = new LinearLayout.LayoutParams(300, LayoutParams.WRAP_CONTENT);  
		lLinDefaultParms1.gravity = Gravity.CENTER_HORIZONTAL;
		lLinDefaultParms1.topMargin = 14;
		lLinDefaultParms1.bottomMargin = 14;
		mLottoImageView = new ImageView(this);
		mLottoImageView.setId(mLatestID++);
        l2VertLinLayout.addView(mLottoImageView);        
        mLottoImageView.setLayoutParams(lLinDefaultParms1);
        mLottoImageView.setMaxWidth(300);
        mLottoImageView.setMaxHeight(400);
        
        lLinDefaultParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  	
		lLinDefaultParms.gravity = Gravity.CENTER_HORIZONTAL;
		lLinDefaultParms.topMargin = 14;
		lLinDefaultParms.bottomMargin = 14;
		LinearLayout  l30HorzLinLayout  = new LinearLayout(this);
		l30HorzLinLayout.setId(mLatestID++);
		l30HorzLinLayout.setLayoutParams(lLinDefaultParms);
		      
		lRelDefaultParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
		TextView  l30TextView  = new TextView(this);
		l30TextView.setId(mLatestID++);
		l30TextView.setLayoutParams(lRelDefaultParms);
		l30TextView.setTextSize(14);
		l30TextView.setTypeface(null, Typeface.BOLD);
		l30TextView.setTextColor(0xffc0c0c0);
		l30TextView.setText("Counter");
		l30TextView.setPadding(0, 0, 24, 0);
		l30HorzLinLayout.addView(l30TextView);
        
		RelativeLayout.LayoutParams lRelDefaultParms1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
		// Filled from the first pipe-separated field of a recognition result, and cleared by
		// resetStatusView.
		mCounterTextView  = new TextView(this);
		mCounterTextView.setId(mLatestID++);
		mCounterTextView.setLayoutParams(lRelDefaultParms1);
		mCounterTextView.setTextSize(14);
		mCounterTextView.setTextColor(0xffc0c0c0);
		l30HorzLinLayout.addView(mCounterTextView);
        l2VertLinLayout.addView(l30HorzLinLayout);    
        
		lLinVertDefaultParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
		LinearLayout  l31VertLinLayout  = new LinearLayout(this);
		l31VertLinLayout.setId(mLatestID++);
		l31VertLinLayout.setLayoutParams(lRelDefaultParms1);
		      
		
		TableLayout.LayoutParams   lTabDefaultParams;	
		lTabDefaultParams = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);       
        TableLayout l3TabLayout = new TableLayout(this);
        l3TabLayout.setId(mLatestID++);    
        l3TabLayout.setLayoutParams(lTabDefaultParams);       
        l3TabLayout.setStretchAllColumns(true);
        
        // Each row gets a bold title cell followed by six number cells, all with weight 1 so the
        // stretched table spreads them evenly.
        String[] lottoTitles = { "A", "B", "C", "D", "E"};
        mLottoTextViews = new TextView[5][];
        for (int i = 0; i < lottoTitles.length; i++) {         	
        	TableRow l3TabRow = new TableRow(this);
            l3TabRow.setId(mLatestID++);
            
            lLinHorzDefaultParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
            lLinHorzDefaultParms.gravity   = Gravity.CENTER_HORIZONTAL;
            lLinHorzDefaultParms.leftMargin = 5;
            lLinHorzDefaultParms.rightMargin = 5;
            l30TextView  = new TextView(this);
            l30TextView.setId(mLatestID++);
            l30TextView.setLayoutParams(lLinHorzDefaultParms);
            l30TextView.setTextSize(14);
            l30TextView.setTypeface(null, Typeface.BOLD);
            l30TextView.setTextColor(0xffc0c0c0);
            l30TextView.setPadding(0, 0, 8, 0);
            l30TextView.setText(lottoTitles[i]);
            lRowDefaultParms = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (float)1.0);  
            l3TabRow.addView(l30TextView, lRowDefaultParms);
        	
        	// Six cells per row; handleRecognizer writes the pieces after a line's one-character
        	// prefix into columns 0 to 5.
        	mLottoTextViews[i] = new TextView[6];
        	for (int n = 0; n < 6; n++) {
        		lRelDefaultParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
        		mLottoTextViews[i][n] = new TextView(this);
        		mLottoTextViews[i][n].setId(mLatestID++);
        		mLottoTextViews[i][n].setLayoutParams(lRelDefaultParms);
        		mLottoTextViews[i][n].setTextSize(14);
        		mLottoTextViews[i][n].setTextColor(0xffc0c0c0);
        		// Three spaces give empty cells some width before any numbers arrive.
        		mLottoTextViews[i][n].setText("   ");        		
        		lRowDefaultParms = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (float)1.0);   
        		l3TabRow.addView(mLottoTextViews[i][n], lRowDefaultParms);
        	}
        	
            l3TabLayout.addView(l3TabRow);
        	
        }
        
        l31VertLinLayout.addView(l3TabLayout);        
        l2VertLinLayout.addView(l31VertLinLayout);
        
		lLinVertDefaultParms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);  
		lLinVertDefaultParms.gravity = Gravity.CENTER;
		LinearLayout    l19HorzLinLayout = new LinearLayout(this);
		l19HorzLinLayout.setId(mLatestID++); 
		l19HorzLinLayout.setLayoutParams(lLinVertDefaultParms);
		l19HorzLinLayout.setOrientation(LinearLayout.HORIZONTAL);
        l0LinLayout.addView(l19HorzLinLayout);
        // Kept so handleDetectorInternally can move focus to the button row when the result panel
        // appears.
        mRecognizerButtonView = l19HorzLinLayout;
        
		lLinHorzDefaultParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
		lLinHorzDefaultParms.topMargin = 14;
		lLinHorzDefaultParms.bottomMargin = 14;
		lLinHorzDefaultParms.leftMargin = 14;
		lLinHorzDefaultParms.rightMargin = 14;
		lLinHorzDefaultParms.weight = (float)1.0;
		mRecognizerButton = new Button(this);
		mRecognizerButton.setId(mLatestID++);
		mRecognizerButton.setLayoutParams(lLinHorzDefaultParms);
		mRecognizerButton.setTextSize(14);
		// Click listeners for both buttons are attached in handleDetectorInternally, not here.
		mRecognizerButton.setText("인식하기");
        l19HorzLinLayout.addView(mRecognizerButton);
		
		lLinHorzDefaultParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  		
		lLinHorzDefaultParms.topMargin = 14;
		lLinHorzDefaultParms.bottomMargin = 14;
		lLinHorzDefaultParms.leftMargin = 14;
		lLinHorzDefaultParms.rightMargin = 14;
		lLinHorzDefaultParms.weight = (float)1.0;
		mOKButton = new Button(this);
		mOKButton.setId(mLatestID++);
		mOKButton.setLayoutParams(lLinHorzDefaultParms);
		mOKButton.setTextSize(14);
		mOKButton.setText("확인하기");
        l19HorzLinLayout.addView(mOKButton);
        
		lLinVertDefaultParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lLinVertDefaultParms.gravity = Gravity.BOTTOM;
		mStatusTextView = new TextView(this);
		mStatusTextView.setId(mLatestID++);
		mStatusTextView.setLayoutParams(lLinVertDefaultParms);
		mStatusTextView.setTextSize(14);
		mStatusTextView.setBackgroundColor(0x00000000);
		mStatusTextView.setTextColor(0xffffffff);
		mStatusTextView.setText("작은창과 큰창 사이의 경계 영역으로 로또 용지의 모서리를 배치하세요.");		
        // Added last, so it is drawn above the preview, the viewfinder and the result panel.
        lFrameLayout.addView(mStatusTextView);
        
        setContentView(lFrameLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		    
		// Each resume starts from the scanning view, with earlier results cleared.
		resetStatusView();

		SurfaceHolder surfaceHolder = mCameraSurfaceView.getHolder();
		if (mHasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
			// Selects the buffer type the camera preview needed on older Android releases; newer
			// releases ignore the setting.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Determine where the scan request came from.
		Intent intent = getIntent();
		String action = intent == null ? null : intent.getAction();
		String dataString = intent == null ? null : intent.getDataString();
		// Only the one scan action marks the request as NATIVE_APP_INTENT; a missing intent, a
		// null action or any other action gives NONE.
		if (intent != null && action != null) {
			if (action.equals("com.google.zxing.client.android.SCAN")) {
				source = Source.NATIVE_APP_INTENT;
			} else {
				source = Source.NONE;
			}
		} else {
			source = Source.NONE;
		}    
		mBeepManager.updatePrefs();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped and dropped before the camera driver is closed, so the next
		// initCamera builds a fresh handler because mHandler is null.
		if (mHandler != null) {
			mHandler.quitSynchronously();
			mHandler = null;
		}
		CameraManager.get().closeDriver();
		mBeepManager.close();
	}

	@Override
	protected void onDestroy() {
		// The inactivity timer is stopped before the activity is torn down.
		mInactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with a NATIVE_APP_INTENT request cancels and finishes. With NONE or ZXING_LINK and
		// a detection on screen, Back clears the view and restarts the preview instead. For
		// example, with source NONE and a result showing, Back returns to scanning; pressed again
		// with no result, it falls through to the default behavior.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (source == Source.NATIVE_APP_INTENT) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			} else if ((source == Source.NONE || source == Source.ZXING_LINK) && mLastResult != null) {
				resetStatusView();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(R.id.lotto_restart_preview);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Handle these events so they don't launch the Camera app
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag makes sure the camera opens only once per surface, even when onResume already
		// handled an existing surface.
		if (!mHasSurface) {
			mHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume register the callback and wait for a new
		// surface.
		mHasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * A lotto ticket has been detected, so give an indication of success and show
	 * the captured image.
	 * 
	 * @param rawResult The detection result.
	 * @param lottoimg	The bitmap of lotto image
	 */
	public void handleDetector(Result rawResult, Bitmap lottoimg) {
		// The timer is told about activity and the result is stored even when the bitmap is null;
		// only a non-null bitmap triggers the beep and the result panel.
		mInactivityTimer.onActivity();
		mLastResult = rawResult;

		if (lottoimg != null) {
			mBeepManager.playBeepSoundAndVibrate();

			// NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK and NONE all show the image; ZXING_LINK
			// reaches default and shows nothing, though mLastResult is still set.
			switch (source) {
				case NATIVE_APP_INTENT:
				case PRODUCT_SEARCH_LINK:
					handleDetectorInternally(rawResult, lottoimg);
					break;
				case NONE:
					handleDetectorInternally(rawResult, lottoimg);
					break;
				default:
					break;
			}
		}
	}
	
	public void  handleRecognizer(String result) {
		
		// A result is handled only while the result panel is visible. An empty or null string, or
		// one that arrives after the panel was hidden, shows the 0x007.1 message.
		if (result != null && result.length() > 0 && mResultView.getVisibility() == View.VISIBLE)  {
				
			mBeepManager.playBeepSoundAndVibrate();
			
			// A string starting with "0x" in either case is a failure code: for example "0x1003"
			// parses the hex "1003" to 0x1003, which is IT_EC_FAIL_SKEW.
			if (result.substring(0, 2).equalsIgnoreCase("0x"))
			{
				int failCode = Integer.parseInt(result.substring(2), 16);
				
				switch (failCode) {
				case IT_EC_DEFAULT:
					mStatusTextView.setText("화질 개선 중 오류가 발생하였습니다. 다시 촬영 후 시도해 주세요(0x1000).");
					break;
				case IT_EC_NON_BOUNDARY:
					mStatusTextView.setText("로또 경계선이 불명확합니다. 다시 촬영 후 시도해 주세요(0x1001).");
					break;
				case IT_EC_FAIL_BOUNDARY:
					mStatusTextView.setText("로또 경계선 찾는 중 오류가 발생하였습니다. 다시 촬영 후 시도해 주세요(0x1002).");
					break;
				case IT_EC_FAIL_SKEW:
					mStatusTextView.setText("기울기 보정 중 오류가 발생하였습니다. 다시 촬영 후 시도해 주세요(0x1003).");
					break;
				case IT_EC_FAIL_BOLD:
					mStatusTextView.setText("글자만 진하게 하는 중 오류가 발생하였습니다. 다시 촬영 후 시도해 주세요(0x1004).");
					break;
				
				
				case EC_RECOG_FAIL:
					mStatusTextView.setText("인식 중 오류가 발생하였습니다. 다시 촬영 후 시도해 주세요(0x007).");
					break;
				case EC_ACCESS_FAIL:
					mStatusTextView.setText("업로드가 실패하였습니다. 관리자에게 문의하세요(0x005).");
					break;
				case EC_NEED_UPLOAD:
					mStatusTextView.setText("업로드 중 오류가 발생하였습니다. 관리자에게 문의하세요(0x006).");
					break;
				}
				
			}
			else {
				try {
					// A success string is pipe-separated: a counter, then one line per row. For
					// example, "3|A010203040506" sets the counter to "3" and fills row 0 with 01
					// to 06.
					String[] lottoStrs = result.split("\\|");

					// A string with no pipe yields a single field, which is treated as a failure
					// (0x007.2).
					if (lottoStrs.length > 1)	{
						mCounterTextView.setText(lottoStrs[0]);
						// Fields 1 to 5 fill rows 0 to 4; any fields after the fifth line are
						// ignored.
						for (int y = 1; y < Math.min(lottoStrs.length, 6); y++) {
							String[] strs = getSplitDoubleDigit(lottoStrs[y]);
							// A null comes back for an empty line, such as the one between two
							// adjacent pipes, and that row is left unchanged.
							if (strs == null)
								continue;

							// Index 0 is the line's prefix character, so piece x goes to column
							// x-1.
							for (int x = 1; x < strs.length; x++)
								mLottoTextViews[y-1][x-1].setText(strs[x]);
						}


						// Stored only on this path, so the OK button can return a result only
						// after a successful parse.
						mRecognizerResult = result;
						mStatusTextView.setText("인식 성공하였습니다. 몇몇 잘못 인식된 숫자는 다음 과정에서 개별적으로 수정할 수 있습니다.");
					}
					else
						mStatusTextView.setText("인식 중 오류가 발생하였습니다. 다시 촬영 후 시도해 주세요(0x007.2).");
				} catch (Exception e) {
					mStatusTextView.setText("인식 중 오류가 발생하였습니다. 다시 촬영 후 시도해 주세요(0x007.3).");
				}
			}
		}
		else 
			mStatusTextView.setText("인식 중 오류가 발생하였습니다. 다시 촬영 후 시도해 주세요(0x007.1).");
	}
	
    // Splits a line into a one-character prefix followed by two-digit numbers.
    private String[] getSplitDoubleDigit(String line) {
    	int         s = 0;
    	int         e = 1;
    	int         i = 0;
    	String[]  result = null;
    	// Room for seven pieces: one prefix character plus six two-character numbers.
    	String[]  value  = new String[7];
    	
    	// A piece is taken only if it fits inside the line, so a trailing single digit is dropped.
    	// For example, "A0102" gives A, 01, 02, and "A012" gives A, 01. A line of 15 or more
    	// characters needs an eighth slot and throws.
    	while(line.length() >= e) {
    		value[i] = line.substring(s, e);
    		s = e;
    		e = s + 2;
    		i++;
    	}
    	// An empty line produces no pieces and returns null.
    	if(i > 0) {
    		result = new String[i];
    		for(int j = 0; j < i; j++) {
    			result[j] = value[j];
    		}
    	}
    	
    	return result;
    }
	
	
	private void drawResultPoints(Bitmap lottoimg, Result rawResult) {
                
        ResultPoint[] pointLands = rawResult.getResultPoints();  
        if (pointLands != null && pointLands.length > 0) {        	
            ResultPoint[] points = new ResultPoint[pointLands.length];
            for (int n = 0; n < pointLands.length; n++) {
            	// Each point is copied with its x and y swapped; for example, (10, 40) becomes
            	// (40, 10).
            	points[n] = new ResultPoint(pointLands[n].getY(), pointLands[n].getX());
            }

        	Canvas canvas = new Canvas(lottoimg);
        	Paint  paint = new Paint();
        	paint.setColor(0xffffffff);
        	paint.setStrokeWidth(3.0f);
        	paint.setStyle(Style.STROKE);
        	// A white 3-pixel outline is drawn, inset 2 pixels from the bitmap's edges.
        	Rect border = new Rect(2, 2, lottoimg.getWidth() - 2, lottoimg.getHeight() - 2);
        	canvas.drawRect(border, paint);
        	
    		paint.setColor(0xc000ff00);
        	// Exactly two points are drawn as a rectangle; any other count is drawn as 10-pixel
        	// green dots.
        	if (points.length == 2) {
            	paint.setStrokeWidth(4.0f);
            	drawRect(canvas, paint, points[0], points[1]);
        	} else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    canvas.drawPoint(point.getX(), point.getY(), paint);
                }
        	}    		            
        }
	}
	
    private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b) {
        canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
    }
    
    /**
     * Draws a line with each point's axes swapped, to match swapped coordinates.
     */
    private static void drawLineFlip(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b) {
        canvas.drawLine(a.getY(), a.getX(), b.getY(), b.getX(), paint);
    }

    private static void drawRect(Canvas canvas, Paint paint, ResultPoint lt, ResultPoint rb) {
    	RectF  rect = new RectF(lt.getX(), lt.getY(), rb.getX() - lt.getX(), rb.getY() - lt.getY());
        canvas.drawRect(rect, paint);
    }
    
    private static void drawRectFlip(Canvas canvas, Paint paint, ResultPoint lt, ResultPoint rb) {
    	RectF  rect = new RectF(lt.getY(), lt.getX(), rb.getY() - lt.getY(), rb.getX() - lt.getX());
        canvas.drawRect(rect, paint);
    }


	// Show the captured lotto image together with the recognize and confirm buttons.
	private void handleDetectorInternally(Result rawResult, Bitmap lottoimg) {
		// Switches from the scanning overlay to the result panel, which is what lets
		// handleRecognizer accept results.
		mViewfinderView.setVisibility(View.GONE);
		mResultView.setVisibility(View.VISIBLE);

		mLottoImageView.setImageBitmap(lottoimg);   

		mRecognizerButtonView.requestFocus();
		// New listeners are set on every detection, and each one replaces the previous listener.
		mRecognizerButton.setOnClickListener(new RecognitionButtonListener());
		mOKButton.setOnClickListener(new RecognitionOKButtonListener());

		mStatusTextView.setText("정확히 촬영되었으면 인식하세요.");

	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// On an IOException or RuntimeException, the error dialog is shown and mHandler stays
			// null, so the recognize button and the Back restart do nothing.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			displayFrameworkBugMessageAndExit();
			return;
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializating camera", e);
			displayFrameworkBugMessageAndExit();
			return;
		}

		// A handler that already exists is kept, so resuming with a live handler does not create a
		// second one.
		if (mHandler == null) {
			mHandler = new LottoReaderHandler(this);
		}
	}

	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("LottoReader");
		builder.setMessage("Sorry, the Android camera encountered a problem. You may need to restart the device.");
		// Both the button and cancelling the dialog go to a FinishListener for this activity.
		builder.setPositiveButton("확인하기", new FinishListener(this));
		
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	/**
	 * Resets view elements.
	 */
	private void resetStatusView() {
		// Returns to the scanning state and clears the counter, all 30 cells and both stored
		// results, so OK returns RESULT_CANCELED until a new recognition succeeds.
		mResultView.setVisibility(View.GONE);
		mStatusTextView.setText("작은창과 큰창 사이의 경계 영역으로 로또 용지의 모서리를 배치하세요.");
		mStatusTextView.setVisibility(View.VISIBLE);
		mViewfinderView.setVisibility(View.VISIBLE);
		
		mCounterTextView.setText("");
		for (int n = 0; n < 5; n++) {
			for (int i = 0; i < 6; i ++) 
				mLottoTextViews[n][i].setText("");
		}
		
		mLastResult = null;
		mRecognizerResult = null;
	}

	public void drawViewfinder() {
		mViewfinderView.drawViewfinder();
	}


	private final class RecognitionButtonListener implements OnClickListener {
    	public RecognitionButtonListener() {
    		
    	}
    	
    	public void onClick(View v) {
    		// Nothing happens without a handler. Otherwise the earlier result is cleared first, so
    		// OK cannot return stale numbers while recognition runs.
    		if (mHandler != null) {
    			mStatusTextView.setText("인식중.....");
    			mRecognizerResult = null;
    			mHandler.sendEmptyMessage(R.id.lotto_recognizer_image);
    		}
    	}
    }
	
	private final class RecognitionOKButtonListener implements OnClickListener {
    	public RecognitionOKButtonListener() {
    		
    	}
    	
    	public void onClick(View v) {
			// A non-empty recognition goes back under the "data" extra with RESULT_OK; otherwise
			// the result is RESULT_CANCELED. The activity finishes in both cases.
			if (mRecognizerResult != null && mRecognizerResult.length() > 0) {
		 		Intent intent = new Intent();
	    		intent.putExtra("data", mRecognizerResult);
		    			
	    		setResult(RESULT_OK, intent); 
			} else {
				setResult(RESULT_CANCELED);
			}
	    	finish();
    	}
    }
}
