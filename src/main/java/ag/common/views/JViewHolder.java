/*
 * Base holder tied to an ApiViewAdapter: it inflates layoutId, keeps the bound JObject from draw,
 * and turns focus and clicks on the item view into adapter.selectData calls. When focus enters a
 * different adapter's list in buttons mode, the adapter's restore gets a chance to move focus to
 * its remembered item before anything is selected. focus(boolean) is an empty hook for subclasses.
 */
package ag.common.views;

import ag.a24h.R;
import ag.common.models.JObject;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class JViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener{
    private String TAG = "J_VIEW_HOLDER";
    /**
     * Static, so shared by every instance of this class; the ViewGroup constructor inflates it.
     */
    protected static int layoutId = R.layout.jobject_view;
    protected ApiViewAdapter adapter;
    JObject mData = null;

    public JViewHolder(View newItemView) {
        super(newItemView);
        itemView.setOnFocusChangeListener(this);
        itemView.setOnClickListener(this);
    }
    /**
     * Also installs the adapter as key listener; the (ViewGroup, adapter) constructor does not, so
     * onKey runs only after this call.
     */
    public void setOwn(ApiViewAdapter own){
        adapter = own;
        itemView.setOnKeyListener(own);
    }

    public void selectItem(FocusType focus){
        // The position comes from the tag set in onBindViewHolder, so the holder must be bound
        // first.
        int mSelectedPosition = ((RecyclerView.ViewHolder) itemView.getTag()).getPosition();
        adapter.selectData(itemView, mSelectedPosition, mData, focus, this);
        focus(true);
    }
    public void focus(boolean focus){

    }
    public JViewHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this((viewGroup==null)?null:
                LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
        adapter = own;
    }
    protected View view(ViewGroup viewGroup) {
        return LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
    }
    public JViewHolder newInstance(ViewGroup viewGroup, ApiViewAdapter own){
        return new JViewHolder(viewGroup, own);
    }


    public JObject data(){
        return mData;
    }

    public void draw(JObject obj){
        mData = obj;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus){
        if(ApiViewAdapter.bBlock)
            return;
        focus(hasFocus);
        if(hasFocus){
            if(adapter.bIsButtons){
                // If restore(true) returns true, a remembered view took over focus; its own focus
                // event then finds activeAdapter equal and selects directly.
                if(ApiViewAdapter.activeAdapter == null || ApiViewAdapter.activeAdapter != adapter) {
                    ApiViewAdapter.activeAdapter = adapter;
                    if(adapter.restore(true))
                        return;
                }
            }
            ApiViewAdapter.activeAdapter = adapter;
            selectItem(FocusType.focus);
        }
    }

    @Override
    public void onClick(View view) {
        // Click type makes selectData move the highlight before the callback.
        selectItem(FocusType.click);
    }
}
