/*
 * Runs a photo editor inside one activity. A picture comes from the gallery or the camera in
 * onActivityResult, its longer side is capped at 480, and set_view then rebuilds the screen for
 * the filter, colour, rotate, stamp and paper pages by swapping layouts. Static bitmaps hold the
 * shared state: bmpSrc is the committed image, bmpOrigin is the copy that repeated filters start
 * from, bmpDst is a pending preview that set_view commits, and bmpThumb is the small crop used on
 * preview buttons. Slow work runs on plain threads, which report back by posting Messages to
 * handler; the arg1 code picks the UI step. The result can be saved to the media store, or posted
 * to Facebook after fbauth gets a token or reuses the one kept in preferences.
 */
package com.dalbefen.thekoreanpaint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.dalbefen.component.BaseRequestListener;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class TheKoreanPaintActivity extends Activity {
	
	/**
	 * Paper texture passed to every filter call. apply_filter reloads it from current_paper before
	 * it filters, so previews made earlier use whichever paper was loaded last.
	 */
	private static Bitmap bmpPaper;
	/**
	 * Decoded once in onCreate and handed to addstamp by the stamp button.
	 */
	private static Bitmap bmpStamp;
	private static Bitmap bmpstampbackup;
	
	private static String a_token = "YOUR_ACCESS_TOKEN";
	
	/**
	 * Session object. onCreate restores its token from mPrefs, fbauth stores the token after
	 * login, and LogoutRequestListener clears it.
	 */
	Facebook facebook;
	public static AsyncFacebookRunner mAsyncRunner;
	
	/**
	 * Activity-private preferences holding "access_token" and "access_expires". They are written
	 * after authorize succeeds and removed once logout completes.
	 */
	SharedPreferences mPrefs;
	/**
	 * -1 until the first set_view call marks the start screen; after that it holds the last code
	 * passed to set_view. onKeyDown and the paper button read it.
	 */
	int current_view_state;
	
	
	private static Button btnCamera;
	private static Button btnAlbum;
	
	private static Uri ImageUri;
	
	
	/**
	 * Index 0 to 7 of the paper texture that apply_filter loads. Any value above 6 falls through
	 * to paper7.
	 */
	int current_paper=0;
	
	/**
	 * 0 while bmpSrc is still the photo as loaded, 1 after a filter or a committed edit. It picks
	 * which bitmap apply_filter filters, which bitmap update_thumbnail crops on filter pages, and
	 * how set_view commits bmpDst.
	 */
	public int is_filtered;
	boolean unstopable = false;
	
	private static ImageView iv;
	/**
	 * Base that apply_filter starts from once is_filtered is 1, so picking a second filter
	 * replaces the first instead of stacking on it. apply_color, flips and rotations change it
	 * together with bmpSrc.
	 */
	private static Bitmap bmpOrigin;
	/**
	 * The image that is shown, saved and uploaded. Because it is static it outlives a recreated
	 * activity in the same process, which is what the check in onResume relies on.
	 */
	private static Bitmap bmpSrc;
	/**
	 * Pending result of a slider, colour-balance or stamp edit. update_iv shows it in place of
	 * bmpSrc, and the next set_view call commits it and sets it back to null.
	 */
	private static Bitmap bmpDst;
	/**
	 * Centred crop made by update_thumbnail. Each preview button shows it first, and the preview
	 * threads filter it.
	 */
	private static Bitmap bmpThumb;
	
	
	/**
	 * The one progress dialog. Each long task replaces it, and the handler dismisses whichever one
	 * is current when the task's message arrives.
	 */
	private ProgressDialog pd;
	
	
	final static int STATE_IDLE = 0;
	
    /**
     * Set to this activity in onCreate. Toasts and dialogs use it, and the slider threads cast it
     * back to reach handler.
     */
    public Context current_context;
    
    public void ProcessOriental() {
    	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Lets the SDK renew a stored token if it needs to. The null listener means the outcome is
    	// not reported back here.
    	facebook.extendAccessTokenIfNeeded(this, null);
    	// bmpSrc is static, so after the activity is recreated this can be true before the new
    	// instance has picked an image. In that case the normal edit screen is rebuilt in place of
    	// the start layout, and any pending bmpDst is committed.
    	if (bmpSrc!=null)
    		set_view(view_edit_normal);
    }
    public void onPause() {
    	super.onPause();
    }
    
    /**
     * set_view(view_edit_normal) runs first so that a pending bmpDst edit is committed into bmpSrc
     * before it is encoded. The result arrives in PhotoUploadListener, which posts arg1 3 or 4 to
     * dismiss the dialog.
     */
    public void upload_photo() {
    	set_view(view_edit_normal);
    	Bundle params = new Bundle();
    	try {
			// Encodes the committed image into the "picture" field. If encoding throws, the
			// request is still sent, without that field.
			params.putByteArray("picture", customBMP.imageTobyte(bmpSrc));
		} catch (IOException e) {
			e.printStackTrace();
		}
    	params.putString("message", "내 페이스북에서 한국의 멋을 감상하세요.");
    	
    	
    	// Posts to the graph path me/photos. AsyncFacebookRunner calls the listener from its
    	// worker thread, which is why PhotoUploadListener only posts to handler.
    	mAsyncRunner.request("me/photos", params, "POST", new PhotoUploadListener(), null);
    	// Modal and not cancelable, so the user waits until a 3 or 4 message from
    	// PhotoUploadListener dismisses it.
    	pd = ProgressDialog.show(TheKoreanPaintActivity.this, "", "Uploading...", true, false, null);
    }
    
    
    
    public void fblogout() {  	
    	
        // With no valid session nothing happens: no dialog is shown and no 5 message ever arrives.
        if (facebook.isSessionValid()) {
        	// Makes a separate runner just for logout; it shares the same Facebook object as
        	// mAsyncRunner.
        	AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
                 asyncRunner.logout(current_context, new LogoutRequestListener());
                 pd = ProgressDialog.show(TheKoreanPaintActivity.this, "", "Logging out...", true, false, null);
        }
    }
    
    
    public void fbauth() {
        // The login dialog appears only when no valid session exists; with a valid one the else
        // branch uploads straight away.
        if (!facebook.isSessionValid()) {
        	// Request code 0 is neither 1004 nor 1005, so the login activity's result lands in the
        	// last branch of onActivityResult, which hands it to authorizeCallback.
        	facebook.authorize(this, permissions, 0,  new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
              		 // Saves the new token and expiry so onCreate can restore the session next
              		 // time; the upload then starts without asking the user again.
              		 SharedPreferences.Editor editor = mPrefs.edit();
              		 editor.putString("access_token", facebook.getAccessToken());
              		 editor.putLong("access_expires", facebook.getAccessExpires());
              		 editor.commit();
              		 upload_photo();
              		 Log.d("debug", "complete");
                }
                
                // Facebook errors, dialog errors and cancelling only write to the log, so no
                // upload starts and no progress dialog is left open.
                @Override
                public void onFacebookError(FacebookError error) 
                { Log.d("debug", error.getErrorType() + ":" + error.getMessage()); }
     
                @Override
                public void onError(DialogError e) {
                	Log.d("debug", "error2"); }
     
                @Override
                public void onCancel() {Log.d("debug", "error3");}
              });
        	
        } else {
        	upload_photo();
        }
    	
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // The Flurry session opens in onStart and closes in onStop, so it spans the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
     
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    /**
     * Permission names passed to authorize in fbauth.
     */
    String[] permissions = new String[] {"offline_access", "publish_stream", "user_photos", "photo_upload", "manage_pages ", };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// -1 marks the start screen; onKeyDown treats it specially until set_view runs for the
    	// first time.
    	current_view_state=-1;
    	// Six balance factors for editColorBalance. They stay at 0 until reset_edit_state sets
    	// them to 1.0 when an image is loaded.
    	color = new float[6];
        current_context=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // The default paper and the stamp are decoded before any picture exists, so the first
        // filter previews already have a paper to use.
        bmpPaper = BitmapFactory.decodeResource(getResources(), R.drawable.paper0);
        bmpStamp = BitmapFactory.decodeResource(getResources(), R.drawable.stamp1);
        
        iv = (ImageView) findViewById(R.id.imageview);
        btnAlbum = (Button) findViewById(R.id.btnalbum);
        btnAlbum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				// 1004 tells onActivityResult that this was a gallery pick.
				startActivityForResult(intent, 1004); 
			}
		});
        
        is_filtered=0;
		btnCamera = (Button) findViewById(R.id.btncamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// 1005 marks a camera capture. No output Uri is passed, so onActivityResult finds
				// the new photo through the media store.
				startActivityForResult(intent, 1005);
			}
		});
        
        
     //For facebook Auth
       	facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    	// Static runner shared with upload_photo.
    	mAsyncRunner = new AsyncFacebookRunner(facebook);
        mPrefs = getPreferences(MODE_PRIVATE);
        // A null token means there was no earlier login, and an expiry of 0 means none was stored;
        // in both cases the Facebook object keeps its own defaults.
        String access_token = mPrefs.getString("access_token", null);
       	long expires = mPrefs.getLong("access_expires", 0);
        if(access_token != null) {
        facebook.setAccessToken(access_token);
        }
       	if(expires != 0) {
       		facebook.setAccessExpires(expires);
       	}
        
    }
   
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
    	// Any options menu item logs out; fblogout ignores the call when no session is valid.
    	fblogout();
    	 return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Item 0 is enabled only while a session is valid, so logout cannot be chosen when the
        // user is logged out.
        if(facebook.isSessionValid())
        	menu.getItem(0).setEnabled(true);
        else 
        	menu.getItem(0).setEnabled(false);
		return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			
			if (current_view_state==-1) return true; 	// the menu key is consumed on the start screen
			// Outside the start screen the menu key returns false without passing the event to
			// super.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option, menu);
    	
    	return true;
    }
   
	
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		int w, h;
		float ratio;
		
		// Gallery: the Uri from the picker is decoded at full size. If decoding fails, bmpSrc
		// keeps the image it had before.
		if (requestCode==1004 && resultCode==Activity.RESULT_OK) // album
		{
			
			Uri imageUri;
			try {
				imageUri = data.getData();
				bmpSrc = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (requestCode==1005&&resultCode==Activity.RESULT_OK)
		{
			// move the latest camera picture to a new file and drop the original entry
			File original = null, copied;
			String[] IMAGE_PROJECTION = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			int id=-1;
			try {
				// Queries every external image with no selection and no sort order, and moveToLast
				// takes the final row to be the new capture. Column 0 is the file path and column
				// 1 is the row id used for the delete below.
				Cursor cursorImages = getContentResolver().query(uriImages,
						  IMAGE_PROJECTION, null, null, null);
				if (cursorImages != null) {
					if (cursorImages.moveToLast()) {
						   String filePath = cursorImages.getString(0);				   
						   original = new File(filePath);
						   id = cursorImages.getInt(1);
						  }
					cursorImages.close();
					}
			}
			 catch(Exception ex)
			 {
				 ex.printStackTrace();
			 }
   
			
			// The copy goes to the root of external storage and is named by the current time in
			// milliseconds, so two captures get different names.
			copied = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+System.currentTimeMillis()+".jpg");
			   
			    
			   try {
				   // With no row read there is no photo to copy; the current picture stays.
				   if (original == null) throw new FileNotFoundException("no camera photo found");
				   FileInputStream inputStream = new FileInputStream(original);
				   FileOutputStream outputStream = new FileOutputStream(copied);
				   FileChannel fcin =  inputStream.getChannel();
				   FileChannel fcout = outputStream.getChannel();
				   long size = fcin.size();
				   // Copies the whole file in one transferTo call, from offset 0 up to the
				   // source's size.
				   fcin.transferTo(0, size, fcout);
				                        
				   fcout.close();
				   fcin.close();
				   outputStream.close();
				   inputStream.close();
				   // Deleting the source file and then its media row leaves the timestamped copy
				   // as the only file for this capture.
				   original.delete();
				   
					// Removes the original's media store row by the id read above.
					this.getBaseContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id="+id, null);
					ImageUri = Uri.fromFile(copied);
					// Decodes the copy through its file Uri. If any step above throws, bmpSrc
					// keeps the previous image.
					bmpSrc = MediaStore.Images.Media.getBitmap(getContentResolver(), ImageUri);
			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} else if(requestCode!=1004&&requestCode!=1005) {
			Log.d("rcode", requestCode + " " + resultCode );
			facebook.authorizeCallback(requestCode, resultCode, data);
			return; 
		}
		// A 1004 or 1005 result that is not RESULT_OK matches neither branch above and still
		// reaches this block. The existing bmpSrc is then scaled again and the edit state is
		// reset.
		if( bmpSrc!=null)
		{
			int dst_w, dst_h;
			w=bmpSrc.getWidth();
			h=bmpSrc.getHeight();

			// Caps the longer side at 480 and keeps the aspect ratio. For example 1920x1080 gives
			// a ratio of 0.25 and 480x270, and 1080x1920 gives 270x480. Images with both sides at
			// or under 480 keep their size.
			if(w>=h)
			{
				if (w>size_bound)
				{
					ratio=size_boundf/w;
					dst_w=size_bound;
					dst_h=(int) (h*ratio);
					w=dst_w;
					h=dst_h;
				}
			}
			else
			{
				if (h>size_bound)
				{
					ratio=size_boundf/h;
					dst_h=size_bound;
					dst_w=(int) (w*ratio);
					w=dst_w;
					h=dst_h;
					
				}
			}
			// After these two lines bmpSrc and bmpOrigin are separate bitmaps of the same size, so
			// later changes to one leave the other as it is.
			bmpSrc = Bitmap.createScaledBitmap(bmpSrc,w,h, true);
			bmpOrigin= Bitmap.createScaledBitmap(bmpSrc, w, h, true);
			// Builds bmpThumb from the new bmpSrc before the edit state is reset and the normal
			// edit page is shown.
			update_thumbnail(false);
			reset_edit_state();
			
			Log.e("Hmm", "scaled dim:" + w + "x" + h);
			
			// A new image counts as unfiltered, so the first apply_filter starts from bmpSrc.
			is_filtered=0;
			set_view(view_edit_normal);
		}
		
	}
	
	
	/**
	 * Puts the six colour factors back at 1.0 and the three slider values at 128, the midpoint
	 * each seekbar is set to when its page is built.
	 */
	void reset_edit_state() {
		color[0]=1.0f;
		color[3]=1.0f;
		color[1]=1.0f; 
		color[4]=1.0f;
		color[2]=1.0f; 
		color[5]=1.0f;
		brightness=128;
		contrast=128;
		saturation=128;
	}
	
	
	
	
	/**
	 * The same 480 limit as an int and as a float; the float keeps the ratio division from being
	 * integer division.
	 */
	final int size_bound = 480;
	final float size_boundf = 480f;
	
	
	/**
	 * Cuts a centred 6:5 window from bmpSrc, or from bmpOrigin when is_orgin is true, and scales
	 * it to about 210 pixels wide into bmpThumb. The 480 branches only recompute w and h; the crop
	 * is taken from target at those sizes, which onActivityResult has already kept within 480.
	 */
	void update_thumbnail(boolean is_orgin)
	{
		int w, h;

		Bitmap target=bmpSrc;
		if(is_orgin) target=bmpOrigin;
		
		float ratio;
		int dst_w, dst_h;
		int thumbx, thumby, thumbw, thumbh;
		w=target.getWidth();
		h=target.getHeight();
		
		if( w >= h) 
		{
			if (w>size_bound)
			{
				ratio=size_boundf/w;
				dst_w=size_bound;
				dst_h=(int) (h*ratio);
				w=size_bound;
				h=dst_h;
			}
			
			// centered crop with a 6:5 aspect ratio
			thumbw=Math.min((int)(h*1.2), w);
			thumbh=(int) (thumbw/1.2);
			
		}
		else
		{
			if (h>size_bound)
			{
				ratio=size_boundf/h;
				dst_h=size_bound;
				dst_w=(int) (w*ratio);
				w=dst_w;
				h=size_bound;
				
			}
			
			// Portrait: the window takes the full width unless its height would be too tall. For
			// 360x480 that gives 300 high, 360 wide, and an offset of 90 from the top.
			thumbh=Math.min((int)(w/1.2), h);
			thumbw=(int) (thumbh*1.2);
			
		}
		
		Log.d("thumb size", thumbw + " " + thumbh);
		
		
		
		float thumbratio;
		// Factor that brings the crop to 210 wide. A 432-wide crop gives about 0.486 and a
		// thumbnail of roughly 210x175.
		thumbratio = (float)(210.0/thumbw);
		thumbx=(w-thumbw)/2;
		thumby=(h-thumbh)/2;
		bmpThumb = Bitmap.createBitmap(target, thumbx, thumby, thumbw, thumbh);
		
		thumbw=(int) (thumbw*thumbratio);
		thumbh=(int) (thumbh*thumbratio);
		bmpThumb = Bitmap.createScaledBitmap(bmpThumb,thumbw, thumbh, true);
		
	}
	
	public void set_filterview1() {
		
		// Filtered images are previewed from bmpOrigin, the same bitmap apply_filter will filter,
		// so each preview shows what a click would produce.
		update_thumbnail(is_filtered==1);

		// idtable tells the handler which button each slot index fills for this page.
		idtable[0] = R.id.thumbnail1;
		idtable[1] = R.id.thumbnail2;
		idtable[2] = R.id.thumbnail3;
		idtable[3] = R.id.thumbnail4;
		idtable[4] = R.id.thumbnail5;
		idtable[5] = R.id.thumbnail6;
		idtable[6] = R.id.thumbnail7;
		idtable[7] = R.id.thumbnail8;
		
		
		// Each of the eight buttons shows the plain thumbnail until its filtered version arrives.
		for (int i=0;i<8;i++)
		{
			ImageButton filterbtn = (ImageButton) findViewById(idtable[i]);
			
			filterbtn.setImageBitmap(bmpThumb);
			
		}
		
		
		pd = ProgressDialog.show(current_context, "", "Making Thumbnails...", true, false, null);
		// filter
		final TheKoreanPaintActivity the = this;
        // Filters 1 to 8 run one after another on one worker thread. Each result is posted with
        // arg1 6 and its slot in arg2, and the handler wires the clicks and closes the dialog when
        // slot 7 (thumbnail8) arrives.
        new Thread(new Runnable() {
		     public void run() {
		    	 for (int i=0;i<8;i++)
		    	 {
		    		 // Passing a null handler here means the thumbnail filters send no progress
		    		 // messages.
		    		 Bitmap th=filtermanager.filter(i+1, bmpThumb, bmpPaper, null);
		    		 Message msg = new Message();
		    		 msg.obj=th;
		    		 msg.arg1=6;
		    		 msg.arg2=i;
		    		 the.handler.sendMessage(msg);
		    	 }
		     }
		}).start(); 
		
		
	}
	
	/**
	 * Button ids of the thumbnail page now on screen; the handler indexes it with arg2.
	 */
	int[] idtable = new int[8];
	
	
	/**
	 * Created while the activity is being built on the UI thread, so it handles messages there.
	 * Worker threads change views only by posting to it.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	
        	//arg1 = current task, arg2 = progress or thumbnail index
        	if (msg.arg1==0)
        	{
        		// apply_filter has finished, so the new bmpSrc is shown.
        		pd.dismiss();
        		
        		update_iv();
        		          		
        	}
        	else if (msg.arg1==1)
        	{
        		// arg2 is counted in tenths, so 3 shows "Converting 30%".
        		pd.setMessage("Converting "+msg.arg2+"0%");
        	}
        	else if (msg.arg1==3)
        	{
        		pd.dismiss();
        		Toast.makeText(current_context, "Uploaded", Toast.LENGTH_SHORT).show();
        	}
        	else if (msg.arg1==4)
        	{
        		pd.dismiss();
        		Toast.makeText(current_context, "Upload fail", Toast.LENGTH_SHORT).show();
        	}
        	else if (msg.arg1==5)
        	{
        		pd.dismiss();
        		Toast.makeText(current_context, "Logout success", Toast.LENGTH_SHORT).show();
        		
        	}
        	else if (msg.arg1==-1)
        	{
        		// nothing to do
        	}
        	else if (msg.arg1==6)
        	{
        		// The thumbnail comes in the message itself. arg2 indexes idtable, which the
        		// calling set_* method filled with the current page's button ids.
        		ImageButton filterbtn = (ImageButton) findViewById(idtable[msg.arg2]);
        		filterbtn.setImageBitmap((Bitmap) msg.obj);
        		// Messages from one thread are handled in the order they were sent, so by the time
        		// slot thumbnail8 arrives all eight previews are in place. Only then are clicks
        		// attached and the dialog closed.
        		if (idtable[msg.arg2]==R.id.thumbnail8)
        		{
        			ImageButton filterbtn1 = (ImageButton) findViewById(R.id.thumbnail1);
        			filterbtn1.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				// set_view runs right away while apply_filter keeps working in the
        				// background; the arg1 0 message later swaps the new image into the
        				// freshly built view.
        				apply_filter(1);
        				set_view(view_edit_normal);
        			
        			}
        			});	
        			ImageButton filterbtn2 = (ImageButton) findViewById(R.id.thumbnail2);
        			filterbtn2.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(2);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn3 = (ImageButton) findViewById(R.id.thumbnail3);
        			filterbtn3.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(3);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn4 = (ImageButton) findViewById(R.id.thumbnail4);
        			filterbtn4.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(4);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn5 = (ImageButton) findViewById(R.id.thumbnail5);
        			filterbtn5.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(5);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn6 = (ImageButton) findViewById(R.id.thumbnail6);
        			filterbtn6.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(6);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn7 = (ImageButton) findViewById(R.id.thumbnail7);
        			filterbtn7.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(7);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn8 = (ImageButton) findViewById(R.id.thumbnail8);
        			filterbtn8.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(8);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			
        			
        			pd.dismiss();
        		}
        		
        	}
        	else if (msg.arg1==7)
        	{
        		ImageButton filterbtn = (ImageButton) findViewById(idtable[msg.arg2]);
        		filterbtn.setImageBitmap((Bitmap) msg.obj);
        		// Second filter page, same scheme: slot thumbnail18 is last, and its buttons apply
        		// filters 11 to 18.
        		if (idtable[msg.arg2]==R.id.thumbnail18)
        		{
        			ImageButton filterbtn1 = (ImageButton) findViewById(R.id.thumbnail11);
        			filterbtn1.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(11);
        				set_view(view_edit_normal);
        			
        			}
        			});	
        			ImageButton filterbtn2 = (ImageButton) findViewById(R.id.thumbnail12);
        			filterbtn2.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(12);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn3 = (ImageButton) findViewById(R.id.thumbnail13);
        			filterbtn3.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(13);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn4 = (ImageButton) findViewById(R.id.thumbnail14);
        			filterbtn4.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(14);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn5 = (ImageButton) findViewById(R.id.thumbnail15);
        			filterbtn5.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(15);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn6 = (ImageButton) findViewById(R.id.thumbnail16);
        			filterbtn6.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(16);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn7 = (ImageButton) findViewById(R.id.thumbnail17);
        			filterbtn7.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(17);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn8 = (ImageButton) findViewById(R.id.thumbnail18);
        			filterbtn8.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				apply_filter(18);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			
        			
        			pd.dismiss();
        		}
        		
        	}
        	else if (msg.arg1==8)
        	{
        		// A slider or colour-balance result now sits in bmpDst; update_iv shows it before
        		// the dialog is closed.
        		update_iv();
        		pd.dismiss();
        	}
        	else if (msg.arg1==9)
        	{
        		ImageButton filterbtn = (ImageButton) findViewById(idtable[msg.arg2]);
        		filterbtn.setImageBitmap((Bitmap) msg.obj);
        		// Paper page: each button keeps current_filter and only changes the paper index, 0
        		// to 7, before filtering again.
        		if (idtable[msg.arg2]==R.id.thumbnail18)
        		{
        			ImageButton filterbtn1 = (ImageButton) findViewById(R.id.thumbnail11);
        			filterbtn1.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				current_paper=0;
        				apply_filter(current_filter);
        				set_view(view_edit_normal);
        			
        			}
        			});	
        			ImageButton filterbtn2 = (ImageButton) findViewById(R.id.thumbnail12);
        			filterbtn2.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				current_paper=1;
        				apply_filter(current_filter);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn3 = (ImageButton) findViewById(R.id.thumbnail13);
        			filterbtn3.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				current_paper=2;
        				apply_filter(current_filter);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn4 = (ImageButton) findViewById(R.id.thumbnail14);
        			filterbtn4.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				current_paper=3;
        				apply_filter(current_filter);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn5 = (ImageButton) findViewById(R.id.thumbnail15);
        			filterbtn5.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				current_paper=4;
        				apply_filter(current_filter);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn6 = (ImageButton) findViewById(R.id.thumbnail16);
        			filterbtn6.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				current_paper=5;
        				apply_filter(current_filter);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn7 = (ImageButton) findViewById(R.id.thumbnail17);
        			filterbtn7.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				current_paper=6;
        				apply_filter(current_filter);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			ImageButton filterbtn8 = (ImageButton) findViewById(R.id.thumbnail18);
        			filterbtn8.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				current_paper=7;
        				apply_filter(current_filter);
        				set_view(view_edit_normal);
        			
        			}
        			});
        			
        			
        			pd.dismiss();
        		}
        		
        	}
        }
	};

	
	
	/**
	 * Default filter used by the paper page (set_view(view_edit_border)) if no filter has been
	 * chosen yet.
	 */
	int current_filter=2;
	/**
	 * Copy of the chosen filter number that the worker thread reads.
	 */
	int filternumber;
	public void apply_filter(int filter) { 
		 
		 current_filter=filter;
		 filternumber=filter;
		 // Not cancelable; the handler's arg1 0 message dismisses it.
		 pd = ProgressDialog.show(TheKoreanPaintActivity.this, "", "Processing...", true, false, null);
		 
		 
		 
		 final TheKoreanPaintActivity the = this;
                 new Thread(new Runnable() {
       		     public void run() {
       		    	 
       		    	 	// current_paper is read when the thread runs, so the paper buttons set it
       		    	 	// before calling apply_filter.
       		    	 	if (current_paper==0)
       		    	 	{
       		    	 		bmpPaper= BitmapFactory.decodeResource(getResources(), R.drawable.paper0);
       		    	 	}
       		    	 	else if (current_paper==1)
       		    	 	{
       		    	 		bmpPaper= BitmapFactory.decodeResource(getResources(), R.drawable.paper1);
       		    	 	}
       		    	 	else if (current_paper==2)
       		    	 	{
       		    	 		bmpPaper= BitmapFactory.decodeResource(getResources(), R.drawable.paper2);
       		    	 	}
       		    	 	else if (current_paper==3)
       		    	 	{
       		    	 		bmpPaper= BitmapFactory.decodeResource(getResources(), R.drawable.paper3);
       		    	 	}
       		    	 	else if (current_paper==4)
       		    	 	{
       		    	 		bmpPaper= BitmapFactory.decodeResource(getResources(), R.drawable.paper4);
       		    	 	}
       		    	 	else if (current_paper==5)
       		    	 	{
       		    	 		bmpPaper= BitmapFactory.decodeResource(getResources(), R.drawable.paper5);
       		    	 	}
       		    	 	else if (current_paper==6)
       		    	 	{
       		    	 		bmpPaper= BitmapFactory.decodeResource(getResources(), R.drawable.paper6);
       		    	 	}
       		    	 	else 
       		    	 	{
       		    	 		bmpPaper= BitmapFactory.decodeResource(getResources(), R.drawable.paper7);
       		    	 	}
       		    	 	
       		    	 	
       		    	 	// The first filter reads bmpSrc; later ones read bmpOrigin, so a new
       		    	 	// filter replaces the old one. The handler is passed so the filter can
       		    	 	// post progress messages.
       		    	 	if (is_filtered==0) bmpSrc = filtermanager.filter(filternumber, bmpSrc,bmpPaper, the.handler);
       		    	 	else bmpSrc = filtermanager.filter(filternumber, bmpOrigin, bmpPaper, the.handler);
       		    	 	
       		    	 	// From here on bmpSrc can differ from bmpOrigin, and later filters and
       		    	 	// commits take that into account.
       		    	 	is_filtered=1;	
       		     
       		    	 // The arg1 0 message closes the dialog and shows the result on the UI thread.
       		    	 Message msg = new Message();
       		    	 msg.arg1=0;
       		    	 the.handler.sendMessage(msg);
       		     }
       		}).start(); 
	}
	
	
	public void set_filterview2() {
		
		// Same flow as set_filterview1, but with filters 11 to 18, the second set of button ids,
		// and arg1 7.
		update_thumbnail(is_filtered==1);
		
		idtable[0] = R.id.thumbnail11;
		idtable[1] = R.id.thumbnail12;
		idtable[2] = R.id.thumbnail13;
		idtable[3] = R.id.thumbnail14;
		idtable[4] = R.id.thumbnail15;
		idtable[5] = R.id.thumbnail16;
		idtable[6] = R.id.thumbnail17;
		idtable[7] = R.id.thumbnail18;
		
		
		for (int i=0;i<8;i++)
		{
			ImageButton filterbtn = (ImageButton) findViewById(idtable[i]);
			
			filterbtn.setImageBitmap(bmpThumb);
			
		}
		
		pd = ProgressDialog.show(current_context, "", "Making Thumbnails...", true, false, null);
		
		
		// filter
		final TheKoreanPaintActivity the = this;
        new Thread(new Runnable() {
		     public void run() {
		    	 for (int i=0;i<8;i++)
		    	 {
		    		 Bitmap th=filtermanager.filter(i+11, bmpThumb, bmpPaper, null);
		    		 Message msg = new Message();
		    		 msg.obj=th;
		    		 msg.arg1=7;
		    		 msg.arg2=i;
		    		 the.handler.sendMessage(msg);
		    	 }
		     }
		}).start(); 
		
		
	}
	
	public void apply_color(int c)
	{
		
		// Codes: 1 is grayscale, 2 is grayscale then contrast 1.5, 3 is sepia, and any other value
		// is passed to colorize (4 to 8 from the preview page).
		if (c==1) bmpSrc= filtermanager.bmpGrayscale(bmpSrc);
		else if (c==2) bmpSrc= filtermanager.editcontrast(filtermanager.bmpGrayscale(bmpSrc), 1.5f);
		else if (c==3) bmpSrc = filtermanager.editsepia(bmpSrc);
		else { 
			// any other value is a colorize tone
			bmpSrc = filtermanager.colorize(bmpSrc, c);
		}
		
		// The same change is made to bmpOrigin, so a later filter, which starts from bmpOrigin,
		// keeps the tone.
		if (c==1) bmpOrigin= filtermanager.bmpGrayscale(bmpOrigin);
		else if (c==2) bmpOrigin= filtermanager.editcontrast(filtermanager.bmpGrayscale(bmpOrigin), 1.5f);
		else if (c==3) bmpOrigin = filtermanager.editsepia(bmpOrigin);
		else {
			// any other value is a colorize tone
			bmpOrigin = filtermanager.colorize(bmpOrigin, c);
		}
	}
	
	/**
	 * The thumbnail with current_filter's pre-paper stage applied. It is made once per page and
	 * copied for each of the eight papers.
	 */
	Bitmap before_paper_thumb;
	
	public void set_edit_view5() {
		
		update_thumbnail(is_filtered==1);
		
		idtable[0] = R.id.thumbnail11;
		idtable[1] = R.id.thumbnail12;
		idtable[2] = R.id.thumbnail13;
		idtable[3] = R.id.thumbnail14;
		idtable[4] = R.id.thumbnail15;
		idtable[5] = R.id.thumbnail16;
		idtable[6] = R.id.thumbnail17;
		idtable[7] = R.id.thumbnail18;
		
		
		for (int i=0;i<8;i++)
		{
			ImageButton filterbtn = (ImageButton) findViewById(idtable[i]);
			
			filterbtn.setImageBitmap(bmpThumb);
			
		}
		
		pd = ProgressDialog.show(current_context, "", "Making Thumbnails...", true, false, null);
		// Computed on the UI thread before the worker starts, so every paper preview begins from
		// the same stage.
		before_paper_thumb = filtermanager.thumb_before_paper(current_filter, bmpThumb, bmpPaper, null);
		
		
		// one thumbnail per paper texture
		final TheKoreanPaintActivity the = this;
        new Thread(new Runnable() {
		     public void run() {
		    	 Bitmap to;
		    	 // Index i picks paper i; i above 6 falls to paper7, matching the current_paper
		    	 // values that the handler's arg1 9 buttons set.
		    	 for (int i=0;i<8;i++)
		    	 {
		    		 if (i == 0)
		    			 to = BitmapFactory.decodeResource(getResources(), R.drawable.paper0);
		 			else if (i == 1)
		 				to = BitmapFactory.decodeResource(getResources(), R.drawable.paper1);
		 			else if (i == 2)
		 				to = BitmapFactory.decodeResource(getResources(), R.drawable.paper2);
		 			else if (i == 3)
		 				to = BitmapFactory.decodeResource(getResources(), R.drawable.paper3);
		 			else if (i == 4)
		 				to = BitmapFactory.decodeResource(getResources(), R.drawable.paper4);
		 			else if (i == 5)
		 				to = BitmapFactory.decodeResource(getResources(), R.drawable.paper5);
		 			else if (i == 6)
		 				to = BitmapFactory.decodeResource(getResources(), R.drawable.paper6);
		 			else  
		 				to = BitmapFactory.decodeResource(getResources(), R.drawable.paper7);
		    		 
		    		 // Each paper gets its own copy of the staged thumbnail before
		    		 // filter_after_paper works on it.
		    		 Bitmap srctemp = Bitmap.createBitmap(before_paper_thumb);
		    		 Bitmap th=filtermanager.filter_after_paper(current_filter, srctemp, to, null);
		    		 Message msg = new Message();
		    		 msg.obj=th;
		    		 msg.arg1=9;
		    		 msg.arg2=i;
		    		 the.handler.sendMessage(msg);
		    	 }
		     }
		}).start(); 
        
		
	}
	
	/**
	 * Previews each apply_color code on the thumbnail. Each click applies the tone and returns to
	 * the colour-balance page (set_view(view_edit_edit)).
	 */
	public void set_edit_view2_3() {
		
		// Previews are cut from bmpSrc, and all eight are computed here on the UI thread, without
		// a progress dialog.
		update_thumbnail(false);
		
		((ImageButton) findViewById(R.id.thumbnail1)).setImageBitmap(filtermanager.bmpGrayscale(bmpThumb));
		((ImageButton) findViewById(R.id.thumbnail2)).setImageBitmap(filtermanager.editcontrast(filtermanager.bmpGrayscale(bmpThumb), 1.5f));
		((ImageButton) findViewById(R.id.thumbnail3)).setImageBitmap(filtermanager.editsepia(bmpThumb));
		((ImageButton) findViewById(R.id.thumbnail4)).setImageBitmap(filtermanager.colorize(bmpThumb,4));
		((ImageButton) findViewById(R.id.thumbnail5)).setImageBitmap(filtermanager.colorize(bmpThumb,5));
		((ImageButton) findViewById(R.id.thumbnail6)).setImageBitmap(filtermanager.colorize(bmpThumb,6));
		((ImageButton) findViewById(R.id.thumbnail7)).setImageBitmap(filtermanager.colorize(bmpThumb,7));
		((ImageButton) findViewById(R.id.thumbnail8)).setImageBitmap(filtermanager.colorize(bmpThumb,8));
		
		((ImageButton) findViewById(R.id.thumbnail1)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				apply_color(1);
        		set_view(view_edit_edit);
			}
		});
		
		((ImageButton) findViewById(R.id.thumbnail2)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apply_color(2);
        		set_view(view_edit_edit);
			}
		});
		
		((ImageButton) findViewById(R.id.thumbnail3)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apply_color(3);
        		set_view(view_edit_edit);
			}
		});
		
		((ImageButton) findViewById(R.id.thumbnail4)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apply_color(4);
        		set_view(view_edit_edit);
			}
		});
		
		((ImageButton) findViewById(R.id.thumbnail5)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apply_color(5);
        		set_view(view_edit_edit);
			}
		});
		
		((ImageButton) findViewById(R.id.thumbnail6)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apply_color(6);
        		set_view(view_edit_edit);
			}
		});
		
		((ImageButton) findViewById(R.id.thumbnail7)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apply_color(7);
        		set_view(view_edit_edit);
			}
		});
		
		((ImageButton) findViewById(R.id.thumbnail8)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apply_color(8);
        		set_view(view_edit_edit);
			}
		});
				
	}

	
	////////////////////////////////////////////edit
	int saturation;
	/**
	 * Last slider progress for contrast, brightness and saturation; reset_edit_state puts all
	 * three at 128.
	 */
	int contrast;
	int brightness;
	
	/**
	 * Progress value handed from a slider's listener to its worker thread.
	 */
	int edit_value;
	
	
	/**
	 * Builds one page. t%10 picks the tab (0 normal, 1 filter, 2 edit, 3 rotate, 4 stamp, 5 paper)
	 * and t/10 the sub-page, so 21 is the filter tab's second page and 42 the brightness slider.
	 * Each call first commits any bmpDst, then swaps the layout and rewires the shared toolbar,
	 * because setContentView replaces all the views and their listeners.
	 */
	public void set_view(int t) {
		
		current_view_state=t;
		
		 // Commit: before the first filter, a pending edit becomes bmpOrigin and a separate copy
		 // of it goes into bmpSrc. After a filter only bmpSrc takes it, so bmpOrigin keeps the
		 // base that filters start from.
		 if (bmpDst!=null)
		 {
			 
			 if (is_filtered==0)
			 {
				 bmpOrigin=bmpDst;
				 bmpSrc = Bitmap.createScaledBitmap(bmpDst, bmpDst.getWidth(), bmpDst.getHeight(),true);
			 }
			 else
			 {
				 bmpSrc=bmpDst;
			 }
			 update_thumbnail(false);

			 bmpDst= null;
	        
			 
			 // After any commit, later filters and previews start from bmpOrigin.
			 is_filtered=1;
		  }
		
		
		if (t%10==view_edit_filter)
		{
			// 11 and 21 open the two thumbnail pages; any other filter code, such as 1, shows the
			// chooser with the image.
			if (t/10==1)
			{   
				setContentView(R.layout.edit_view_1_1);
				set_filterview1();
				((ImageButton) findViewById(R.id.btnfilterbystyle)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						set_view(21);
					}
				});
				
				
			}
			else if (t/10==2)
			{
				setContentView(R.layout.edit_view_1_2);
				set_filterview2();
				((ImageButton) findViewById(R.id.btnfilterbyphoto)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						set_view(11);
					}
				});
				
				
			}
			else
			{
				setContentView(R.layout.edit_view_1_0);
				
				((ImageButton) findViewById(R.id.btnfilterbyphoto)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						set_view(11);
					}
				});
				
				((ImageButton) findViewById(R.id.btnfilterbystyle)).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						set_view(21);
					}
				});
				
				iv = (ImageView) findViewById(R.id.imageview);
				update_iv();
			}
		}
		else if (t%10==view_edit_edit)
		{
			// 2 is colour balance, 12 saturation, 22 contrast, 32 colorize and 42 brightness.
			set_edit_view2(t/10);
		}
		else if(t==view_edit_rotate){
			
			setContentView(R.layout.edit_view_3);
			
			set_edit_view3();

		}
		else if (t==view_edit_stamp){
			setContentView(R.layout.edit_view_4);
			
		}
		else if (t==view_edit_border)
		{
			setContentView(R.layout.edit_view_5);
			set_edit_view5();
		}
		else
		{
			// Any other code, including 0, shows the main edit layout.
			setContentView(R.layout.editmain);
		}
		
		// Each layout is expected to contain the toolbar ids used below; they are looked up again
		// because setContentView replaced the views.
		iv = (ImageView) findViewById(R.id.imageview);
		// Filter pages skip this: the thumbnail pages have their own content, and the chooser page
		// has already called update_iv.
		if (t%10!=view_edit_filter) update_iv();
		
		ImageButton openoption = (ImageButton) findViewById(R.id.btnsetting);
		openoption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
  				// Opens the options menu, whose one item logs out of Facebook.
  				openOptionsMenu();
			}
		});
		
		// visibility -1 hides a view, 1 shows it
		LinearLayout opent = (LinearLayout) findViewById(R.id.opentab);
		opent.setVisibility(-1);
		ImageButton openfile = (ImageButton) findViewById(R.id.btnopenfile);
		openfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
  				((ImageButton) findViewById(R.id.btnopenfile)).setVisibility(-1);
  				((LinearLayout) findViewById(R.id.opentab)).setVisibility(1);
				
			}
		});
		ImageButton fileclose = (ImageButton) findViewById(R.id.btnfileclose);
		fileclose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ImageButton) findViewById(R.id.btnopenfile)).setVisibility(1);
				((LinearLayout) findViewById(R.id.opentab)).setVisibility(-1);
				
			}
		});
		
		ImageButton filecamera = (ImageButton) findViewById(R.id.btnfilecamera);
		filecamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ImageButton) findViewById(R.id.btnopenfile)).setVisibility(1);
				((LinearLayout) findViewById(R.id.opentab)).setVisibility(-1);
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				startActivityForResult(intent, 1005);
				
			}
		});
		
		ImageButton filepic = (ImageButton) findViewById(R.id.btnfilepic);
		filepic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ImageButton) findViewById(R.id.btnopenfile)).setVisibility(1);
				((LinearLayout) findViewById(R.id.opentab)).setVisibility(-1);
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				intent.setType("image/*");
				startActivityForResult(intent, 1004); 
				
			}
		});
		
		LinearLayout expt = (LinearLayout) findViewById(R.id.exptab);
		expt.setVisibility(-1);
		
		// The expand button is hidden on the thumbnail pages 11, 21 and 32.
		if (t==11||t==21||t==32){
			((ImageButton) findViewById(R.id.btnexpand)).setVisibility(-1);
		}
		else
			((ImageButton) findViewById(R.id.btnexpand)).setVisibility(ImageButton.VISIBLE);
		
		ImageButton expandbtn = (ImageButton) findViewById(R.id.btnexpand);
		expandbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ImageButton) findViewById(R.id.btnexpand)).setVisibility(-1);
				((LinearLayout) findViewById(R.id.exptab)).setVisibility(1);
				
			}
		});
		
		ImageButton expfacebook = (ImageButton) findViewById(R.id.btnexpfacebook);
		expfacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ImageButton) findViewById(R.id.btnexpand)).setVisibility(1);
				((LinearLayout) findViewById(R.id.exptab)).setVisibility(-1);
				fbauth();
				
			}
		});
		
		ImageButton expsave = (ImageButton) findViewById(R.id.btnexpsave);
		expsave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Saves the pending preview if there is one, otherwise the committed image.
				Bitmap target=bmpSrc;
				if (bmpDst!=null) target=bmpDst;
				
				((ImageButton) findViewById(R.id.btnexpand)).setVisibility(1);
				((LinearLayout) findViewById(R.id.exptab)).setVisibility(-1);
				
				try{
					
					String fname = "" + System.currentTimeMillis();
					// The title is the current time in milliseconds and the description is "korean
					// paint".
					MediaStore.Images.Media.insertImage(getContentResolver(), target, fname ,"korean paint");
					
					IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
					intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
					intentFilter.addDataScheme("file");
					// Registers mReceiver for scanner start and finish on the file scheme, then
					// broadcasts MEDIA_MOUNTED for the storage root so a scan runs and the
					// receiver shows its toasts.
					registerReceiver(mReceiver, intentFilter);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
			                Uri.parse("file://" + Environment.getExternalStorageDirectory())));
					
					// "Saved" is shown as soon as insertImage returns, without waiting for the
					// scanner.
					Toast.makeText(current_context, "Saved", Toast.LENGTH_SHORT).show();
				}
				catch(Exception e)
				{
					Toast.makeText(current_context, "save error", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageButton expclosebtn = (ImageButton) findViewById(R.id.btnexpclose);
		expclosebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ImageButton) findViewById(R.id.btnexpand)).setVisibility(1);
				((LinearLayout) findViewById(R.id.exptab)).setVisibility(-1);
				
			}
		});
		
		
		
		// The toolbar buttons live in static fields and are reassigned on every call, because each
		// layout brings new button objects.
		btnFilter = (ImageButton) findViewById(R.id.btnfilter);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				set_view(view_edit_filter);
			}
		});
		
		btnEdit = (ImageButton) findViewById(R.id.btnedit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				set_view(view_edit_edit);
				
			}
		});
		
		btnRotate = (ImageButton) findViewById(R.id.btnrotate);
		btnRotate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				set_view(view_edit_rotate);
				
			}
		});
		
		btnStamp = (ImageButton) findViewById(R.id.btnstamp);
		btnStamp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				set_view(view_edit_stamp);
				
			}
		});
		
		
		btnBorder = (ImageButton) findViewById(R.id.btnborder);
		btnBorder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Avoids rebuilding the paper page and computing the eight previews again when it
				// is already on screen.
				if (current_view_state==view_edit_border) return ;
				set_view(view_edit_border);
			}
		});
		
		// replaces the listener above: the stamp button merges the stamp directly
		btnStamp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv = (ImageView) findViewById(R.id.imageview);
				// The stamp result goes into bmpDst; set_view(view_edit_normal) then commits it at
				// once.
				bmpDst=filtermanager.addstamp(bmpSrc, bmpStamp,bmpstampbackup);	
				update_iv();	
				set_view(view_edit_normal);
				
			}
		});
		
		
		// Highlights the tab button that matches t%10; the stamp code 4 has no branch here.
		if (t%10==view_edit_filter)
		{
			btnFilter.setSelected(true);
		}
		else if (t%10==view_edit_edit)
		{
			btnEdit.setSelected(true);
		}
		else if (t%10==view_edit_rotate)
		{
			btnRotate.setSelected(true);
		}
		else if (t%10==view_edit_border)
		{
			
			btnBorder.setSelected(true);
		}
		
	}
	
	

	
	    final int view_edit_normal = 0;
	    final int view_edit_filter = 1;
	    final int view_edit_edit = 2;
	    final int view_edit_rotate = 3;
	    final int view_edit_stamp = 4;
	    final int view_edit_border = 5;
	    
	Bitmap ivtarget;
	
	/**
	 * Shows bmpDst if an edit is pending, otherwise bmpSrc; ivtarget keeps the reference that was
	 * shown.
	 */
	void update_iv()
	{
		ivtarget = bmpSrc;  
		if (bmpDst!=null) ivtarget=bmpDst;
		
		iv.setImageBitmap(ivtarget);
		
	}
	
	private static ImageButton btnFilter;
	private static ImageButton btnRotate;
	private static ImageButton btnEdit;
	private static ImageButton btnStamp;
	private static ImageButton btnBorder;
	
	
	/**
	 * Each of the four buttons applies the same transform to bmpSrc, bmpOrigin and any pending
	 * bmpDst, so all three keep the same shape and orientation.
	 */
	public void set_edit_view3() {
    	 ImageButton fliph = (ImageButton) findViewById(R.id.btnfliph);
 		fliph.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				bmpSrc = filtermanager.fliph(bmpSrc);      
            	bmpOrigin= filtermanager.fliph(bmpOrigin);
 				if (bmpDst!=null)
 				{
 					bmpDst = filtermanager.fliph(bmpDst);        		
 				}
            	// The thumbnail is rebuilt so later previews match the new orientation.
            	update_thumbnail(false);
 				update_iv();
    			
 			}
 		});
 		
 		ImageButton flipv = (ImageButton) findViewById(R.id.btnflipv);
 		flipv.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				bmpSrc = filtermanager.flipv(bmpSrc);
            	bmpOrigin= filtermanager.flipv(bmpOrigin);   
 				if (bmpDst!=null)
 				{
 					bmpDst = filtermanager.flipv(bmpDst);        		
 				}

 				update_thumbnail(false);
 				update_iv();
 			}
 		});
 		
 		ImageButton rotateleft = (ImageButton) findViewById(R.id.btnrotateleft);
 		rotateleft.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				bmpSrc = filtermanager.rotateleft(bmpSrc);   
            	bmpOrigin= filtermanager.rotateleft(bmpOrigin); 
 				if (bmpDst!=null)
 				{
 					bmpDst = filtermanager.rotateleft(bmpDst);        		
 				}
 				update_thumbnail(false);
 				update_iv();
 			}
 		});
 		
 		ImageButton rotateright = (ImageButton) findViewById(R.id.btnrotateright);
 		rotateright.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				bmpSrc = filtermanager.rotateright(bmpSrc); 
            	bmpOrigin= filtermanager.rotateright(bmpOrigin); 
            
 				if (bmpDst!=null)
 				{
 					bmpDst = filtermanager.rotateright(bmpDst);        		
 				}
 				update_thumbnail(false);
 				update_iv();
 			}
 		});
	
	}
	
	/**
	 * Runs editColorBalance on bmpSrc with all six factors on a worker thread. The result goes
	 * into bmpDst, is shown through message 8, and is committed by the next set_view.
	 */
	public void color_adjust()
	{
		pd = ProgressDialog.show(current_context, "", "Processing...", true, false, null);
		final TheKoreanPaintActivity the = this;
        new Thread(new Runnable() {
	     public void run() {
	    	 // color holds the values of all six sliders, so each release applies every factor
	    	 // again to bmpSrc, not just the one that moved.
	    	 bmpDst=filtermanager.editColorBalance(bmpSrc, color);
	    	 Message msg2 = new Message();
	    	 msg2.arg1=8;
	    	 msg2.arg2=0;
	    	 the.handler.sendMessage(msg2);
	     }
		}).start(); 
		
	}
	
	/**
	 * t is the sub-page from set_view: 0 colour balance, 1 saturation, 2 contrast, 3 colorize, 4
	 * brightness. All of them share the sub-menu buttons wired at the end.
	 */
	public void set_edit_view2(int t) {
		// edit_view_2_?
		if (t==1||t==2||t==4)
		{
			// One slider layout serves saturation, contrast and brightness; only the listener
			// differs.
			setContentView(R.layout.edit_view_2_2);
			
			SeekBar control = (SeekBar) findViewById(R.id.seekBar1);
			if (t==1)
			{
				// Starts at 128, the neutral point of each mapping below.
				control.setProgress(128);
				control.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The view is handed bmpSrc before the result it shows is freed.
						if (bmpDst!=null) { iv.setImageBitmap(bmpSrc); bmpDst.recycle(); bmpDst=null; }
							
						edit_value = seekBar.getProgress();
						saturation = seekBar.getProgress();
						pd = ProgressDialog.show(current_context, "", "Processing...", true, false, null);
				    	final TheKoreanPaintActivity the = (TheKoreanPaintActivity)current_context;
				        new Thread(new Runnable() {
				        	public void run() {
				        		
				        		if (bmpDst!=null) bmpDst.recycle();
				        		// Factor progress/128: 128 gives 1.0, 64 gives 0.5 and 0 gives 0.
				        		// The source is always bmpSrc, so a new release replaces the
				        		// earlier preview instead of adding to it.
				        		bmpDst = filtermanager.bmpDesaturate(bmpSrc, edit_value/128.0f);
					        	Message msg2 = new Message();
								msg2.arg1=8;
								msg2.arg2=0;
								the.handler.sendMessage(msg2);
				        	}
				        }).start(); 
						
					}
				});
			}
			
			if (t==2)
			{
				control.setProgress(128);
				control.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						edit_value = seekBar.getProgress();
						contrast = seekBar.getProgress();
						pd = ProgressDialog.show(current_context, "", "Processing...", true, false, null);
				    	final TheKoreanPaintActivity the = (TheKoreanPaintActivity)current_context;
				        new Thread(new Runnable() {
				        	public void run() {
				        		
				        		// Contrast factor progress/128; for example 192 gives 1.5 and 128
				        		// leaves the image as it is.
				        		bmpDst = filtermanager.editcontrast(bmpSrc, edit_value/128.0f);
					        	Message msg2 = new Message();
								msg2.arg1=8;
								msg2.arg2=0;
								the.handler.sendMessage(msg2);
				        	}
				        }).start(); 
						
					}
				});
			}
			
			if (t==4)
			{
				control.setProgress(128);
				control.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						edit_value = seekBar.getProgress();
						brightness = seekBar.getProgress();
						pd = ProgressDialog.show(current_context, "", "Processing...", true, false, null);
				    	final TheKoreanPaintActivity the = (TheKoreanPaintActivity)current_context;
				        new Thread(new Runnable() {
				        	public void run() {
				        		
				        		// Brightness offset progress/256 - 0.5: 128 gives 0, 0 gives -0.5
				        		// and 192 gives 0.25.
				        		bmpDst = filtermanager.editbrightness(bmpSrc, edit_value/256.0f - 0.5f);
					        	Message msg2 = new Message();
								msg2.arg1=8;
								msg2.arg2=0;
								the.handler.sendMessage(msg2);
				        	}
				        }).start(); 
					}
				});
			}
			
		}	
		else if (t==0)
		{
			setContentView(R.layout.edit_view_2_1);
			
			SeekBar control1 = (SeekBar) findViewById(R.id.seekBar1);
			control1.setProgress(128);
			control1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Factor progress/128 goes into slot 0; seekBar1 to seekBar6 fill slots 0 to 5
					// in turn.
					color[0]=seekBar.getProgress()/128.0f;
	      			color_adjust();
				}
			});
			SeekBar control2 = (SeekBar) findViewById(R.id.seekBar2);
			control2.setProgress(128);
			control2.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					color[1]=seekBar.getProgress()/128.0f;
	      			color_adjust();
				}
			});
			SeekBar control3 = (SeekBar) findViewById(R.id.seekBar3);
			control3.setProgress(128);
			control3.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					color[2]=seekBar.getProgress()/128.0f;
	      			color_adjust();
				}
			});
			SeekBar control4 = (SeekBar) findViewById(R.id.seekBar4);
			control4.setProgress(128);
			control4.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					color[3]=seekBar.getProgress()/128.0f;
	      			color_adjust();
				}
			});
			SeekBar control5 = (SeekBar) findViewById(R.id.seekBar5);
			control5.setProgress(128);
			control5.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					color[4]=seekBar.getProgress()/128.0f;
	      			color_adjust();
				}
			});
			SeekBar control6 = (SeekBar) findViewById(R.id.seekBar6);
			control6.setProgress(128);
			control6.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					color[5]=seekBar.getProgress()/128.0f;
	      			color_adjust();
				}
			});
			
		}
		
		else if (t==3) {
			setContentView(R.layout.edit_view_2_3);
			
			set_edit_view2_3();
		}
		
		// Sub-menu: these buttons open codes 2, 12, 22, 32 and 42, the colour, saturation,
		// contrast, colorize and brightness pages.
		ImageButton btn1 = (ImageButton) findViewById(R.id.btneditcolor);
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				set_view(view_edit_edit);
			}
		});
		
		ImageButton btn2 = (ImageButton) findViewById(R.id.btneditsaturation);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				set_view(12);
			}
		});
		
		ImageButton btn3 = (ImageButton) findViewById(R.id.btneditcontrast);
		btn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				set_view(22);
			}
		});
		

		ImageButton btn5 = (ImageButton) findViewById(R.id.btneditcolorize);
		btn5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				set_view(32);
			}
		});
		
		

		ImageButton btn7 = (ImageButton) findViewById(R.id.btneditbrightness);
		btn7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				set_view(42);
			}
		});
		
	}
	
	
    /**
     * Registered on each save; it shows one toast when the media scanner starts and another when
     * it finishes.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                Toast.makeText(current_context,
                        "사진을 업데이트하고있습니다", Toast.LENGTH_SHORT).show();
            } else if(intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            	Toast.makeText(current_context,
                        "사진이 업데이트 되었습니다", Toast.LENGTH_SHORT).show();
            }
        }
    };
	
	/**
	 * Six factors for editColorBalance; slot i is set by seekBar i+1 as progress/128.
	 */
	float[] color;
	
	//facebook callback
    private class LogoutRequestListener extends BaseRequestListener {
        /**
         * Posts 5 so the dialog from fblogout is dismissed on the UI thread, then removes the
         * stored token and expiry so onCreate will not restore the session.
         */
        public void onComplete(String response, final Object state) {
        	Message msg = new Message();
    		msg.arg1 = 5;
    		handler.sendMessage(msg);
    		 SharedPreferences.Editor editor = mPrefs.edit();
             editor.remove("access_token");
             editor.remove("access_expires");
             editor.commit();
        }
    }
    
    public class PhotoUploadListener extends BaseRequestListener {
        /**
         * Posts 3 on success and 4 on a Facebook error; the handler turns these into the
         * "Uploaded" and "Upload fail" toasts and closes the dialog.
         */
        public void onComplete(final String response, final Object state) {
        	Message msg = new Message();
    		msg.arg1 = 3;
    		handler.sendMessage(msg);
        }
        public void onFacebookError(FacebookError error) {
        	Message msg = new Message();
    		msg.arg1 = 4;
    		handler.sendMessage(msg);
        	
        }
    }
    
}
