/*
 * Lists the account's devices in a two-column grid, deletes the device that is clicked, and
 * finishes with a result code. The default result is RESULT_FIRST_USER. When Device.device is set,
 * the texts switch to alternate strings and the default becomes 4. After a delete, the result is 4
 * if there is no current device. If the current device itself was removed, its saved id is
 * cleared, a toast is shown and the result is RESULT_FIRST_USER. Otherwise the default result
 * stands.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.holders.DeviceHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;

import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class DeviceActivity extends EventsActivity {
    protected Grid mDeviceView;
    private ApiViewAdapter mApiViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mDeviceView = findViewById(R.id.deviceView);
        mDeviceView.setLayoutManager(new GridLayoutManager(this, 2));

        // This result applies if the user leaves through Exit without deleting anything.
        setResult(RESULT_FIRST_USER);
        if(Device.device != null) {
            ((TextView) findViewById(R.id.device_title)).setText(getResources().getString(R.string.device_title));
            ((TextView) findViewById(R.id.device_description)).setText(getResources().getString(R.string.device_description));
            ((TextView) findViewById(R.id.btnExit)).setText(getResources().getString(R.string.device_cancel));
            setResult(4);
        }

        loadData();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // Only the enter key is passed on when a key is pressed
                if (GlobalVar.isEnter(event)) {
                    res = super.dispatchKeyEvent(event);
                }
                break;
            // Key releases and other actions are always dispatched normally, even for keys whose
            // press was dropped.
            default:
                res = super.dispatchKeyEvent(event);
                break;
        }
        return res;
    }

    protected void loadData(){
        Device.list(new Device.loadDevices() {
            @Override
            public void onLoad(Device[] list) {
                // A null or empty list sets no adapter, so the grid stays empty and no retry is
                // made.
                if(list != null && list.length != 0) {
                    // The highlighted id defaults to the first device's id and is replaced by the
                    // current device's id when one exists.
                    long currentId = (int) list[0].getId();
                    if (Device.device != null) {
                        currentId = Device.device.getId();
                    }
                    mApiViewAdapter = new ApiViewAdapter<>(list, new ApiViewAdapter.onSelectItem() {
                        @Override
                        public void select(View view, JObject item, FocusType focusType) {
                            // Only a click deletes. Other focus events on an item do nothing.
                            if (focusType == FocusType.click) {
                                final Device device = (Device) item;
                                device.delete(new Device.loadDevice() {
                                    @Override
                                    public void onLoad(Device obj) {
                                        if(Device.device == null) {
                                            setResult(4);
                                        }else if(Device.device.id.equals(device.id)) {
                                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                                            Toasty.info(getBaseContext(), getResources().getString(R.string.device_logout), Toast.LENGTH_LONG).show();
                                            setResult(RESULT_FIRST_USER);
                                        }
                                        // Runs after every successful delete, whichever branch set
                                        // the result.
                                        finish();
                                    }

                                    // A failed delete leaves the screen open with no message.
                                    @Override
                                    public void onError(int code, Message message) {
                                    }
                                });
                            }
                        }
                    }, DeviceHolder.class, currentId, true);
                    mDeviceView.setAdapter(mApiViewAdapter);
                }
            }

            @Override
            public void onError(int code, Message message) {
                // Retry loading after a delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                }, 10000);
            }
        });
    }
}
