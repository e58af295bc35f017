/*
 * Shows a favourite channel as a tile with its icon, a recent screenshot and the name of the
 * programme now airing; while focused, a muted live HLS preview plays in a VideoView over the
 * screenshot. draw binds the Channel, sets up the video view and loads the icon, and both
 * updateState and updateImage fetch the screenshot for a time rounded to 10 s and request the
 * schedule. The holder is itself the Schedule.Loader, so onLoad passes the list to search, which
 * writes the programme name. focus(true) starts the stream and polls through hideStopScreen until
 * it plays; focus(false) restores the screenshot and stops playback.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Schedule;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Date;

public class FavChannelHolder extends JViewHolder implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
										MediaPlayer.OnPreparedListener, Schedule.Loader {
	public static final String TAG = FavChannelHolder.class.getSimpleName();
	protected static int r = R.layout.holder_v4_fav_channel;

	/**
	 * Assigned in draw; stopPlayback checks for null so it can run before any draw.
	 */
	protected VideoView mVideoView;

	protected Channel obj;
	protected DownloadBitmapTask nTask;
	/**
	 * Screenshot time in whole seconds, set by updateImage and reset to 0 on every draw.
	 */
	protected long nTime = 0;

	public FavChannelHolder(View itemView) {
		super(itemView);
	}
	
	public FavChannelHolder(ViewGroup viewGroup, ApiViewAdapter own ) {
		this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext())
        	.inflate( r, viewGroup, false));
		
		adapter = own;
	}		
	
	/**
	 * Rechecks every 10 ms while the tile stays focused until the video plays, then hides the
	 * screenshot so the video shows; losing focus ends the polling.
	 */
	protected void hideStopScreen() {
		new Handler().postDelayed(new Runnable() {
			public void run(){
				if( itemView.isFocused() ) {
					if( mVideoView.isPlaying() ) {
						Log.i(TAG, "hideStopScreen" );
						itemView.findViewById(R.id.preview).setVisibility(View.GONE);
					}
					else {
						hideStopScreen();
					}
				}
			}
		}, 10 );
	}
	
	@Override
	public void focus( boolean hasFocus )
	{
		if( hasFocus ) {
			// Only a channel known to DataMain gets a live preview; otherwise focus changes
			// colours only.
			Channel cnl = DataMain.instance().get( obj.getId() );
			itemView.findViewById(R.id.cnlIcon).setBackgroundColor( Color.parseColor("#eeeeee"));
			itemView.findViewById(R.id.title).setBackgroundColor( Color.parseColor("#eeeeee"));
			
			((TextView) itemView.findViewById(R.id.gdnName)).
			setTextColor( Color.parseColor("#000000"));

			if( cnl != null ) {
				itemView.findViewById(R.id.coverPlay).setVisibility(View.GONE);

				mVideoView.setOnPreparedListener( this );
				// The stream URL arrives asynchronously, so focus is checked again before playback
				// starts. Playback elsewhere is first stopped through the global "stop" action. On
				// an error the focus path is retried every 10 s for as long as the tile stays focused.
				obj.playHLS( false, 0, new Channel.Stream.LoaderOne() {
					@Override
					public void onLoad(Channel.Stream obj) {
						if( itemView.isFocused() ) {
							Log.i(TAG, "play:" + obj.url );
							GlobalVar.GlobalVars().action( "stop", 0 );

							mVideoView.setVideoURI( Uri.parse( obj.url ));
							mVideoView.start();
							mVideoView.setVisibility(View.VISIBLE);
							hideStopScreen();

						}
					}
					@Override
					public void onError(int code, Message message) {
						new Handler().postDelayed(new Runnable() {
							public void run(){
								if( itemView.isFocused() ) {
									focus( hasFocus );
								}
							}
						}, 10000 );
					}

				});
			}
		}
		else {
			// Losing focus fetches a fresh screenshot and shows it again in place of the video.
			updateImage();

			itemView.findViewById(R.id.coverPlay).setVisibility(View.GONE);

			itemView.findViewById(R.id.cnlIcon).setBackgroundColor( Color.parseColor("#dd494949"));
			itemView.findViewById(R.id.title).setBackgroundColor( Color.parseColor("#dd494949"));
			
			((TextView) itemView.findViewById(R.id.gdnName)).
			setTextColor( Color.parseColor("#ddffffff"));
			
			itemView.findViewById(R.id.cnlIcon).setBackgroundColor( Color.parseColor("#dd494949"));
			
			mVideoView.setVisibility(View.GONE);
			((ImageView) itemView.findViewById(R.id.preview)).setVisibility(View.VISIBLE);

			stopPlayback();
		}
	}

	public void stopPlayback() {
		if( mVideoView != null && mVideoView.isPlaying() )
			mVideoView.stopPlayback();
	}
	
	@Override
	public void draw(JObject aObj) {
		super.draw(aObj);
		obj = (Channel) aObj;
		nTime = 0;
		
		itemView.setTag( obj );
		
		// The video view is made non-focusable and non-clickable, so focus and clicks stay on the
		// tile, which the isFocused checks read.
		mVideoView = (VideoView) itemView.findViewById(R.id.videoPreview);
		mVideoView.setFocusable(false);
		mVideoView.setClickable(false);
		mVideoView.setOnInfoListener(this);
		mVideoView.setOnErrorListener(this);
		
		ImageView imageView = (ImageView) itemView.findViewById(R.id.cnlIcon);
		String src = (String) imageView.getTag();
		
		String sImg = obj.icon;

		TextView gName = (TextView) itemView.findViewById(R.id.gdnName);
		gName.setText("");

		// The tag holds the icon URL without the size query, so the icon is requested only when
		// the channel's icon changes; e.g. "a.png" with scale 100×50 is fetched as
		// "a.png?w=100&h=50".
		if( sImg != null && ( src == null || !src.equals( sImg )) ) {
			imageView.setTag( sImg );

			int w = GlobalVar.scaleVal( 100 );
			int h = GlobalVar.scaleVal( 50 );
			sImg +=  "?w=" + w + "&h=" + h;

			Log.i(TAG, "cnl url:" + sImg );

			if( sImg != null && !sImg.equals("") ) {
				UrlImageViewHelper.setUrlDrawable(imageView, sImg,
						null, 60000);

			}

		}
		
		updateState();
		updateImage();
	}

	public void updateState() {
		TextView textView = (TextView) itemView.findViewById(R.id.cnlName);
		
		if ( !obj.access() && textView != null ) {
			textView.setTextColor( Color.parseColor("#777777") );
		}

		updateImage();
	}
	
	public void updateImage() {
		ImageView imageView = (ImageView) itemView.findViewById(R.id.preview);
		
        // Integer division rounds down to a multiple of 10 s, 30 s back; e.g. now 1000007 s gives
        // 999977 / 10 = 99997, times 10 is 999970, so the URL ends "999970.jpg".
        nTime = Math.round( (double) ( (System.currentTimeMillis() / 1000 - 30 ) / 10 ) ) * 10;
        String sImgUrl = obj.screenUrl + (nTime) + ".jpg";

		if( nTask != null )
			nTask.cancel(true);

		UrlImageViewHelper.setUrlDrawable(imageView, sImgUrl,
				null, 60000);

		TimeFunc.sysDayFormat().format(new Date(nTime * 1000));
        
		// DataMain's copy is used once it has loaded (loadTime > 0), else the bound channel;
		// either way results come back through onLoad or onError.
		Channel cnl = DataMain.instance().get( obj.getId() );
        if( cnl != null && cnl.loadTime > 0 ) {
        	cnl.loadSchedule(FavChannelHolder.this, false );
        }                        
        else                    
        	obj.loadSchedule(FavChannelHolder.this, false );
	}
				
	/**
	 * A failed schedule load changes nothing; the programme name stays as draw left it, empty.
	 */
	@Override
	public void onError( int code, Message message ) {
	}


	@Override
	public void onLoad(Schedule[] list) {

		search( list, nTime * 1000 );
	}

		
	/**
	 * Looks for the entry airing now, timestamp <= now < timestamp + duration; e.g. entries (100,
	 * 50) and (150, 50) at now 160 pick the second. The name is written only when a match is
	 * found, and an empty list clears it.
	 */
	public void search( Schedule[] list, long value ) {
		Schedule guide = null;   
		
		long nTimeCurrent =  Math.round( System.currentTimeMillis() / 1000 );

		TextView gName = (TextView) itemView.findViewById(R.id.gdnName);         
        Log.i(TAG, "search:" + TimeFunc.dateFormat().format(nTime * 1000) );
        
        if( guide == null || guide.timestamp < nTimeCurrent || (guide.timestamp + guide.duration) > nTimeCurrent ) {
			guide = null;
        	
	        boolean bFound = false; 
	        for( Schedule gdn: list ) {
	        
	        	// An entry for another channel ends the search and leaves the name unchanged.
	        	if( gdn.channel_id != obj.id )
	        		return;

	        	if( gdn.timestamp <= nTimeCurrent && (gdn.timestamp + gdn.duration) > nTimeCurrent ) {
	        		guide = gdn;
		            Log.i(TAG, "search cnl:" + obj.name + " guide:" + gdn.program.name + " time:" + TimeFunc.dateFormat().format(gdn.timestamp * 1000) );
	        		bFound = true;
	            	break;
	        	}
	        	// Otherwise guide keeps the last entry examined, so an unmatched non-empty list
	        	// takes the early return below.
	        	guide = gdn;
	        }

	        // no current program in the loaded schedule
	        if( !bFound && guide != null ) {
	        	TimeFunc.sysDayFormat().format(new Date( 1000 * ( guide.timestamp + 86400 )));
	        	
	        	return;
	        }
	        
	        if( guide != null && bFound ) {
	            Log.i(TAG, "Search:" + obj.name + " program:" + guide.program.name );
	            gName.setText( guide.program.name );
	        }
	        else {
	        	gName.setText( "" );                        			        	
	        }
        }                
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "what:" + what + " extra:" + extra);

		switch( what ) {
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			Log.i(TAG, "what:" + what + " extra:" + "MEDIA_INFO_VIDEO_RENDERING_START");
			break;
			
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			Log.i(TAG, "what:" + what + " extra:" + "MEDIA_INFO_BUFFERING_START");
			break;

		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			Log.i(TAG, "what:" + what + " extra:" + "MEDIA_INFO_BUFFERING_END");
			break;
		}
		// Returning false means info events are only logged, not handled.
		return false;
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "onError what:" + what + " extra:" + extra);

		new Handler().postDelayed(new Runnable() {
			public void run(){
				// After 50 ms, focus is rerun with the tile's focusable flag.
				focus( itemView.isFocusable() );
			}
		}, 50 );

		// Muting and returning true mark the error as handled, so MediaPlayer does not go on to
		// call an OnCompletionListener.
		mp.setVolume(0, 0);
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "onPrepared");
	}
}
