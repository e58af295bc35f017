/*
 * Holds the data the app loads at start-up (accessible channels, category catalogs,
 * subscriptions), plus filters, the current guide and a seek mode, behind one lazily created
 * instance. load fires several server requests at once and counts their replies in a shared
 * counter; loader.onLoad runs when the counter reaches zero, and onInfo reports progress. Channel
 * and catalog lookups scan their arrays linearly and return null until the matching reply has been
 * stored, while the subscription queries need load to have delivered subscriptions first.
 * setSeekMode also broadcasts its new value through GlobalVar actions.
 */
package ag.a24h.tools;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Categorie;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.Video;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

/**
 * Single shared store of channels, catalogs, subscriptions and filters filled by load();
 * instance() creates it lazily with no locking.
 */
public class DataMain
{
    static public final String TAG = DataMain.class.getSimpleName();

    static protected DataMain self = null;


    // номер и вид множественного числа суффиксов при преобразовании кол-ва времени в строку с суффиксом
    static public String series[] = new String[]{"серия", "серии", "серий"};
    static public String channel[] = new String[]{"канал", "канала", "каналов"};
    static public String clips[] = new String[]{"клип", "клипа", "клипов"};
    static public String min[] = new String[]{"минуты", "минуты", "минуты"};


    /**
     * Set by the channels reply in load; get, getNumber and getChannel return null while it is
     * null.
     */
    static public Channel accessChannels[] = null;
    protected Categorie mCatalogs[] = null;
    /**
     * Filled by the subscriptions reply in load; getSubscription, getBase, getTariffs and
     * isTariffs iterate it without a null check, so that reply must have arrived before they are
     * called.
     */
    static protected Subscription subscriptions[];
    protected Filter filters[];

    /**
     * 0 means seek is off; setSeekMode treats any other value as on.
     */
    protected int nSeekMode = 0;
    protected Schedule mGuide;

    static public Channel[] accessChannels(){
        return accessChannels;
    }
    /**
     * Linear scan by channel id; the first match wins, and null comes back when nothing matches or
     * no list is loaded.
     */
    public Channel get(long Id)
    {
        if( accessChannels != null )
            for( Channel obj : accessChannels )
            {
                if( obj.id == Id )
                    return obj;
            }
        return null;
    }

    /**
     * Same scan, keyed on the channel number (num) instead of the id.
     */
    public Channel getNumber(int Id)
    {
        if( accessChannels != null )
            for( Channel obj : accessChannels )
            {
                if( obj.num== Id )
                    return obj;
            }
        return null;
    }

    public interface Loader extends ResponseObject.LoaderResult{
        void onLoad();
        void onInfo(String info);
    }

    public static DataMain instance()
    {
        if( self == null )
            self = new DataMain();
        return self;
    }

    public void setCatalog(Categorie[] catalog)
    {
        mCatalogs = catalog;
    }

    public Categorie[] getCatalogs()
    {
        return mCatalogs;
    }

    public Channel getChannel()
    {
        // Looks up the channel whose id was saved under the "channel" preference.
        return get( GlobalVar.GlobalVars().getPrefInt("channel") );
    }

    public Subscription.Packet getBasePacket()
    {
        Subscription subs = getBase();
        if( subs != null )
        {
            // The base subscription's packet id is matched against the static
            // Subscription.Packet.packets list, so the result is that list's entry, not the
            // subscription's own packet object; null if no base subscription or no match.
            for( Subscription.Packet item : Subscription.Packet.packets )
                if( item.getId() == subs.packet.getId() )
                    return item;
        }
        return null;
    }

    public Subscription getSubscription( int packet_id ) {
        for(Subscription item: subscriptions )
            if(item  .packet.getId() == packet_id )
                return item;
        return null;
    }

    /**
     * Returns the first base subscription that is not paused; paused base subscriptions are
     * skipped.
     */
    public Subscription getBase() {
        for(Subscription item: subscriptions )
            if( ! item.isPaused && item.packet.base )
                return item;
        return null;
    }

    /**
     * Counts non-base subscriptions set to renew: one base, two renewing extras and one lapsed
     * extra give 2.
     */
    public int getTariffs() {
        int result = 0;
        for(Subscription item: subscriptions )
            if( ! item.packet.base && item.renew )
                result++;
        return result;
    }

    /**
     * Reports the renew flag of the first subscription with this packet id, or false when there is
     * none.
     */
    public boolean isTariffs( int packet_id )
    {
        boolean result = false;
        for(Subscription item: subscriptions )
            if(item  .packet.getId() == packet_id )
            {
                result = item.renew;
                break;
            }
        return result;
    }

    public Filter[] getFilters() {
        return filters;
    }

    // предварительная загрузка данных других параметров с сервера
    public void load( final Loader loader ) {
        Users.renew();

        // The packet list request is not counted in loaderCount, so load can finish before it
        // replies; its callbacks do nothing here.
        Subscription.Packet.packets( new Subscription.Packet.Loader(){

            @Override
            public void onLoad( Subscription.Packet[] obj ) {
            }

            @Override
            public void onError(int code, Message msg) {

            }
        });

        // число ожидаемых ответов; увеличивается на число рекомендованных каналов
        final int loaderCount[] = {6};
        Users.channelsRecommended( new Channel.Loader(){

            @Override
            public void onLoad(final Channel[] obj ) {

                // Adding the channel count before the decrement keeps the total above zero while
                // schedules are pending: with 3 recommended channels, 6 becomes 9 then 8, covering
                // five other replies and three schedules.
                loaderCount[0] += obj.length;
                loaderCount[0]--;
                if( loaderCount[0] == 0 )
                    loader.onLoad();
                for( final Channel channel: obj )
                {
                    channel.loadSchedule( new Schedule.Loader(){
                        @Override
                        public void onLoad(final Schedule[] list) {
                            loaderCount[0]--;
                            if( loaderCount[0] == 0 )
                                loader.onLoad();
                            else
                                loader.onInfo("расписание: " + channel.name );
                        }

                        // A channel whose schedule fails is counted as answered, so the load
                        // still completes.
                        @Override
                        public void onError( int code, Message msg ) {
                            loaderCount[0]--;
                            if( loaderCount[0] == 0 )
                                loader.onLoad();
                        }
                    }, false);
                }
            }

            @Override
            public void onError( int code, Message msg ) {
                // A failed request is passed on without lowering the count, so that reply never
                // brings the count to zero; the other requests behave the same.
                loader.onError(code, msg);
            }
        });

        Video.sources( new Video.Source.Loader(){

            @Override
            public void onLoad( Video.Source[] obj ) {
                loaderCount[0]--;
                if( loaderCount[0] == 0 )
                    loader.onLoad();
                loader.onInfo("каналы источников");
            }

            @Override
            public void onError( int code, Message msg ) {
                loader.onError(code, msg);
            }
        });

        Users.channels( new Channel.Loader(){

            @Override
            public void onLoad(Channel[] obj ) {
                // The reply is stored before the count goes down, so onLoad sees it; the same holds
                // for the favorites and subscriptions replies.
                accessChannels = obj;
                loaderCount[0]--;
                if( loaderCount[0] == 0 )
                    loader.onLoad();
                loader.onInfo("каналы зыгружен");
            }

            @Override
            public void onError( int code, Message msg ) {
                loader.onError(code, msg);
            }
        });

        Channel.categories( new Categorie.Loader(){

            @Override
            public void onLoad(Categorie[] obj ) {
                loaderCount[0]--;
                if( loaderCount[0] == 0 )
                    loader.onLoad();
                setCatalog( obj );

                loader.onInfo("категории загружены");
                // Favorites are requested only after categories arrive, because they are stored as
                // the channels of the first catalog entry.
                Channel.favorites( new Channel.Loader(){

                    @Override
                    public void onLoad(Channel[] obj ) {
                        DataMain.this.mCatalogs[0].channels = obj;
                        loaderCount[0]--;
                        if( loaderCount[0] == 0 )
                            loader.onLoad();
                        loader.onInfo("избранные канвл");
                    }

                    @Override
                    public void onError( int code, Message msg ) {
                        loader.onError(code, msg);
                    }
                });

            }

            @Override
            public void onError( int code, Message msg ) {
                loader.onError(code, msg);
            }
        });

        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad( Subscription[] list ) {
                subscriptions = list;
                loaderCount[0]--;
                if( loaderCount[0] == 0 )
                    loader.onLoad();
                loader.onInfo("подписки загружены");
            }

            @Override
            public void onError( int code, Message msg ) {
                loader.onError(code, msg);
            }
        });

    }

    public void setGuide(Schedule newGuide) {
        mGuide=newGuide;
    }

    public Schedule getGuide() {
        return mGuide;
    }

    public int getSeekMode() {
        return nSeekMode;
    }

    public void setSeekMode( int seek ) {
        nSeekMode = seek;
        // Broadcasts 1 when seek mode is on and 0 when off, both as a global seekFocus action and
        // as a seekFocus event for mainEvent.
        GlobalVar.GlobalVars().action("seekFocus", nSeekMode == 0 ? 0L : 1L);
        GlobalVar.GlobalVars().runAction("mainEvent","seekFocus", nSeekMode!=0?1L:0L);
    }

    /**
     * Linear search by category id; null when no catalogs are loaded or none matches.
     */
    public Categorie getCatalog(long categorie_id )
    {
        if( mCatalogs != null )
            for( Categorie categorie: mCatalogs ){
                if( categorie.getId() == categorie_id )
                    return categorie;
            }
        return null;
    }

    static public String getMin(final int count)
    {
        return str_correct_endings(count, min );
    }

    /**
     * Picks a plural form for count: forms[0] for 1, forms[1] for 2 to 4, forms[2] for 0, 5 to 20
     * and negatives, applied to the last two digits. The text keeps the full number: 121 reduces
     * to 21, then 1, giving "121 " plus forms[0]; 112 reduces to 12 and gets forms[2]; 22 reduces
     * to 2 and gets forms[1].
     */
    static protected String str_correct_endings(int count, final String forms[])
    {
        String val = Integer.toString( count ) + " ";
        while( count >= 100 )
            count = count % 100;
        if( count > 20 )
            count = count % 10;

        switch( count )
        {
            case 0: return val + forms[2];
            case 1: return val + forms[0];
            case 2:
            case 3:
            case 4: return val + forms[1];
            default: return val + forms[2];
        }
    }
}
