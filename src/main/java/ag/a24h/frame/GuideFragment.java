/*
 * Programme-guide panel that tracks the schedule entry under the current channel's playback
 * position and shows its title, description or episode, age and ratings. "progress" stores the
 * position in milliseconds and, outside seek mode, requests a search when the position leaves the
 * current entry. "search_guide" and "showGuide" load the schedule asynchronously and pick the
 * entry containing the time. "prevGuide" and "nextGuide" step to a neighbouring entry and play it.
 * A found entry is drawn, saved to preferences and DataMain, and announced with "guideUpdate".
 * Timestamps and durations are treated as seconds, which are multiplied by 1000 to compare with
 * progress.
 */
package ag.a24h.frame;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.BaseFragment;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GuideFragment extends BaseFragment {
    public final static String TAG=GuideFragment.class.getSimpleName();

    protected TextView mTitle;
    protected TextView mProp;
    protected TextView mGuideTime;
    protected TextView mProdTitle;
    protected TextView mProdAge;
    protected View     main;
    /**
     * Entry currently shown; null means unknown, and the progress check is skipped until a search
     * sets it again.
     */
    protected Schedule guide;
    /**
     * Last playback position in milliseconds, which prevGuide measures against the entry start.
     */
    protected long     nProgress=0;

    @Override
    protected void onEvent(String action, long val, Intent intent) {
        switch (action){
            case "guideUpdate":
                // This also receives this fragment's own guideUpdate broadcast; drawGuide sends
                // nothing, so there is no loop.
                guide=DataMain.instance().getGuide();
                drawGuide();
                break;
            case "progress":
                nProgress=val;

                // For example, an entry at timestamp 1000 lasting 600 covers 1,000,000 to
                // 1,600,000 ms, so progress 1,700,000 clears guide and requests a search. A
                // nonzero seek mode suppresses this.
                if( guide!=null && DataMain.instance().getSeekMode()==0 && (val < guide.timestamp*1000L  || val > (guide.timestamp+guide.duration)*1000L) ) {
                    Log.i(TAG,"search_guide:"+val);
                    guide=null;
                    action("search_guide",val);
                }
                break;
            case "channel":
                mProp.setText("");
                mTitle.setText("");
                break;
            case "showGuide":
                // Loading is asynchronous; the captured val is the time used for matching.
                DataMain.instance().getChannel().loadSchedule(new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] obj) { showGuide(obj, val); }
                    @Override
                    public void onError(int id, Message s) {}
                }, false);
                break;
            case "search_guide":
                Log.i(TAG, "GuideSearch:" + TimeFunc.dateFormat().format(val));
                String sDay=TimeFunc.sysDayFormat().format(val);
                DataMain.instance().getChannel().loadSchedule(new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] obj) { search(obj, val); }
                    @Override
                    public void onError(int id, Message s) {}
                }, false);
                break;
            case "prevGuide":
                if( guide==null )
                    break;
                DataMain.instance().setSeekMode(0);
                Log.i(TAG, "Prev:"+((nProgress/1000L)-guide.timestamp) );
                // More than 60 s into the programme, the current entry restarts instead of moving
                // back. For example, a start at 1000 and progress 1,090,000 is 90 s in, so it
                // replays. At 30 s the code falls through to the previous entry.
                if( (nProgress/1000L)-guide.timestamp > 60 ){
                    Log.i(TAG, "Prev:"+((nProgress/1000L)-guide.timestamp)+"  --- play");
                    action("pause",0);
                    playBack(guide);
                    return;
                }
                // near the start of the programme: fall through and switch to the previous one
            case "nextGuide":
                if( guide==null )
                    break;
                DataMain.instance().setSeekMode(0);
                Log.i(TAG, "Prev: prevGuide!!!");
                sDay=TimeFunc.sysDayFormat().format( (action.equals("nextGuide"))?(guide.timestamp+guide.duration)*1000L:guide.timestamp*1000L );
                // The direction comes from the captured action name, so a fall-through from
                // prevGuide selects backwards.
                DataMain.instance().getChannel().loadSchedule(new Schedule.Loader() {
                    @Override
                    public void onLoad(Schedule[] obj) {
                        Log.i(TAG, "list action: "+obj.length);
                        action("pause",0);
                        selectGuide(obj, action.equals("nextGuide") );
                    }
                    @Override
                    public void onError(int id, Message s) {}
                }, true);
                break;
        }
    }

    /**
     * Walks the list with prv trailing one entry behind. Going back, it plays prv when gd is the
     * current entry; going forward, it plays gd when prv is the current entry. For example, with
     * [A,B,C] and current B, back plays A and forward plays C. Because prv starts as list[0], on
     * the first entry both directions play it again, and forward from the last entry plays
     * nothing.
     */
    protected void selectGuide(Schedule[] list, boolean next){
        Schedule prv=list[0];
        Log.i(TAG, "selectGuide:"+list.length+" next:"+next);
        for (Schedule gd : list){
            if( guide==null )
                break;
            if( gd.id.equals(guide.id) && ! next) {
                Log.i(TAG, "PlayBack:" + prv.program.name + " current:" + guide.program.name);
                playBack(prv);
                return;
            }
            if( guide.id.equals(prv.id) && next ) {
                Log.i(TAG, "next: " + gd.program.name + " |> " + TimeFunc.dateFormat().format(1000L * gd.timestamp));
                playBack(gd);
                return;
            }
            prv=gd;
        }
    }

    /**
     * Clearing guide makes later progress events skip the range check until an entry is found
     * again. The activity is handed to GlobalVar before playback starts.
     */
    protected void playBack(Schedule gdn){
        guide=null;
        GlobalVar.GlobalVars().setActivity(getActivity());
        gdn.playBack();
        Log.i(TAG, "playBack:" + gdn.program.name + "|" + gdn.timestamp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main=inflater.inflate(R.layout.fragment_guide, container, false);
        mTitle=(TextView)main.findViewById(R.id.guide_title);
        mProdTitle=(TextView)main.findViewById(R.id.prodTitle);
        mProp=(TextView)main.findViewById(R.id.prodProp);
        mProdAge=(TextView)main.findViewById(R.id.prodAge);
        mGuideTime=(TextView)main.findViewById(R.id.prodTime);
        return main;
    }

    protected void showGuide(Schedule[] list, long time){
        for(Schedule igdn : list){
            // Here the time is compared to the schedule's own units, unlike search, which scales
            // seconds to milliseconds.
            if( igdn.timestamp <= time && (igdn.endTime() > time)) {
                // Redraws only when the match is a different entry, and stops at the first match.
                if(guide==null || ! igdn.id.equals(guide.id)) {
                    guide=igdn;
                    drawGuide();
                }
                break;
            }
        }
    }

    /**
     * On a search it resets guide and scans for the entry whose millisecond window contains time.
     * showGuide then draws the entry and broadcasts it, or does nothing if none matched.
     */
    public void search(Schedule[] list, long time){
        if( guide==null || (guide.timestamp*1000L) < time || ((guide.timestamp+guide.duration)*1000L) > time ) {
            guide=null;
            String sDay;

            boolean bFound=false;
            Channel currentChannel= DataMain.instance().getChannel();

            for(Schedule gdn:list) {
                // The scan ends with nothing drawn as soon as an entry from another channel
                // appears.
                if (gdn.channel_id != currentChannel.id)
                    return;

                if ((gdn.timestamp * 1000L) <= time && ((gdn.timestamp + gdn.duration) * 1000L) > time) {
                    Log.i(TAG, "GuideSearch: " + gdn.program.name + " date:" + TimeFunc.dateFormat().format(gdn.timestamp * 1000L) + " edate:" + TimeFunc.dateFormat().format((gdn.timestamp + gdn.duration) * 1000L) + " value:" + TimeFunc.dateFormat().format(time));
                    bFound = true;
                    guide = gdn;
                    break;
                }
            }

            if(!bFound && guide!=null){
                sDay=TimeFunc.sysDayFormat().format( (guide.timestamp+guide.duration+86400)*1000L );
            } else {
                if( list.length>0 ){
                    Schedule last=list[list.length-1];
                    if( ! TimeFunc.checkNow(last.timestamp+last.duration+86400) ){
                        sDay=TimeFunc.sysDayFormat().format( 1000L*(last.duration+last.timestamp+86400) );
                    }
                }
            }
        }

        showGuide( time );
    }

    /**
     * Draws and broadcasts guideUpdate with the time only when an entry was found; every
     * registered frame receives it, this one included.
     */
    protected void showGuide(long time ){
        if( guide!=null ) {
            drawGuide();
            action("guideUpdate", time);
        }
    }

    protected void drawGuide(){
        if( guide != null ) {
            Log.i(TAG, "Guide:" + guide.program.name);
            // Persists the shown entry so other code can read it from preferences and DataMain.
            GlobalVar.GlobalVars().setPrefStr("guide", guide.getStrId());
            DataMain.instance().setGuide(guide);
            // Each part is prefixed with ", " and the first two characters are cut afterwards. For
            // example, age 16 and duration 5400 give the age part followed by 90 minutes.
            String prop = "";
            if (guide.program.age > 0)
                prop += ", " + guide.program.age + "+";
            if (guide.program.year != null)
                prop += ", " + guide.program.year + "г";

            if (guide.program.ratingIMDB > 0)
                prop += ", <b>IMDB</b>: " + guide.program.ratingIMDB;
            if (guide.program.ratingKinopoisk > 0)
                prop += ", <b>КиноПоиск</b>: " + guide.program.ratingKinopoisk;

            long min = guide.duration / 60l;
            prop += ", " + min + "мин.";
            if (prop.length() < 2)
                prop = "";
            else
                prop = prop.substring(2);
            // Parsed as HTML because the rating labels carry bold tags.
            mProp.setText(Html.fromHtml(prop));
            onLoad();
        }
    }

    /**
     * Hides the age badge for age 0. When the entry has an episode, the episode name replaces the
     * short description.
     */
    public void onLoad(){
        if(guide!=null) {
            if (guide.program.age > 0) {
                mProdAge.setText(guide.program.age + "+");
                mProdAge.setVisibility(View.VISIBLE);
            } else
                mProdAge.setVisibility(View.GONE);

            Program prd=guide.program;

            if(guide.episode==null){
                mProdTitle.setText(prd.name);
                mTitle.setText(prd.shortDescription);
            } else {
                mProdTitle.setText(prd.name);
                mTitle.setText(guide.episode.name);
            }
        }
    }
}
