/*
 * Binds a Channel to a row of the EPG channel list, showing its name, icon, lock marks and
 * favourite marks, with colours chosen by focus, by access and by whether its id equals the stored
 * "channel" preference. The adapter calls draw to bind a channel: it stores it in obj, refreshes
 * the name and icon only when they changed, and ends with updateState for the resting look. focus
 * then restyles the row on focus changes. Both focus and updateState read obj, so draw must have
 * run first. The two-argument constructor inflates the row and routes its key events to the
 * adapter.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class EpgChannelHolder extends JViewHolder {
    public static final String TAG = EpgChannelHolder.class.getSimpleName();
    protected static int r = R.layout.holder_v4_epg_channel;
	int height;
	protected Channel obj;
	

    public EpgChannelHolder(View itemView) {
        super(itemView);
    }
	
	public EpgChannelHolder(ViewGroup viewGroup, ApiViewAdapter own ) {
		// A null parent gives a null view to the base constructor, so the setOnKeyListener call
		// below would then fail.
		this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext())
        	.inflate(r, viewGroup, false));
		
		adapter = own;
		itemView.setOnKeyListener( own );
	}		
	
	static float colorMatrix[]= {		            
            0.3f, 0.0f, 0.0f, 0.0f, 60, 
            0.0f, 0.3f, 0.0f, 0.0f, 60, 
            0.0f, 0.0f, 0.3f, 0.0f, 60, 
            0.0f, 0.0f, 0.0f, 1.0f, 0.3f 
        };
	
    static float colorMatrix2[]= {		            
    	    1.3f, 0.0f, 0.0f, 0.0f, 255, 
    	    0.0f, 1.3f, 0.0f, 0.0f, 255, 
    	    0.0f, 0.0f, 1.3f, 0.0f, 255, 
            0.0f, 0.0f, 0.0f, 1.0f, 1f 
        };
    
    static float colorMatrixFocus2[]= {		            
    	    0.0f, 0.0f, 0.0f, 0.0f, 0, 
    	    0.0f, 0.0f, 0.0f, 0.0f, 0, 
    	    0.0f, 0.0f, 0.0f, 0.0f, 0, 
            0.0f, 0.0f, 0.0f, 1.0f, 0f 
        };

	@Override
	public void focus( boolean hasFocus ) {
		
		TextView mName = (TextView) itemView.findViewById(R.id.cnlName);                        
		ImageView mImageLock2, mImageLock, mImageFav, mImageFavOff; 
    	mImageLock = (ImageView) itemView.findViewById(R.id.lock );
    	mImageLock2 = (ImageView) itemView.findViewById(R.id.lock2 );
    	mImageFav = (ImageView) itemView.findViewById(R.id.fav);
        mImageFavOff = (ImageView) itemView.findViewById(R.id.fav_off);
	     
	      // The stored current channel id, with 1 when the preference is unset; a row counts as
	      // current when obj.id equals it.
	      int channel_id = GlobalVar.GlobalVars().getPrefInt( "channel", 1 );
	      
		  // Both favourite icons start hidden, so a reused row keeps no icon from an earlier state
		  // and each branch only turns on the one it needs.
		  mImageFav.setVisibility(View.GONE);
		  mImageFavOff.setVisibility(View.GONE);
	      
        if (hasFocus) {
        	itemView.setBackgroundColor( Color.parseColor("#eeeeee") );
			mName.setTextColor( Color.parseColor("#141414"));

		      // The current channel overrides the generic focused colours set just above.
		      if ( channel_id == obj.id ) {
			        mName.setTextColor( Color.parseColor("#000000") );
			        itemView.setBackgroundColor( Color.parseColor("#f8e71c") );
		      }
		      
		      // The focused row uses the lock icon for a channel without access, and the unfocused
		      // row uses lock2.
		      if ( obj.access() ) {
			        mImageLock2.setVisibility(View.GONE);
			        mImageLock.setVisibility(View.GONE);

			        // While focused, a favourite shows the fav_off icon instead of fav.
			        if( Channel.isFav( obj )) {
				        mImageFav.setVisibility(View.GONE);
				        mImageFavOff.setVisibility(View.VISIBLE);
			        }

		      }
		      else {
		    	  // в фокусе и нет доступа
			        mImageLock2.setVisibility(View.GONE);
			        mImageLock.setVisibility(View.VISIBLE);
		      }

       		  Log.i(TAG, "set color filter:" + obj.getId());
        }
        else {
			mName.setTextColor( Color.parseColor("#ffffff"));
			// Color.alpha(0) yields 0, which as a colour int is fully transparent.
			itemView.setBackgroundColor( Color.alpha(0));

			// Unfocused, the current channel is marked only by its name colour; the background
			// stays transparent.
			if( channel_id == obj.id )
				mName.setTextColor( Color.parseColor("#f8e71c"));

	        if ( obj.access() ) {
		        mImageLock2.setVisibility(View.GONE);
		        mImageLock.setVisibility(View.GONE);

			    if( Channel.isFav( obj )) {
				        mImageFav.setVisibility(View.VISIBLE);
				        mImageFavOff.setVisibility(View.GONE);
	
			    }
		    }
		    else {
		        // Grey for a channel without access is set last, so it wins over the
		        // current-channel colour set above.
		        mName.setTextColor( Color.parseColor("#606060"));
		        mImageLock2.setVisibility(View.VISIBLE);
		        mImageLock.setVisibility(View.GONE);
	        }
	    }
	}
	
	@Override
	public void draw(JObject aObj) {
		super.draw(aObj);
		
		// draw expects a Channel; any other JObject fails this cast.
		obj = (Channel) aObj;
		itemView.setTag( obj );
					
		TextView textView = (TextView) itemView.findViewById(R.id.cnlName);            
		// The TextView tag holds the last name written, so rebinding a row to the same name skips
		// setText.
		String oldname = (String) textView.getTag();
		if( oldname == null || !oldname.equals( obj.name )) {
			textView.setText( obj.name );
			textView.setTag( obj.name );
		}
		
		ImageView imageView = (ImageView) itemView.findViewById(R.id.vImage);
        // The ImageView tag holds the last requested URL, size query included, so the image is
        // fetched again only when that URL changes.
        String src = (String) imageView.getTag();
        String sImg = obj.icon;
        if( sImg != null ) {			        
			// The size goes into the query; e.g. if scaleVal returned 294 and 190, the URL becomes
			// icon + "?w=294&h=190".
			int x = GlobalVar.scaleVal( 147 );
	        int y = GlobalVar.scaleVal( 95 );

	        sImg +=  "?w=" + x + "&h=" + y;

	        if( src == null || !src.equals( sImg ) ) {
				imageView.setTag( sImg );

				Log.i(TAG, "Channel-img:" + sImg );
				
				// The 60000 passed here is the helper's cache duration in milliseconds.
				UrlImageViewHelper.setUrlDrawable(imageView, sImg, null, 60000);
	        }
        }
        else {
        	imageView.setImageDrawable(null);
        }
        
        updateState();
        
	}
	
	/**
	 * Applies the unfocused look: a name colour for current, normal or inaccessible channels,
	 * lock2 for no access, and the fav icon for favourites. fav_off is not touched here.
	 */
	public void updateState() {

		TextView mName; 
		mName = (TextView) itemView.findViewById(R.id.cnlName);            
		
		int channel_id = GlobalVar.GlobalVars().getPrefInt( "channel", 1 );
        
		if ( channel_id == obj.id ) {
	        mName.setTextColor( Color.parseColor("#f8e71c") );
		}
		else {
			mName.setTextColor( Color.parseColor("#ffffff"));
		}
         
		if ( !obj.access() ) {
			mName.setTextColor( Color.parseColor("#606060"));
		}

		ImageView mImageLock, mImageLock2; 
    	mImageLock = (ImageView) itemView.findViewById(R.id.lock);
    	mImageLock2 = (ImageView) itemView.findViewById(R.id.lock2);
    	
    	ImageView mImageFav, mImageFavOff; 
    	mImageFav = (ImageView) itemView.findViewById(R.id.fav);
    	mImageFavOff = (ImageView) itemView.findViewById(R.id.fav_off);
		mImageFav.setVisibility(View.GONE);
      
	  
        if ( obj.access() ) {
        	mImageLock2.setVisibility(View.GONE);
	        mImageLock.setVisibility(View.GONE);
		    
		    if( Channel.isFav( obj ))
			        mImageFav.setVisibility(View.VISIBLE);
        }
        else {
        	mImageLock2.setVisibility(View.VISIBLE);
	        mImageLock.setVisibility(View.GONE);
        }
            

	
	}
	
}
