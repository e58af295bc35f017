/*
 * Turns a grid-laid-out RecyclerView into a D-pad navigator that moves focus cell by cell, using
 * the column count taken from its GridLayoutManager. Each arrow press finds the holder of the
 * adapter's focused object, computes a neighbouring adapter position and requests focus there. At
 * the grid's edges it hands focus to the view named by the matching nextFocus id. When the target
 * cell is not bound yet, up and down scroll toward it and repost themselves on a shared handler. A
 * move that returns false leaves the key to RecyclerView.
 */
package ag.common.widget;

import ag.a24h.tools.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class Grid extends RecyclerView implements Common, View.OnFocusChangeListener {
    public static final String TAG = Grid.class.getSimpleName();
    // No initializer: one would run after the super constructor and reset a count set by
    // setLayoutManager for a layout manager declared in XML.
    protected int nCollCount;

    public Grid(Context context) {
        super(context);
    }
    public Grid(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public Grid(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnFocusChangeListener(this);
    }
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        super.setLayoutManager(layout);
        // Only a GridLayoutManager updates the count; any other manager leaves the previous value,
        // which the arrow methods divide by and step by.
        if(layout instanceof GridLayoutManager)
            nCollCount=((GridLayoutManager) layout).getSpanCount();
    }
    private final Handler mRetryHandler = new Handler();
    private final Runnable mFocusMainRunnable = new Runnable() {
        @Override
        public void run() {
            focusCurrent();
        }
    };
    protected void focusCurrent()
    {
        // Retries every 300 ms for as long as focus() reports that requestFocus failed.
        if(!this.focus()){
            mRetryHandler.postDelayed(mFocusMainRunnable, 300);
        }
    }
    @Override
    public boolean focus(){
        // Holders are looked up by item id, which RecyclerView only resolves for adapters with
        // stable ids; an unbound row is logged and focusCurrent is scheduled in 200 ms, yet true
        // is still returned.
        JViewHolder holder=(JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        if(holder!=null){
            return holder.itemView.requestFocus();
        }
        Log.i(TAG,"Focus:"+((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        mRetryHandler.postDelayed(mFocusMainRunnable, 200);
        return true;
    }
    @Override
    public boolean dispatchKeyEvent( KeyEvent event) {
        if(event.getAction()!=KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        boolean res=false;
        // Only the four arrows are handled; any other key, or an arrow whose move returns false,
        // falls through to RecyclerView.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            res=down();
            break;
            case KeyEvent.KEYCODE_DPAD_UP:
                res=up();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                res=left();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                res=right();
                break;
        }
        return res?true:super.dispatchKeyEvent(event);
    }

    /**
     * Scales vertical fling speed to a tenth, e.g. 5000 px/s becomes 500, so a swipe moves the
     * grid much less; horizontal speed is unchanged.
     */
    @Override public boolean fling(int velocityX, int velocityY) { return super.fling(velocityX, (int) (velocityY * 0.1)); }
    protected boolean left() {
        if(getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JViewHolder holder=(JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        if(holder==null)
            return false;
        int ps=holder.getAdapterPosition();
        // First column: with 4 columns, positions 0, 4 and 8 give remainder 0, and returning false
        // leaves the move to RecyclerView's default focus search.
        if(ps%nCollCount==0)
            return false;
        if(ps>0) {
            holder = (JViewHolder) findViewHolderForAdapterPosition(ps - 1);
            if(holder!=null) holder.itemView.requestFocus();
        }else {
            GlobalVar.GlobalVars().actionArchive("keyFunction",22L);
        }
        return true;
    }
    protected boolean right() {
        if(getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JObject obj=((ApiViewAdapter)getAdapter()).getFocusedObj();
        if(obj==null)
            return true;
        JViewHolder holder=(JViewHolder) findViewHolderForItemId(obj.getId());
        if(holder==null)
            return false;

        int ps=holder.getAdapterPosition();
        // Last column: with 4 columns, position 7 gives 7 % 4 == 3, so focus jumps to the
        // nextFocusRight view if one is set, and the key is consumed only when that view takes
        // focus.
        if(ps%nCollCount==nCollCount-1){
            int next_id=this.getNextFocusRightId();
            if(next_id>0) {
                View ret_obj = WinTools.getActivity().findViewById(next_id);
                return ret_obj!=null&&ret_obj.requestFocus()?true:false;
            }
            return false;
        }
        // Within a row, move one cell right; on the last item of a short final row (position 5 of
        // 6 items) focus goes to the nextFocusDown view instead.
        if(ps+1<getAdapter().getItemCount()) {
            holder = (JViewHolder) findViewHolderForAdapterPosition(ps + 1);
            if(holder!=null) holder.itemView.requestFocus();
        }else if(this.getNextFocusDownId()>0)
        {
            View ret_obj = WinTools.getActivity().findViewById(this.getNextFocusDownId());
            if(ret_obj!=null) ret_obj.requestFocus();
        }
        return true;
    }
    protected final Runnable mUpRunnable = new Runnable() {  @Override  public void run() { up(); } };
    protected boolean up() {
        if(getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JViewHolder holder=(JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        if(holder==null) return false;
        int ps=holder.getAdapterPosition();
        Log.i(TAG,"up:"+ps);
        // One row up: with 4 columns, position 6 targets 2; position 2 gives -2, so focus leaves
        // for the nextFocusUp view and the key is still consumed.
        if(ps-nCollCount>=0) {
            holder = (JViewHolder) findViewHolderForAdapterPosition(ps - nCollCount);
            if(holder!=null) {
                boolean rf=holder.itemView.requestFocus();
                Log.i(TAG,"rf:"+rf);
                int res_scroll=ps-nCollCount;
                if(res_scroll<0)res_scroll=0;
                smoothScrollToPosition(res_scroll);
            }else{
                Log.i(TAG,"up!:"+(nCollCount+ps));
                // The target row is off-screen, so scroll to it, drop any pending up or down retry
                // so only the newest direction repeats, and run up() again in 200 ms.
                smoothScrollToPosition(ps - nCollCount);
                mRetryHandler.removeCallbacks(mUpRunnable);
                mRetryHandler.removeCallbacks(mDownRunnable);
                mRetryHandler.postDelayed(mUpRunnable, 200);
            }
        } else {
            if(this.getNextFocusUpId()!=0){
                View obj = WinTools.getActivity().findViewById(this.getNextFocusUpId());
                if(obj!=null) obj.requestFocus();
            }
        }
        return true;
    }
    protected final Runnable mDownRunnable = new Runnable() {  @Override  public void run() {
        down();
    } };
    protected boolean down() {
        if(getAdapter() == null || getAdapter().getItemCount() == 0)
            return false;
        JObject obj=((ApiViewAdapter)getAdapter()).getFocusedObj();
        if(obj==null)
            return true;
        JViewHolder holder=(JViewHolder) findViewHolderForItemId(obj.getId());
        if(holder==null) return false;
        int ps=holder.getAdapterPosition();
        Log.i(TAG,"down:"+ps);
        // The target is one row below, clamped to the last item: with 4 columns and 10 items,
        // position 7 aims at 11 and becomes 9, so a short final row stays reachable.
        int scroll=ps+nCollCount;
        if(ps!=getAdapter().getItemCount()-1)
        {
            if(getAdapter().getItemCount()+nCollCount>ps&&scroll>=getAdapter().getItemCount()) scroll=getAdapter().getItemCount()-1;
            if(scroll<getAdapter().getItemCount()) {
                {
                    JViewHolder next = (JViewHolder) findViewHolderForAdapterPosition(scroll);
                    if (next != null) {
                        next.itemView.requestFocus();
                        smoothScrollToPosition(nCollCount + ps);
                    } else {
                        // Same retry as in up(): scroll, cancel pending retries, and call down()
                        // again after 200 ms.
                        smoothScrollToPosition(nCollCount + ps);
                        mRetryHandler.removeCallbacks(mUpRunnable);
                        mRetryHandler.removeCallbacks(mDownRunnable);
                        mRetryHandler.postDelayed(mDownRunnable, 200);
                    }
                }
                return true;
            }
        }else{
            // On the last item, move to the nextFocusDown view and consume the key only if it
            // accepts focus; otherwise false passes the key to RecyclerView.
            if(this.getNextFocusDownId()!=0){
                View objNext=WinTools.getActivity().findViewById(this.getNextFocusDownId());
                return objNext!=null?objNext.requestFocus():false;
            }
        }
        return false;
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the grid gains focus with no items, it reports "empty" and its view id through
        // actionMain.
        if(hasFocus&&(getAdapter() == null || getAdapter().getItemCount() == 0))
            GlobalVar.GlobalVars().actionMain("empty",getId());
    }
}
