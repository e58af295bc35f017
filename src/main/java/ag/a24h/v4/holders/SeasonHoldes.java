/*
 * Shows one season as a title over a horizontal list of its episodes, each drawn by
 * VodVideoHolder. Every call to draw builds a new layout manager and episode adapter. Selection is
 * wired so that a selected episode is remembered in nCurrentVideo, and a click on it sends playVod
 * with its id. focusItem later uses nCurrentVideo to put focus back on that episode. Up and down
 * keys leave the list through the owning adapter's delegate, keyed by the season id.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.app.Activity;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SeasonHoldes extends JViewHolder {

    protected JObject[] listVideo;
    protected ApiViewAdapter mVideoAdapter;
    protected ListHorizontal videoList;

    public Video.Season obj;

    // ищим идентификатор для слоя
    public static int r = R.layout.holder_v4_season;

    int fonSize;

    public SeasonHoldes(View itemView) {
        super(itemView);
    }

    public SeasonHoldes(final ViewGroup parent, ApiViewAdapter own) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_v4_season, parent, false));
        this.adapter = own;
        // Key events on the whole row are handled by the owning adapter.
        itemView.setOnKeyListener(own);

    }

    /**
     * Id of the last selected episode; 0 means the first episode gets focus.
     */
    protected long nCurrentVideo = 0;
    /**
     * Retries every 50 ms until the target episode holder exists and accepts focus. A season
     * without episodes has nothing to focus; an id that is not among this season's episodes
     * (one remembered for the season the row showed before) focuses the first item.
     */
    public void focusItem() {

        if (mVideoAdapter.getItemCount() == 0)
            return;
        // getPositionId yields -1 for an id the adapter does not hold; the same position is reused
        // for scrolling below.
        long position = mVideoAdapter.getPositionId(nCurrentVideo);
        if (position == -1)
            nCurrentVideo = 0;

        JViewHolder jv = (JViewHolder) (nCurrentVideo == 0 ?
                videoList.findViewHolderForAdapterPosition(0) :
                videoList.findViewHolderForItemId(nCurrentVideo));

        // The empty branch means success: no further retry is scheduled.
        if (jv != null && jv.itemView.requestFocus()) {
        } else {

            // Scrolling to the target forces the list to lay out items so a later retry can find
            // them.
            videoList.scrollToPosition(nCurrentVideo == 0 ? 0 : (int) position);

            // повторяем попытку, пока элемент не будет отрисован
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusItem();
                }
            }, 50);
        }
    }

    @Override
    public void draw(JObject oObj) {
        super.draw(oObj);

        obj = (Video.Season)oObj;

        TextView tName = (TextView)itemView.findViewById(R.id.name);
        // The title is the season id followed by the word for season, so id 2 gives "2 Сезон"; a
        // season whose n is 0 or less shows an empty title.
        String s = obj.getId() + " Сезон";

        tName.setText(obj.n <= 0 ? "" : s);

        videoList = (ListHorizontal) itemView.findViewById(R.id.itemList);
        // подключаем менеджер отрисовки итемов
        Activity activity = WinTools.getActivity();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        videoList.setLayoutManager(mLayoutManager);

        listVideo = obj.episodes();

        ApiViewAdapter.onSelectItem selectListener = new ApiViewAdapter.onSelectItem() {
            // событие выбора итема
            @Override
            public void select(View v, JObject obj, FocusType ft) {
                GlobalVar.GlobalVars().actionMain("productListShow", 0);
                // An unselected view only refreshes the adapter's focus state; only a selected
                // view updates nCurrentVideo and, on a click, starts playback.
                if (!v.isSelected()) {
                    mVideoAdapter.updateFocus();
                } else {
                    nCurrentVideo = obj.getId();
                    if (ft == FocusType.click) {
                        GlobalVar.GlobalVars().action("playVod", obj.getId());
                    }
                }
            }
        };

        // An empty season passes 0 instead of reading a first element that does not exist.
        long firstId = listVideo.length > 0 ? listVideo[0].getId() : 0;
        mVideoAdapter = new ApiViewAdapter(listVideo, selectListener, VodVideoHolder.class, firstId, false);

        videoList.setAdapter(mVideoAdapter);
        // Without a delegate on the owning adapter, no delegate is set on the episode list.
        if( adapter.delegate != null ) {
            videoList.setDelegate( new ListHorizontal.Delegate() {
                @Override
                public boolean onLeft(long position) {
                    return false;
                }

                @Override
                public boolean onRight(long position) {
                    return false;
                }

                @Override
                public boolean onUp(long position) {
                    // Vertical moves pass the season id rather than the episode position, so the
                    // outer delegate learns which season row is being left.
                    return adapter.delegate.onUp(obj.getId());
                }

                @Override
                public boolean onDown(long position) {
                    return adapter.delegate.onDown(SeasonHoldes.this.obj.getId());
                }
            });
        }

    }

}
