/*
 * Settings screen with a horizontal tab strip and a ViewPager, both built from settingsList, with
 * one SettingsFragment page per Settings group. Selecting a page sends a "page2" event carrying
 * that page's Settings id, and a debounced runnable uses it to highlight the matching tab. Row
 * actions arrive in call as "clickItem" events with a property id, which toggle GlobalVar
 * preferences, open list dialogs, start child activities or make network calls. Dialogs and
 * toggles report back through "updateSettingsData", which refreshes the tab strip adapter
 * mCategory. Result codes 2 and 3, set before finish, are handed back to the starting activity
 * when the session or profile is dropped.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.AgeTime;
import ag.a24h.api.models.system.DisplayFormat;
import ag.a24h.api.models.system.Settings;
import ag.a24h.common.EventsActivity;
import ag.a24h.settings.AspectRationHolder;
import ag.a24h.settings.BaseTariffHolder;
import ag.a24h.settings.SettingsFragment;
import ag.a24h.settings.SettingsHolder;
import ag.a24h.settings.StreamHolder;
import ag.a24h.settings.SubTariffHolder;
import ag.a24h.tools.DataMain;
import ag.a24h.views.PasswordDialog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;
import ag.common.widget.ListVertical;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SettingsActivity extends EventsActivity {
    /**
     * Tag for the page-change log lines written in call.
     */
    public static String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Settings ids 1–4 equal the pager index plus one, which onPageSelected relies on. Every
     * property id except 32 has a matching case in the "clickItem" switch in call, so a new row
     * needs a new case there. Array order matters: SettingPagerAdapter trims the first two groups
     * by index position, so reordering entries changes which rows survive. userName() runs once
     * when the activity instance is built, so the account label does not follow later changes to
     * Users.user.
     */
    public  Settings[] settingsList = {
            new Settings(1, "Профиль", new Settings.SettingsProperty[]{
                    new Settings.SettingsProperty(10,"Пользовательское соглашение","agreement","show"),
                    new Settings.SettingsProperty(11,"Правила пользования сервисом","rules","show"),
                    new Settings.SettingsProperty(12,userName(),"rules","exit"),
                    new Settings.SettingsProperty(14,"Запоминать пользователя ","autologin","checkbox"),
            }),
            new Settings(2, "Тариф",new Settings.SettingsProperty[]{
                    new Settings.SettingsProperty(32,"Баланс","balance","info"),
                    new Settings.SettingsProperty(30,"Тариф","base","select"),
                    new Settings.SettingsProperty(31,"Дополнительные пакеты","tariffs","select")

            }),
            new Settings(3, "Родительский контроль",new Settings.SettingsProperty[]{
                    new Settings.SettingsProperty(20,"Запрашивать пароль для доступа к передачам для взрослых","ageAccess","checkbox"),
                    new Settings.SettingsProperty(21,"Запрашивать пароль для доступа к личному кабинету","settingsAccess","checkbox"),
                    new Settings.SettingsProperty(23,"Пароль","password","input"),
                    new Settings.SettingsProperty(22,"Время доступа","ageTime","select")
            }),
            new Settings(4, "Видео", new Settings.SettingsProperty[]{
                    new Settings.SettingsProperty(40,"Поток","stream","select"),
                    new Settings.SettingsProperty(41,"Масштаб","display_format","select"),
                    new Settings.SettingsProperty(42,"Встроеный плеер","player_type","checkbox"),
                    new Settings.SettingsProperty(43,"Проверить обновление","self_update","clickItem"),
            }),
    };

    /**
     * Only the button reported as BUTTON_NEGATIVE goes ahead. The device is deleted on the server
     * first, and only a successful response clears the stored "device_id_24h", sets result code 2
     * and closes the screen. onError is empty, so a failed delete leaves the user logged in with
     * no message.
     */
    protected void exitApp(){
        WinTools.confirm2("",
                getString(R.string.settings_logout_question), getString(R.string.settings_logout),getString(R.string.settings_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==DialogInterface.BUTTON_NEGATIVE) {
                            Device.device.delete(new Device.loadDevice() {
                                @Override
                                public void onLoad(Device obj) {
                                    GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                                    setResult(2);
                                    finish();
                                }
                                @Override
                                public void onError(int code, Message error) {
                                }
                            });
                        }
                    }
                });
    }


    /**
     * Gate for protected rows. A correct password stamps the access time through
     * AgeTime.setAccessTime and then replays "clickItem" with the same code through call, so the
     * row's normal action runs as if clicked. A wrong password only shows an error toast, and the
     * action is dropped.
     */
    private void    accessPassword(String title, final  long code){
        PasswordDialog.run(this, title, new PasswordDialog.PasswordDialogAccess() {
            @Override
            public void onAccessDialog(String password, boolean bValid) {
                if (bValid) {
                    AgeTime.setAccessTime();
                    call("clickItem", code, null);
                } else
                    Toasty.error(getBaseContext(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The dialog's bValid flag is ignored here, because any entered text becomes the new parental
     * password. It is sent to Users.user.parentalCode; success shows a toast and a failure is
     * silent.
     */
    private void    changePassword(){
        String title = getString(R.string.settings_password_new);
        PasswordDialog.run(this, title, new PasswordDialog.PasswordDialogAccess() {
            @Override
            public void onAccessDialog(String password, boolean bValid) {
                Users.user.parentalCode(password, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users obj) {
                        Toasty.info(getBaseContext(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(int code, Message message) {

                    }
                });
            }
        });
    }

    /**
     * Static variant for callers without an instance. The dialog is attached to whatever
     * WinTools.getActivity() returns, and the caller's own callback decides what a valid password
     * unlocks.
     */
    public static void  accessPassword(String title, final  PasswordDialog.PasswordDialogAccess passwordDialogAccess){
        PasswordDialog.run(WinTools.getActivity(), title, passwordDialogAccess);
    }

    /**
     * Holds one SettingsFragment page per settingsList entry; its page changes drive the tab
     * highlight.
     */
    ViewPager   pager;

    /**
     * Every list dialog reuses mApiViewAdapter and overwrites it on opening, so a click handler
     * refreshes whichever dialog adapter was created last. mCategory backs the tab strip and is
     * the adapter that "updateSettingsData" refreshes.
     */
    protected ApiViewAdapter    mApiViewAdapter, mCategory;

    /**
     * Lists all base packets with the current base packet selected; if there is none, the first
     * packet is selected. With an empty Subscription.Packet.packets, packets[0] throws. Clicking a
     * packet opens PacketActivity, and cancelling the dialog refreshes the tab strip with id 30.
     */
    protected void selectBaseTariffs() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView    textView = dialogView.findViewById(R.id.title);
        textView.setText(getString(R.string.settings_packet_changed));
        ListVertical listVertical = dialogView.findViewById(R.id.listView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listVertical.setLayoutManager(mLayoutManager);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.setContentView(dialogView);
        // The window is resized only after show(), and both sizes go through GlobalVar.scaleVal.
        // The adapter is attached after the dialog is already visible.
        alertDialog.show();
        alertDialog.getWindow().setLayout(GlobalVar.scaleVal(1000), GlobalVar.scaleVal(600) );

        Subscription.Packet packets[] = Subscription.Packet.packets;
        long selectId = DataMain.instance().getBase() == null ? 0 : DataMain.instance().getBase().packet.getId();
        if (selectId == 0) selectId = packets[0].getId();

        mApiViewAdapter = new ApiViewAdapter<Subscription.Packet>(packets, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                if (bClick == FocusType.click){
                    final Intent myIntent = new Intent(WinTools.getActivity(), PacketActivity.class);
                    // The packet id is narrowed to int for the extra. PacketActivity is started
                    // from WinTools.getActivity(), so its result goes to that activity's
                    // onActivityResult, and this dialog stays open behind it.
                    myIntent.putExtra("packet_id",(int)item.getId());
                    WinTools.getActivity().startActivityForResult(myIntent, 0);
                }
            }
        },BaseTariffHolder.class,  selectId, true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callMain("updateSettingsData", 30, null);
            }
        });
        listVertical.setAdapter(mApiViewAdapter);
    }

    /**
     * Lists the add-on packets available for the current base packet, with the first one selected
     * at the start. The dialog is created first but shown only after the checks, so with no base
     * packet or an empty available array the method returns and nothing appears; the length check
     * also keeps packets[0] in range. Cancelling refreshes with id 31, and clicking a packet opens
     * PacketActivity as in selectBaseTariffs.
     */
    protected void selectSubTariffs(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView    textView = dialogView.findViewById(R.id.title);
        textView.setText(getString(R.string.settings_packets_changed));
        ListVertical listVertical = dialogView.findViewById(R.id.listView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listVertical.setLayoutManager(mLayoutManager);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.setContentView(dialogView);

        Subscription.Packet basePacket =  DataMain.instance().getBasePacket();
        if (basePacket == null)  return;
        Subscription.Packet packets[] = basePacket.available;
        if (packets.length == 0) return ;
        alertDialog.show();
        alertDialog.getWindow().setLayout(GlobalVar.scaleVal(1100), GlobalVar.scaleVal(600) );
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callMain("updateSettingsData", 31, null);
            }
        });

        mApiViewAdapter = new ApiViewAdapter<Subscription.Packet>(packets, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                if (bClick == FocusType.click){
                    final Intent myIntent = new Intent(WinTools.getActivity(), PacketActivity.class);
                    myIntent.putExtra("packet_id",(int)item.getId());
                    WinTools.getActivity().startActivityForResult(myIntent, 0);
                }
            }
        },SubTariffHolder.class,  packets[0].getId(), true);
        listVertical.setAdapter(mApiViewAdapter);
    }

    /**
     * The current format df is read before the adapter is built, to mark the first selected row. A
     * click acts only when it names a format other than the current one; clicking the current row
     * does nothing and the dialog stays open. On a change the format is stored, the list redrawn,
     * the dialog dismissed and a refresh sent with 0. Dismissing does not fire the cancel
     * listener, so the id-41 refresh runs only when the user backs out. No window size is set, so
     * the dialog keeps its default layout.
     */
    protected void selectDisplay(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView    textView = dialogView.findViewById(R.id.title);
        textView.setText(getString(R.string.settings_packets_scale));
        ListVertical listVertical = dialogView.findViewById(R.id.listView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listVertical.setLayoutManager(mLayoutManager);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.setContentView(dialogView);
        alertDialog.show();

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callMain("updateSettingsData", 41, null);
            }
        });

        final DisplayFormat df = DisplayFormat.displayType();

        mApiViewAdapter = new ApiViewAdapter<DisplayFormat>(DisplayFormat.list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                if (bClick == FocusType.click && item.getId() != DisplayFormat.displayType().getId()){
                    DisplayFormat.setDisplayFormat(item.getId());
                    if (mApiViewAdapter != null)
                        mApiViewAdapter.notifyDataSetChanged();
                    alertDialog.dismiss();
                    callMain("updateSettingsData", 0, null);
                }
            }
        },AspectRationHolder.class,  df.getId(), true);
        listVertical.setAdapter(mApiViewAdapter);
    }

    /**
     * Same flow as selectDisplay, for the stream type. Channel.Stream.streamType marks the first
     * selected row, a different choice is stored through setStreamType, rows are drawn by
     * StreamHolder, and backing out refreshes with id 40.
     */
    protected void selectStream() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView    textView = dialogView.findViewById(R.id.title);
        textView.setText(R.string.settings_stream);
        ListVertical listVertical = dialogView.findViewById(R.id.listView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listVertical.setLayoutManager(mLayoutManager);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.setContentView(dialogView);
        alertDialog.show();

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callMain("updateSettingsData", 40, null);
            }
        });

        final Channel.Stream.StreamType st =  Channel.Stream.streamType();

        mApiViewAdapter = new ApiViewAdapter<Channel.Stream.StreamType>(Channel.Stream.list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                if (bClick == FocusType.click && item.getId() != Channel.Stream.streamType().getId()){
                    Channel.Stream.setStreamType(item.getId());
                    if (mApiViewAdapter != null)
                        mApiViewAdapter.notifyDataSetChanged();
                    alertDialog.dismiss();
                    callMain("updateSettingsData", 0, null);
                }
            }
        },StreamHolder.class,  st.getId(), true);
        listVertical.setAdapter(mApiViewAdapter);

    }

    /**
     * Same flow for the parental access time. AgeTime.current marks the first selected row, and a
     * different choice is stored through setAgeTime with the id narrowed to int. Rows reuse
     * AspectRationHolder, and backing out refreshes with id 22.
     */
    protected void selectAgeTime() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView    textView = dialogView.findViewById(R.id.title);
        textView.setText(R.string.settings_age_time);
        ListVertical listVertical = dialogView.findViewById(R.id.listView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listVertical.setLayoutManager(mLayoutManager);
        dialog.setView(dialogView);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.setContentView(dialogView);
        alertDialog.show();

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callMain("updateSettingsData", 22, null);
            }
        });

        final AgeTime at =  AgeTime.current();

        mApiViewAdapter = new ApiViewAdapter<AgeTime>(AgeTime.list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                if (bClick == FocusType.click && item.getId() != AgeTime.current().getId()){
                    AgeTime.setAgeTime((int)item.getId());
                    if (mApiViewAdapter != null)
                        mApiViewAdapter.notifyDataSetChanged();
                    alertDialog.dismiss();
                    callMain("updateSettingsData", 0, null);
                }
            }
        },AspectRationHolder.class,  at.getId(), true);
        listVertical.setAdapter(mApiViewAdapter);
    }

    protected TextView mSupport, mVersion;

    /**
     * Binds the tab strip to settingsList with the first group (id 1) selected. The select
     * callback is empty, so tab clicks do nothing here; "page2" drives the highlight instead.
     * mTabList must already be assigned, which onCreate does before calling this.
     */
    protected void initTabs(){
        mCategory = new ApiViewAdapter<Settings>(settingsList, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {

            }
        }, SettingsHolder.class, settingsList[0].getId(), false);
        mTabList.setAdapter(mCategory);
    }

    protected PagerAdapter     pagerAdapter;
    /**
     * Created with the activity instance, so its posts run on the looper of the thread that built
     * it; it carries the delayed pageTask.
     */
    protected Handler   mHandler = new Handler();
    public ListHorizontal mTabList;

    /**
     * Builds the account label shown as property 12. By default the phone is formatted by
     * GlobalVar.maskedText with the mask pattern and labelled "Учетная запись: ". For login-type
     * auth that result is replaced: every occurrence of the app_pref string is removed from the
     * username and the rest is labelled "Договор: ", so that prefix followed by 12345 becomes
     * "Договор: 12345". The app_pref string is read through WinTools.getActivity(), not through
     * this instance.
     */
    protected String userName(){
        String  masked = "" + GlobalVar.maskedText("+0 (000) 000-00-00",Users.user.phone);
        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login){
            String prefix = WinTools.getActivity().getString(R.string.app_pref);
            masked = Users.user.username.replace(prefix, "");
            masked = "Договор: " + masked;
        } else
            masked = "Учетная запись: " + masked;
        return masked;
    }


    /**
     * Pager adapter with one page per settingsList group; each page is a SettingsFragment given
     * the group and its index.
     */
    private class SettingPagerAdapter extends FragmentPagerAdapter {
        SettingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The group is edited in place before it is handed to the fragment. On page 0, when
            // show_agreement is false, the profile group keeps only its entries at index 2 and 3:
            // the account row (12) and the remember-user checkbox (14). On page 1, when the user
            // has no sources, the balance row (32) at index 0 is dropped, leaving base tariff (30)
            // and extra packages (31). Pages 2 and 3 pass through unchanged.
            Settings s = settingsList[i];
            switch (i){
                case 0:
                    if (!getResources().getBoolean(R.bool.show_agreement)){
                        Settings.SettingsProperty[] pp = {s.settingsProperty[2], s.settingsProperty[3]};
                        s.setProperty(pp);
                    }
                    break;
                case 1:
                    if (Users.user.sources ==null || Users.user.sources.length == 0) {
                        Settings.SettingsProperty[] pp = {s.settingsProperty[1], s.settingsProperty[2]};
                        s.setProperty(pp);
                    }
                    break;
            }
            return SettingsFragment.newInstance(s, i);
        }

        @Override
        public int getCount() {
            return settingsList.length;
        }


    }

    /**
     * Pending tab-highlight runnable, kept so that a newer "page2" can cancel one still waiting.
     */
    protected Runnable pageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // mTabList must be found and given its horizontal layout manager before initTabs attaches
        // mCategory to it.
        mTabList = findViewById(R.id.mainTab);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mTabList.setLayoutManager(mLayoutManager);
        initTabs();

        pager = findViewById(R.id.pager);
        pagerAdapter = new SettingPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Page index i is reported as Settings id i+1, so page 0 gives id 1 (Профиль) and page 3
        // gives id 4 (Видео).
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                action("page2", i + 1, null);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        mSupport = findViewById(R.id.support);
        mVersion = findViewById(R.id.version);

        // The user's own provider, when known, replaces the network-wide one before the support
        // text is built.
        if (Users.user.provider != null)
            Users.network.provider = Users.user.provider;

        // Each support field falls back on its own to Users.network.default1, so a provider with a
        // URL but no email shows its own URL with the default email. Without a landing support
        // block, mSupport keeps its layout text.
        if (Users.network.provider != null && Users.network.provider.landing != null && Users.network.provider.landing.support != null){
                String s = getResources().getString(R.string.login_support,
                    Users.network.provider.landing.support.url == null ? Users.network.default1.support.url: Users.network.provider.landing.support.url,
                    Users.network.provider.landing.support.email == null ? Users.network.default1.support.email: Users.network.provider.landing.support.email,
                    Users.network.provider.landing.support.phone == null ? Users.network.default1.support.phone: Users.network.provider.landing.support.phone
            );
            mSupport.setText(s);
        }
                // The version line combines the package versionName, Users.network.remote and the
                // provider name, which stays empty when the user has no provider. If the package
                // lookup fails, the error is only printed and mVersion keeps its layout text.
                try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String providerName = "";
            if (Users.user.provider != null)
                providerName = Users.user.provider.name;
            String s = getResources().getString(R.string.login_app_info, pInfo.versionName, Users.network.remote, providerName);

            mVersion.setText(s);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Highlights the tab for id 1 at start, matching the pager's first page.
        call("page2", 1, null);

    }


    @Override
    public void call(String action, long newVal, JObject obj) {
        // The superclass handles the event first; this switch only adds the screen's own handling.
        super.call(action, newVal, obj);
        switch (action){

            case "updateSettingsData":
                // The whole tab strip is redrawn on every refresh; the id passed in (0, 22, 30,
                // 31, 40, 41 or 43) does not narrow it here.
                mCategory.notifyDataSetChanged();
                break;

            case "page2":
                Log.i(TAG, "page2" + newVal);
                // Any pending highlight is removed and a new one posted 10 ms later, so during
                // fast paging only the last page's highlight runs. The tab for id newVal is marked
                // active and every other group's tab inactive. Tabs with no current view holder
                // are skipped and are not updated in this pass.
                if (pageTask != null)
                    mHandler.removeCallbacks(pageTask);

                pageTask = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Page:" + newVal);

                        SettingsHolder  h = (SettingsHolder) mTabList.findViewHolderForItemId(newVal);
                        if (h != null)
                            h.settingsView(true);

                        for (Settings itm: settingsList)
                            if (newVal != itm.getId()) {
                                SettingsHolder  h1 = (SettingsHolder) mTabList.findViewHolderForItemId(itm.getId());
                                if (h1 != null)
                                    h1.settingsView(false);
                            }
                    }
                };
                mHandler.postDelayed(pageTask, 10);
                break;

            case "clickItem":
                switch ((int)newVal){
                    // Ids 10 and 11 both open AgreementActivity, and 11 adds the terms URL from
                    // Users.network. Id 12, the account row, opens DeviceActivity, whose result
                    // codes are handled in onActivityResult.
                    case 10:
                        startActivityForResult( new Intent(this, AgreementActivity.class),0);
                        break;
                    case 11:
                        final Intent intent = new Intent(this, AgreementActivity.class);
                        intent.putExtra("url", Users.network.terms);
                        startActivityForResult(intent, 0);
                        break;
                    case 12:
                            final Intent myIntent = new Intent(WinTools.getActivity(), DeviceActivity.class);
                            startActivityForResult(myIntent, 0);
                        break;

                    case 13:
                        // Clears the profile on the server. Success returns result code 3 and
                        // closes the screen; failure shows the server message only when one is
                        // present.
                        Device.device.clearProfile(new Device.loadDevice() {
                            @Override
                            public void onLoad(Device obj) {
                                setResult(3);
                                finish();
                            }
                            @Override
                            public void onError(int code, Message error) {
                                if (error != null)
                                    Toasty.error(SettingsActivity.this, error.error.message).show();
                            }
                        });
                        break;

                    case 14:
                        // Each toggle reads the stored flag, writes its negation, then refreshes
                        // the tabs. autologin defaults to false when unset; the other toggles use
                        // the one-argument getter, whose default comes from GlobalVar.
                        GlobalVar.GlobalVars().setPrefBoolean("autologin", !GlobalVar.GlobalVars().getPrefBoolean("autologin", false));
                        callMain("updateSettingsData", 0, null);
                        break;
                    case 20:
                        GlobalVar.GlobalVars().setPrefBoolean("ageAccess", !GlobalVar.GlobalVars().getPrefBoolean("ageAccess"));
                        callMain("updateSettingsData", 0, null);
                        break;
                    case 21:
                        GlobalVar.GlobalVars().setPrefBoolean("settingsAccess", !GlobalVar.GlobalVars().getPrefBoolean("settingsAccess"));
                        callMain("updateSettingsData", 0, null);
                        break;

                    // These rows open the matching dialog or password prompt; the list dialogs
                    // report back through "updateSettingsData" when they close.
                    case 22:
                        selectAgeTime();
                        break;
                    case 23:
                        changePassword();
                        break;

                    case 30:
                        selectBaseTariffs();
                        break;
                    case 31:
                        selectSubTariffs();
                        break;

                    case 40:
                        selectStream();
                        break;

                    case 41:
                        selectDisplay();
                        break;

                    case 42:
                        GlobalVar.GlobalVars().setPrefBoolean("player_type", !GlobalVar.GlobalVars().getPrefBoolean("player_type"));
                        callMain("updateSettingsData", 0, null);
                        break;

                    case 43://  Check Update
                        // Compares the server version with the bundled R.integer.ver. If the
                        // server version is newer, the confirm's BUTTON_NEGATIVE starts the update
                        // and any other button closes this screen. A failed update shows an error
                        // whose button also closes it, and a successful one gets no handling here.
                        // When there is no newer version, or the check fails, an alert is shown
                        // and its button refreshes with id 43.
                        App.checkUpdate(new App.AppLoader() {
                            @Override
                            public void onLoad(final App obj) {
                                if (obj.version > getResources().getInteger(R.integer.ver)){
                                    WinTools.confirm3(WinTools.getActivity(), getString(R.string.app_update_title), getString(R.string.app_update_message, obj.version, 	getResources().getInteger(R.integer.ver)),
                                            getString(R.string.app_update), getString(R.string.NO), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_NEGATIVE){ //  Start update
                                                Log.i (TAG, "Start Update");

                                                obj.update(new App.AppUpdate() {
                                                    @Override
                                                    public void onComplete(boolean res) {
                                                        if (!res)
                                                            WinTools.alert( getString(R.string.title_error), getString(R.string.error_update), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                            }
                                                        });
                                                    }
                                                });
                                            } else finish();
                                        }
                                    });
                                } else WinTools.alert( getString(R.string.updateApp), getString(R.string.updateAppNo), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callMain("updateSettingsData", 43, null);
                                    }
                                });
                            }

                            @Override
                            public void onError(int code, Message error) {
                                WinTools.alert( getString(R.string.updateApp), getString(R.string.error_update), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callMain("updateSettingsData", 43, null);
                                    }
                                });
                            }
                        });
                        break;
                }
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-up and other actions go straight to the
        // default dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        // Back closes the screen directly, without setting a result code.
        if (GlobalVar.isBack(event)) {
            finish();
            return true;
        }
        switch(event.getKeyCode()) {
            // Moving left or right clears the static ApiViewAdapter.activeAdapter, shared by all
            // adapters, before the default dispatch moves focus.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                ApiViewAdapter.activeAdapter = null;
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Local logout used for child result 1. It clears the stored device id and returns result 2
     * without a server call, the same ending as a successful exitApp.
     */
    protected void quitApp(){
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
        setResult(2);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only resultCode is checked, and every child here is started with request code 0. Code 1
        // logs out, 4 refreshes the tabs, and other codes are ignored.
        switch (resultCode){
            case 1:  //  Quit app
                quitApp();
                break;

            case 4: //  Settings
                callMain("updateSettingsData", 0, null);
                break;
        }
    }
}
