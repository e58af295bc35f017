/*
 * Drives D-pad focus along a single horizontal RecyclerView row. Left and right move focus one
 * item at a time by adapter position; when the neighbour is not bound yet, they scroll toward it
 * and repost themselves after 200 ms. Up and down leave the row through the nextFocus ids, or else
 * ask a Delegate and then raise a global action. Each focus change of the list starts focus(),
 * which keeps retrying every 100 ms until the adapter's selected item takes focus.
 */
package ag.common.widget;

import ag.a24h.tools.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class ListHorizontal extends RecyclerView implements Common {
    public static final String TAG = ListHorizontal.class.getSimpleName();
    /**
     * Optional. Consulted by up() and down() only when no nextFocusUp or nextFocusDown id is set.
     */
    protected Delegate delegate;
    public void setDelegate(Delegate _delegate){
        delegate=_delegate;
    }
    public ListHorizontal(Context context) {
        super(context);
    }

    public ListHorizontal(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ListHorizontal(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs on both gaining and losing focus: it starts focus() toward the selected item,
        // reports "emptyList" for an absent or empty adapter, then calls the adapter's clear().
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focus();
                if(hasFocus&& getAdapter() != null &&((ApiViewAdapter)getAdapter()).getFocusedObj()!=null)
                    Log.i(TAG,"SelfFocus id:"+((ApiViewAdapter)getAdapter()).getFocusedObj().getId()+"Selected id:"+((ApiViewAdapter)getAdapter()).selectID);
                if(getAdapter() == null || getAdapter().getItemCount() == 0)
                    GlobalVar.GlobalVars().runAction("mainEvent","emptyList",getId());
                if(getAdapter()!=null)
                    ((ApiViewAdapter)getAdapter()).clear();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction()!=KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        // A row that holds a list of its own (a season's episodes) leaves the keys to that list.
        if(getFocusedChild()!=null&&!getFocusedChild().isFocused())
            return super.dispatchKeyEvent(event);
        boolean res=false;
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

    protected boolean down(){
        int ret=this.getNextFocusDownId();
        // No down target is set: a Delegate that returns true consumes the key; otherwise
        // "widgetDN" is raised and false lets RecyclerView handle it.
        if(ret<=0){
            if(delegate!=null&&delegate.onDown(getId()))
                return true;
            GlobalVar.GlobalVars().actionMain("widgetDN", this.getId());
            return false;
        } else {
            View obj = WinTools.getActivity().findViewById(ret);
            return obj != null && obj.requestFocus();
        }
    }
    protected boolean up() {
        int ret=this.getNextFocusUpId();
        // Without a Delegate, nothing is raised and the key is not consumed; with one that
        // declines, "widgetUP" is raised before returning false.
        if(ret<=0) {
            if(delegate!=null) {
                if(delegate.onUp(getId()))
                    return true;
                GlobalVar.GlobalVars().actionMain("widgetUP", this.getId());
            }
        } else {
            View obj = WinTools.getActivity().findViewById(ret);
            if (obj != null){
                // A GONE view cannot take focus, so the target is made visible first.
                if(obj.getVisibility()==GONE)
                    obj.setVisibility(VISIBLE);
                return obj.requestFocus();
            }
        }
        return false;
    }
    private final Handler mScrollHandler = new Handler();
    /**
     * These retry left() and right() after the list scrolls.
     */
    protected final Runnable mLeftRunnable = new Runnable() {
        @Override
        public void run() {
            left();
        }
    };
    protected final Runnable mRightRunnable = new Runnable() {
        @Override
        public void run() {
            right();
        }
    };
    protected boolean left() {
        if(getAdapter() == null)
            return false;
        if(((ApiViewAdapter)getAdapter()).getFocusedObj()==null) return false;
        JViewHolder holder=(JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        if(holder==null) return false;
        int ps=holder.getAdapterPosition();
        // Focusing ps - 1 and scrolling to ps - 2 brings one more item into view past the new
        // focus, e.g. from 5 focus goes to 4 and 3 is shown.
        if(ps>0) {
            holder = (JViewHolder) findViewHolderForAdapterPosition(ps - 1);
            if (holder != null) {
                holder.itemView.requestFocus();
                scrollToPosition(ps-2);
            } else {
                // The neighbour is not bound, so scroll it into view, cancel any pending left or
                // right retry, and run left() again in 200 ms.
                scrollToPosition(ps-1);
                mScrollHandler.removeCallbacks(mLeftRunnable);
                mScrollHandler.removeCallbacks(mRightRunnable);
                mScrollHandler.postDelayed(mLeftRunnable,200);
            }
        }else{
            // At the first item, focus moves to the nextFocusLeft view if one is set, and the
            // "keyFunction" archive action is raised either way.
            if(this.getNextFocusLeftId()!=0){
                {
                    View obj = WinTools.getActivity().findViewById(this.getNextFocusLeftId());
                    if (obj != null) obj.requestFocus();
                }
            }
            GlobalVar.GlobalVars().actionArchive("keyFunction",22L);
        }
        return true;
    }

    protected boolean right() {
            if(getAdapter() == null)
                return false;
            JObject obj=((ApiViewAdapter)getAdapter()).getFocusedObj();
            if(obj==null)
                return true;
        JViewHolder holder=(JViewHolder) findViewHolderForItemId(obj.getId());
        if(holder==null) return false;
         int ps=holder.getAdapterPosition();
        // Mirror of left(): focus ps + 1 and scroll to ps + 2, e.g. from 5 focus goes to 6 and 7
        // is brought into view.
        if(ps+1<getAdapter().getItemCount()) {
            holder = (JViewHolder) findViewHolderForAdapterPosition(ps + 1);
            if(holder!=null) {
                holder.itemView.requestFocus();
                scrollToPosition(ps+2);
            }else {
                scrollToPosition(ps+2);
                mScrollHandler.removeCallbacks(mLeftRunnable);
                mScrollHandler.removeCallbacks(mRightRunnable);
                mScrollHandler.postDelayed(mRightRunnable,200);
            }
        }else{
            // At the last item, a nextFocusRight id that points at this list consumes the key and
            // keeps focus in place; another id consumes it only if that view accepts focus, and no
            // id returns false.
            if(this.getNextFocusRightId()>0){
                if(this.getNextFocusRightId()==this.getId()){
                    return true;
                }
                View ret_obj=WinTools.getActivity().findViewById(this.getNextFocusRightId());
                return ret_obj!=null?ret_obj.requestFocus():false;
            }
            return false;
        }
        return true;
    }
    /**
     * Counts focus() attempts since the last success and is reset to 0 when the selected holder
     * takes focus.
     */
    protected long nFocus=0;
    private final Handler mFocusHandler = new Handler();
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };
    @Override
    public boolean focus(){
        // With no adapter yet, it retries every 100 ms without checking the count.
        if(getAdapter()==null){
            mFocusHandler.postDelayed(mFocusRunnable,100);
            nFocus++;
        } else {
            // The holder is found by the adapter's selectID rather than the focused object, and on
            // success it is marked with FocusType.select.
            JViewHolder holder=(JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).selectID);
            if(holder!=null&&holder.itemView.requestFocus()) {
                nFocus = 0;
                holder.selectItem(FocusType.select);
            }else{
                // Retries every 100 ms while fewer than 100 attempts have failed, about 10
                // seconds; the count keeps growing after that, so no further retry is posted.
                if(nFocus<100)mFocusHandler.postDelayed(mFocusRunnable,100);
                nFocus++;
            }
        }
        return true;
    }
    /**
     * Each callback receives the list's view id; a true return means the move was handled.
     */
    public interface Delegate{
        boolean onRight(long from);
        boolean onLeft(long from);
        boolean onUp(long from);
        boolean onDown(long from);
    }
}
