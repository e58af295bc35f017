/*
 * Shows one subscription packet and lets the user subscribe to it, unsubscribe from it or renew
 * it. onCreate reads the packet id from the launching intent, sets up a three-column channel grid
 * and requests the packet, passing this activity as the loader. onLoad then stores the packet and
 * fills the texts, the button label and the grid. subscribe reads that stored packet and sends the
 * matching request. On success it reloads DataMain and finishes with result 4; otherwise the
 * result 5 set in onCreate stands.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.holders.ChannelsPacket;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class PacketActivity extends EventsActivity implements Subscription.Packet.LoaderOne {

    protected Subscription.Packet packet;
    public int packet_id = 0;

    protected Grid mGrid;
    protected ApiViewAdapter mChannels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packet);

        Intent intent = getIntent();
        // The id is 0 when the extra is absent, and it is passed on to the loader as is.
        packet_id = intent.getIntExtra("packet_id", 0);

        mGrid = findViewById(R.id.channelsList);
        mGrid.setLayoutManager(new GridLayoutManager(this, 3));

        // The request is asynchronous: the answer arrives later in onLoad or onError below, so
        // packet stays null until then.
        Subscription.Packet.packetsOne(this.packet_id, this);

        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                subscribe();
            }
        });
        // This is the default result for any exit that does not complete a subscription change;
        // subscribe replaces it with 4 just before finishing.
        setResult(5);
    }

    /**
     * Does nothing until the packet has loaded: the packet field is set only in onLoad.
     */
    protected void subscribe() {
        if (packet == null)
            return;
        // All three request kinds share this callback. On success it reloads DataMain, so the new
        // subscription state is loaded before the activity closes with result 4.
        Subscription.Loader callBack = new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] list) {
                DataMain.instance().load(new DataMain.Loader() {
                    @Override
                    public void onLoad() {
                        setResult(4);
                        finish();
                    }

                    @Override
                    public void onInfo(String text) {
                    }

                    @Override
                    public void onError(int id, Message error) {
                        // Even when the reload fails, the main screen is asked to update its
                        // settings data before the error toast is shown.
                        PacketActivity.this.callMain("updateSettingsData", 0, null);
                        if (error != null && error.error != null)
                            Toasty.error(getBaseContext(), error.error.message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(int id, Message error) {
                if (error != null && error.error != null)
                    Toasty.error(getBaseContext(), error.error.message, Toast.LENGTH_LONG).show();
            }
        };

        // Base packets always go through subscribe. For other packets the stored subscription
        // picks the call: none subscribes, one with renew set unsubscribes, and one without renew
        // calls renewSubscribe. This matches the Disconnect/Connect label chosen in onLoad.
        if (packet.base)
            Users.subscribe(packet_id, callBack);
        else {
            // The packet id is narrowed to int for the subscription lookup, the same way onLoad
            // does it.
            Subscription subscription = DataMain.instance().getSubscription((int) packet.getId());
            if (subscription == null)
                Users.subscribe(packet_id, callBack);
            else if (subscription.renew)
                Users.unSubscribe(packet_id, callBack);
            else
                Users.renewSubscribe(packet_id, callBack);
        }
    }

    @Override
    public void onError(int id, Message error) {
        if (error != null && error.error != null)
            Toasty.error(getBaseContext(), error.error.message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLoad(Subscription.Packet loaded) {
        // The packet is stored here so subscribe can act; until this runs, the next button does
        // nothing.
        packet = loaded;

        ((TextView) findViewById(R.id.name)).setText(getString(R.string.channel_value, packet.name,
                GlobalVar.decline(packet.channels == null ? 0 : packet.channels.length, "channel")));
        ((TextView) findViewById(R.id.price)).setText(getString(R.string.price_value, packet.price));
        ((TextView) findViewById(R.id.description)).setText(packet.description);

        // Base packets keep the button text from the layout. For other packets the label follows
        // the same renew flag that subscribe checks, so Disconnect shows exactly when a press
        // would unsubscribe.
        if (!packet.base) {
            Subscription subscription = DataMain.instance().getSubscription((int) packet.getId());
            if (subscription != null && subscription.renew)
                ((TextView) findViewById(R.id.nextButton)).setText(getString(R.string.bt_disconnect));
            else
                ((TextView) findViewById(R.id.nextButton)).setText(getString(R.string.bt_connect));
        }

        // With no channels the adapter is not rebuilt, and mChannels keeps its previous value,
        // which is null on first load. The first channel's id is handed to the adapter, and
        // selecting an item does nothing.
        if ((packet.channels != null) && (packet.channels.length > 0))
            mChannels = new ApiViewAdapter<>(packet.channels, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject item, FocusType bClick) {
                }
            }, ChannelsPacket.class, (int) packet.channels[0].getId(), false);

        mGrid.setAdapter(mChannels);

    }

    @Override
    public void call(String cmd, long par, JObject obj) {
        super.call(cmd, par, obj);
    }
}
