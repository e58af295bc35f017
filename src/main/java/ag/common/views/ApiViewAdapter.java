/*
 * A RecyclerView adapter over an array of JObject items that builds its holders by reflection from
 * a holder class and tracks two linked states. The first is the active selection (activeView,
 * activePosition, activeData, set by selectData). The second is the focused item (focused,
 * focusedItem, focusedObj), which is latched during binding for the item whose id equals selectID.
 * When bFirstSelect is set, restore then tries to give that view focus, retrying through a
 * Handler. Holders call selectData on focus or click, which forwards to the onSelectItem callback.
 * The static activeAdapter and bBlock are shared by every adapter and read by JViewHolder.
 */
package ag.common.views;

import ag.common.models.JObject;
import ag.common.widget.ListHorizontal;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ApiViewAdapter <T>  extends RecyclerView.Adapter<JViewHolder> implements View.OnKeyListener {
    private String TAG = ApiViewAdapter.class.getSimpleName();
    private JObject[]mDataSet;
    private View focused;
    /**
     * -1 means nothing is latched yet; onBindViewHolder latches only while it is -1, and clear
     * resets it.
     */
    private long focusedItem = -1;
    private JObject focusedObj = null;
    public long selectID = 0;
    public boolean bIsButtons = true;
    /**
     * Holders compare against this to tell whether focus has moved into a different adapter's
     * list.
     */
    public static ApiViewAdapter activeAdapter = null;
    /**
     * While true, JViewHolder.onFocusChange ignores every focus change.
     */
    public static boolean bBlock = false;
    /**
     * Must have a public constructor taking (ViewGroup, ApiViewAdapter), because
     * onCreateViewHolder finds it with getConstructor.
     */
    protected Class typeViews;
    protected View activeView = null;
    protected int activePosition = -1;
    protected JObject activeData = null;

    private final Handler mFocusHandler = new Handler();
    /**
     * Retry step: restore(false) counts an attempt, and a false result (no focused view yet)
     * reposts this after 100 ms until a bind latches one.
     */
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if(!restore(false))
                mFocusHandler.postDelayed(mFocusRunnable, 100);
        }
    };

    protected boolean lastFocus = false;
    /**
     * Reset by restore(true) and raised by restore(false); from 10 on, restore stops reposting and
     * selects directly.
     */
    protected int nRestore = 0;
    protected boolean bFirstSelect;
    protected onSelectItem mSelectItem;
    public ListHorizontal.Delegate delegate;

    /**
     * Optional hook; when it returns true, restore does nothing else.
     */
    protected AdapterRestore main;

    public JObject[] getDataSet(){
        return mDataSet;
    }
    /**
     * Rebinds everything but keeps focusedItem and activePosition, which may then point at
     * different items.
     */
    public void setDataSet(JObject[] dataSet){
        mDataSet = dataSet;
        notifyDataSetChanged();
    }
    public Class getViewClass(){
        return typeViews;
    }

    /**
     * Finds the start position by id, e.g. ids [5, 9, 12] with aSelectId 9 give activePosition 1;
     * with no match it stays -1 and activeData null.
     */
    public ApiViewAdapter(JObject[] dataSet, onSelectItem aSelect, Class aTypeView, long aSelectId, boolean bSelectFirst) {
        bFirstSelect = bSelectFirst;
        mDataSet = dataSet;
        mSelectItem = aSelect;
        typeViews = aTypeView;
        selectID = aSelectId;
        // Stable ids let setFocus look holders up with findViewHolderForItemId by JObject id.
        setHasStableIds(true);
        int pos = -1;
        if(mDataSet != null)
        for(JObject item: mDataSet) {
            pos++;
            if(aSelectId == item.getId()) {
                activePosition = pos;
                activeData = item;
                break;
            }
        }
        Log.i("GUIDE", "pos?: "+ activePosition);
    }
    public void setAdapterRestore(AdapterRestore adapterRestore){
        main = adapterRestore;
    }
    /**
     * Returns false only when the hook declines and no focused view is latched; otherwise true,
     * even if focusing failed and a retry was queued.
     */
    protected boolean restore(boolean first){
        if(main != null && main.restore())
            return true;
        if(first)
            nRestore = 0;
        else
            nRestore++;
        if(focused == null)
            return false;
        // retry focusing a limited number of times before giving up and selecting directly
        if(!focused.requestFocus() && nRestore < 10) {
            Log.i(TAG, "resore:postDelayed");
            mFocusHandler.postDelayed(mFocusRunnable, 500);
        } else {
            // Reached when requestFocus succeeded or the attempt count reached 10, e.g. the tenth
            // failed attempt selects anyway.
            if(mSelectItem != null)
                mSelectItem.select(focused, focusedObj, FocusType.focus);
            if(lastHolder != null)
                lastHolder.selectItem(FocusType.focus);
        }

        return true;
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean res = false;
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_UP:
                if(activePosition == 0)
                    res = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(activePosition == getItemCount()-1)
                    res = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(!isUpdateFocus())
                    res = true;
                break;
        }
        return res;
    }
    /**
     * Ignores parent and needs a public no-argument constructor.
     */
    public static <T> T read(Class<T> theClass, ViewGroup parent)
            throws IllegalAccessException, InstantiationException {
        return theClass.newInstance();
    }

    public void clearData(){
        // The size is read before the array is cleared, since getItemCount returns 0 afterwards.
        int size = getItemCount();
        mDataSet = null;
        notifyItemRangeRemoved(0, size);
    }

    public interface OnLongClickListener{
        public boolean onLongClick(JViewHolder holder);
    }
    public OnLongClickListener onLongClickListener;

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public View getFocusedView(){
        return focused;
    }

    @Override
    public void onBindViewHolder(final JViewHolder holder, final int position) {
        // Only called for positions below getItemCount, so the array is non-null here.
        final JObject iObject = mDataSet[position];
        holder.draw(iObject);
        // JViewHolder.selectItem reads this tag back to get the holder's position.
        holder.itemView.setTag(holder);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickListener != null ? onLongClickListener.onLongClick(holder) : false;
            }
        });
        // Only the first matching bind is latched; later binds are ignored until clear sets
        // focusedItem back to -1.
        if(focusedItem == -1 && selectID == iObject.getId()) {
            focusedItem = position;
            focusedObj = iObject;
            focused = holder.itemView;
            if(bFirstSelect)
                restore(true);
        }
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public JViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null, with the stack trace printed, when the constructor is missing, inaccessible
        // or throws.
        JViewHolder holder = null;
        try {

            Constructor ctor = typeViews.getConstructor(ViewGroup.class, ApiViewAdapter.class);
            if(ctor == null)
                return null;
            holder =  (JViewHolder)ctor.newInstance(parent, this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return(holder);
    }

    @Override
    public int getItemCount() {
        return mDataSet == null ? 0: mDataSet.length;
    }

    @Override
    public long getItemId(int position) {
        // Gives -1 for no data or an out-of-range position, and otherwise the item's own id.
        return mDataSet != null && position != -1 && position < mDataSet.length ? mDataSet[position].getId() : -1;
    }

    public JObject getObjectByPos(int pos){
        if(pos < 0 || pos >= getItemCount())
            return null;
        return mDataSet[pos];
    }
    /**
     * Linear scan returning the first match or null; expects a data set to be present.
     */
    public JObject getObject(long id){
        for(JObject c: mDataSet) {
            if(c.getId() == id) {
                return c;
            }
        }
        return null;
    }
    /**
     * Zero-based index of the first item with that id, or -1.
     */
    public long getPositionId(long selectID){
        long position = -1;
        if(mDataSet == null)
            return -1;
        for (JObject item : mDataSet) {
            position++;
            if(item.getId() == selectID)
                return position;
        }
        return -1;
    }

    public interface onSelectItem{
        public void select(View view, JObject obj, FocusType focusType);
    }
    public long getFocusedItem(){
        return focusedItem;
    }
    public int getActive(){
        return activePosition;
    }
    public JObject getFocusedObj() {
        if(mDataSet == null || mDataSet.length == 0)
            return null;
        // Falls back to the first item when nothing has been focused.
        return focusedObj == null ? mDataSet[0] : focusedObj;
    }
    public boolean isUpdateFocus(){
        return focusedItem != -1 && focusedItem == activePosition;
    }
    /**
     * Acts when no view is focused or focus is off the active row, e.g. focusedItem 2 and
     * activePosition 4 move the highlight to row 4 and re-select it. It returns true in that case
     * even when no data is found.
     */
    public boolean updateFocus(){
        if(focused == null || focusedItem != activePosition ){
            Log.i("UPDATE", "updateFocus"+ typeViews);
            // Without active data, the item at the focused position is used instead.
            if(activeData == null)
                activeData = getObjectByPos((int) focusedItem);
            if(activeData != null) {
                updateFocus(activeView, activePosition);
                selectData(activeView, activePosition, activeData, FocusType.focus, lastHolder);
            }
            return true;
        }
        return false;
    }
    public JObject data(){
        return activeData;
    }
    /**
     * If the holder is not laid out yet, scrolls to it and retries every 50 ms until it appears.
     * An id that is not present does nothing.
     */
    public void setFocus(final long id, final RecyclerView groupView){
        long nPos = getPositionId(id);
        if(nPos == -1)
            return;
        JViewHolder vh = (JViewHolder)groupView.findViewHolderForItemId(id);
        if(vh == null) {
            groupView.scrollToPosition((int) nPos);
            groupView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFocus(id, groupView);
                }
            }, 50);
        } else {
            // Only records the focus fields; it neither requests focus nor changes the selected
            // state.
            focusedItem = nPos;
            focusedObj = vh.data();
            focused = vh.itemView;
        }
    }
    /**
     * Moves the selected state from the previous view to the new one; either may be null.
     */
    protected void updateFocus(View view, int position){
        if(focused != null)
            focused.setSelected(false);
        focused = view;
        if(focused != null)
            focused.setSelected(true);
        focusedItem = position;
    }
    public void clear(){
        if(focused != null)
            focused.setSelected(false);
        focused = null;
        focusedItem = -1;
    }
    JViewHolder lastHolder = null;
    /**
     * Always records the active state and selectID, so data must not be null. Only with a listener
     * does focusedObj change and the callback run. For a click the highlight moves before the
     * callback; for focus it moves afterwards, and only if nothing is focused.
     */
    public void selectData(View view, int position, JObject data, FocusType focusType, JViewHolder holder){
        lastHolder = holder;
        activeView = view;
        activePosition = position;
        activeData = data;
        selectID = activeData.getId();
        if (mSelectItem != null) {
            focusedObj = data;
            if(focusType != FocusType.focus)
                updateFocus(view, position);
            mSelectItem.select(view, data, focusType);
            if(focused == null)
                updateFocus(view, position);
        }
    }

    public interface AdapterRestore {
        boolean restore();
    }

}
