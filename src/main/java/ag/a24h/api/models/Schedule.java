/*
 * Model for one schedule entry, a broadcast of a program on a channel, parsed by Gson, with
 * helpers for its times and for starting archive playback. playBack first refreshes the entry from
 * the server to get its watch history. playBackInternal then reports that the channel is not
 * accessible, offers a choice of resume points, or starts playback at the entry's start. Starting
 * playback writes shared state: Channel flags, the guide entry in DataMain, the product_id
 * preference, and actionMain events that hide the catalogue and show the player. Times are Unix
 * seconds.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.Image;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.DialogInterface;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Schedule extends DataObject {
    protected static String TAG = Schedule.class.getSimpleName();

    /**
     * Not read from the JSON; a display flag left for callers to set.
     */
    public boolean showDate = false;

    @SerializedName("id")
    public String id;
    @SerializedName("channel_id")
    public int channel_id;

    @SerializedName("channel")
    public Channel channel;
    @SerializedName("program")
    public Program program;
    @SerializedName("episode")
    public Video.Episode episode;

    @SerializedName("img")
    public Image img;

    @SerializedName("date")
    public String date;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("time")
    public String time;
    @SerializedName("duration")
    public long duration;

    @SerializedName("history")
    public Channel.Stream.History history;
    /**
     * Saved resume points. When the server sends only a single history, playBackInternal wraps it
     * into a one-element array.
     */
    @SerializedName("histories")
    private Channel.Stream.History[] histories;

    @Override
    public long getId() {
        // Builds a numeric id from channel and start time: channel 5 at timestamp 1000 gives
        // 50001000. The long literal keeps the product from overflowing int.
        return timestamp + channel_id * 10000000L;
    }

    public String getStrId() {
        return id;
    }

    public long endTime() {
        return timestamp + duration;
    }

    public String time() {
        // The timestamp is in seconds, so the value from TimeFunc.gmt() is subtracted first and
        // the result multiplied by 1000 for the millisecond-based formatter.
        return TimeFunc.dataShort().format((timestamp - TimeFunc.gmt()) * 1000);
    }

    public String timeEnd() {
        return TimeFunc.dataShort().format((endTime() - TimeFunc.gmt()) * 1000);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Schedule obj);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Schedule[] list);
    }

    /**
     * Fetches schedules/{id} using the string id, returning a fresh copy whose history can replace
     * this object's.
     */
    private void reload(final LoaderOne load) {
        DataSource.call(new String[]{"schedules", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String json) {
                Gson gson = new Gson();
                Schedule schedule = gson.fromJson(json, Schedule.class);
                if (load != null) load.onLoad(schedule);
            }

            @Override
            public void onError(int code, Message message) {
                if (load != null) load.onError(code, message);
            }
        }, null);
    }

    /**
     * Playback still starts if the reload fails, using whatever history this object already had.
     */
    public void playBack() {
        reload(new Schedule.LoaderOne() {
            @Override
            public void onLoad(Schedule one) {
                history = one.history;
                histories = one.histories;
                playBackInternal();
            }

            @Override
            public void onError(int code, Message message) {
                playBackInternal();
            }
        });
    }

    private void playBackInternal() {
        final Channel cnl = DataMain.instance().get(channel_id);
        // Sent before any branch, so the preview is hidden even when the channel turns out to be
        // inaccessible.
        GlobalVar.GlobalVars().actionMain("hidePreview",0L);
        if (cnl == null) {
            Channel.accessMessage(channel_id);
        } else if (history != null) {
            if(histories == null) histories = new Channel.Stream.History[]{history};
            // Holds one option per history entry plus a final start-from-the-beginning option, so
            // a dialog index equal to histories.length means start over.
            String[] strList = new String[histories.length + 1];
            int n = 0, z = 0;
            for( Channel.Stream.History itm : histories){
                // Counts resume points of at least two minutes: integer division turns 119 seconds
                // into 1 minute and 120 seconds into 2.
                if(itm.seconds / 60 > 1) n++;
                strList[z++] = "Продолжить просмотр с " + DataMain.getMin(itm.seconds / 60);
            }
            strList[z] = "Смотреть с начала";

            // With no resume point worth offering, history is cleared and the method calls itself
            // once, which then reaches the last branch and plays from the start.
            if( n == 0) {
                GlobalVar.GlobalVars().actionMain("hideCatalog",0L);
                GlobalVar.GlobalVars().actionMain("showPlayer",0L);
                history = null;
                playBackInternal();
            } else {
                WinTools.select("", strList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // An index of -1 is treated as no choice and does nothing.
                        if (which != -1) {
                            if (histories.length == which) {
                                GlobalVar.GlobalVars().actionMain("hideCatalog",0L);
                                GlobalVar.GlobalVars().actionMain("showPlayer",0L);
                                history = null;
                                playBackInternal();
                            } else {
                                Channel.bPlaybackLive = false;
                                Channel.bPlaybackGuideLive = true;
                                DataMain.instance().setGuide(Schedule.this);
                                Log.i(Schedule.TAG, "GuideSearch:" + TimeFunc.dateFormat().format(timestamp * 1000));
                                GlobalVar.GlobalVars().setPrefInt("product_id", program.id);
                                // The resume position is the start time plus the saved offset:
                                // start 1000 with 300 saved seconds gives 1300.
                                long timestamp2 = timestamp + histories[which].seconds;
                                cnl.playBack(timestamp2, true);
                                GlobalVar.GlobalVars().actionMain("progress", timestamp2 * 1000);
                                GlobalVar.GlobalVars().actionMain("recommended", program.getId());
                                GlobalVar.GlobalVars().actionMain("hideCatalog",0L);
                                GlobalVar.GlobalVars().actionMain("showPlayer",0L);
                            }
                        }
                    }
                });
            }
        } else {
            Channel.bPlaybackLive = false;
            Channel.bPlaybackGuideLive = true;
            DataMain.instance().setGuide(Schedule.this);
            Log.i(Schedule.TAG, "GuideSearch:" + TimeFunc.dateFormat().format(timestamp * 1000));
            GlobalVar.GlobalVars().setPrefInt("product_id", program.id);
            cnl.playBack(timestamp, true);
            GlobalVar.GlobalVars().actionMain("progress", timestamp * 1000);
            GlobalVar.GlobalVars().actionMain("recommended", program.getId());
            GlobalVar.GlobalVars().actionMain("hideCatalog",0L);
            GlobalVar.GlobalVars().actionMain("showPlayer",0L);
        }
    }

    public boolean isAvailable() {
        // An entry that has not yet started cannot be played from the archive.
        if(timestamp > System.currentTimeMillis() / 1000) return false;
        Channel cnl = DataMain.instance().get(channel_id);
        if(cnl == null) return false;
        // Oldest start time still playable: with archived_days of 3, anything that began more than
        // 259200 seconds ago is unavailable.
        long minTime = System.currentTimeMillis() / 1000 - cnl.archived_days * 24 * 3600;
        return minTime <= timestamp;
    }
}
