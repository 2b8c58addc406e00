/*
 * Scanner test screen built on CaptureActivityBase. It wires the layout's camera preview and
 * viewfinder into the base class, shows each decoded result in textView1, and resets the camera so
 * scanning goes on. A VideoView beside it plays streams from a fixed list, repeating the current
 * one when it ends and moving to the next on a button tap. Another button opens a dialog on top of
 * the running scanner.
 */
package com.evdadex.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.evdadex.barcodescanner.CaptureActivityBase;
import com.evdadex.barcodescanner.ViewfinderView;

public class Test1Activity extends CaptureActivityBase implements View.OnClickListener {
	private ViewfinderView viewfinderView;    
    /**
     * Stream addresses cycled by SrcPathId; both the completion listener and PlayNextVideo read
     * from this list.
     */
    String[] SrcPath={    
    	"rtsp://r6---sn-p5qlsu7e.c.youtube.com/CiILENy73wIaGQl09d9e-sGD6hMYESARFEgGUgZ2aWRlb3MM/0/0/0/video.3gp",
    	"rtsp://v6.cache2.c.youtube.com/CjYLENy73wIaLQkdrew1wrnFPxMYDSANFEIJbXYtZ29vZ2xlSARSBXdhdGNoYMWArrXBlaHVUAw=/0/0/0/video.3gp",
    	"rtsp://r7---sn-p5qlsu7e.c.youtube.com/CiILENy73wIaGQneOT-oN8wiWRMYESARFEgGUgZ2aWRlb3MM/0/0/0/video.3gp",
    	"rtsp://r5---sn-p5qlsu7r.c.youtube.com/CiILENy73wIaGQk-D9XeUUAfyhMYESARFEgGUgZ2aWRlb3MM/0/0/0/video.3gp",
    	"rtsp://r5---sn-p5qlsu7k.c.youtube.com/CiILENy73wIaGQnDm6WIT_X_vBMYESARFEgGUgZ2aWRlb3MM/0/0/0/video.3gp",  
    	"rtsp://r1---sn-p5qlsu7d.c.youtube.com/CiILENy73wIaGQnbiu5dVNOZrxMYESARFEgGUgZ2aWRlb3MM/0/0/0/video.3gp",};    
    /**
     * Index into SrcPath of the current stream, kept in range by the modulo in PlayNextVideo.
     */
    int SrcPathId=0;  
    private VideoView myVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_test1);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.zxinglib_preview_view);
		// surfaceHolder is inherited from CaptureActivityBase and is set here from the preview
		// surface in the layout.
		surfaceHolder = surfaceView.getHolder();
		viewfinderView = (ViewfinderView) findViewById(R.id.zxinglib_viewfinder_view);
		
        // Replay the current video when it ends
        myVideoView = (VideoView)findViewById(R.id.videoView1);  
        // When a stream ends it is reloaded and started again, so the same video loops until the
        // button advances it.
        myVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
            @Override
            public void onCompletion(MediaPlayer mp) {  
            	myVideoView.setVideoURI(Uri.parse(SrcPath[SrcPathId]));  
            	myVideoView.start();  
            }  
        });  
	}

	@Override
	protected boolean returnResult(String str_result) {
		TextView items = (TextView) findViewById(R.id.textView1);
		items.setText(str_result);
		resetCamera();
		return true;
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	protected void drawResultBitmap(Bitmap barcode) {
		super.drawResultBitmap(barcode);
		viewfinderView.drawResultBitmap(barcode);
	}

	@Override
	protected void resetStatusView() {
		super.resetStatusView();
		viewfinderView.setVisibility(View.VISIBLE);
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.buttonShare ){
			ShowTestDialog();
		} else if( v.getId() == R.id.button2 ) {
			PlayNextVideo();
		}
	}

	/**
	 * Both buttons have empty handlers, so either one just dismisses the dialog.
	 */
	private void ShowTestDialog() {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(Test1Activity.this);
		alert_box.setTitle("Testing popup dialog during scan");
		alert_box.setMessage("You still can scan QR and UPC");
		alert_box.setPositiveButton("Ok",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
						int whichButton) {
			}
		});
		alert_box.setNegativeButton("Cancel",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
						int whichButton) {
			}
		});
		alert_box.show();
	}

	private void PlayNextVideo() {
		// Advances and wraps around: with six paths, index 5 becomes (5 + 1) % 6 = 0.
		SrcPathId=(SrcPathId+1)%SrcPath.length; 
		myVideoView .setVideoURI(Uri.parse(SrcPath[SrcPathId]));  
		myVideoView .start();
	}
}
