/*
 * Drives the login screen from start-up until the main screen opens, keeping its progress in
 * shared statics (HTTPTransport.api, Auth.currentToken, Device.device, Profiles.current) and in
 * preferences such as "device_id_24h". onCreate schedules network(), which looks up the client's
 * network and provider and may switch the API base to a provider proxy and look up again before
 * calling auth(). auth() signs in with a saved device id, or looks one up by serial, then runs
 * checkUpdate() and startApp(), which leads either to profile selection or straight to
 * startApplication() and start(), which opens Main2Activity. A device with no account goes through
 * the phone entry, agreement, code and login() steps, and these re-enter auth() once a device id
 * is stored. Fragments and callbacks move between steps by action names, which call() dispatches.
 */
package ag.a24h;

import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.common.BaseFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Common;
import ag.a24h.tools.DataMain;
import ag.a24h.v4.login.LoginCodeFragment;
import ag.a24h.v4.login.LoginPhoneFragment;
import ag.a24h.v4.login.ProfileFragment;
import ag.a24h.v4.login.ProfileTypeFragment;
import ag.a24h.v4.login.WelcomeFragment;
import ag.a24h.v4.login.fragment.PhotoFragment;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.receive.Receive;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.List;

public class Login2Activity extends EventsActivity {

    /**
     * Log tag for every message this activity writes, apart from the "globalSearch" lines in
     * start().
     */
    public static final String TAG = Login2Activity.class.getSimpleName();

    /**
     * Shows the app version, client IP and provider name; filled with placeholders in onCreate and
     * with real values once network() loads.
     */
    protected TextView mVersion;
    protected LoginPhoneFragment loginPhoneFragment;
    protected LoginCodeFragment loginCodeFragment;
    protected ProfileFragment profileFragment;
    protected ProfileTypeFragment profileTypeFragment;
    /**
     * The platform ANDROID_ID of this device; registered with Device.add after a password login or
     * result code 4.
     */
    protected String device_id;
    /**
     * Time in ms of the last network error toast shown, used by networkError() to rate-limit
     * toasts; starts at 0, so the first error always shows.
     */
    long networkErrorTime = 0;


    /**
     * Time in ms at which sendPassword() last asked for a code to be sent.
     */
    public long nSendTime = 0;
    /**
     * When non-null, a Back key press in dispatchKeyEvent dismisses this dialog and clears the
     * field instead of passing Back on.
     */
    protected ProgressDialog mProgressDialog;
    /**
     * Guards startApplication() so the data load and the switch to the main screen run at most
     * once per activity instance.
     */
    protected boolean bStartApplication = false;

    /**
     * Static, so its value is shared by every instance of this activity; it picks the 1000 ms
     * start-up delay in onCreate and lets startApp() auto-login.
     */
    static public boolean bFirstStart = true;

    /**
     * на случай потери соединения выводим сообщение об ошибке
     */
    protected void networkError() {
        // At most one toast in any 5000 ms window: errors at 0, 3000 and 6000 ms give toasts at 0
        // and 6000 only.
        if (System.currentTimeMillis() - networkErrorTime > 5000) {
            networkErrorTime = System.currentTimeMillis();
            Toasty.error(this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        mVersion = findViewById(R.id.version);

        ((a24hApplication) getApplication()).memory("create");

        Receive.startMainThread();

        ((a24hApplication) getApplication()).memory("Receive");

        // Until network() answers, the info line shows the version with the emptyIP placeholder
        // and an empty provider name.
        mVersion.setText(getString(R.string.login_app_info, version(), getString(R.string.emptyIP), ""));

        device_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.i(TAG, "device_id:"+device_id);

        loginPhoneFragment = new LoginPhoneFragment();
        ((a24hApplication) getApplication()).memory("LoginPhone");

        loginCodeFragment = new LoginCodeFragment();
        ((a24hApplication) getApplication()).memory("LoginCode");

        // The delay is 1000 ms while bFirstStart is true and 0 otherwise; the Handler posts to
        // this thread's looper, so network() runs on the UI thread after onCreate returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                network();
            }
        }, bFirstStart ? 1000 : 0);
    }

    /**
     * Returns the installed versionName, or "1.10" if the package lookup throws
     * NameNotFoundException.
     */
    protected String version() {
        String ver = "1.10";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ver;
    }

    /**
     * Clears Auth.currentToken so that sign-in starts over, then loads network and provider info;
     * every error path retries this method.
     */
    protected void network() {

        Auth.currentToken = null;

        Users.network(new Users.NetworkLoad() {
            @Override
            public void onError(int code, Message message) {
                // The OK button calls network() again, so a failing lookup repeats for as long as
                // the user confirms the alert.
                WinTools.alert(getString(R.string.message_error), message.error.message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        network();
                    }

                });
            }

            @Override
            public void onLoad(Users.Network obj) {

                ((ImageView) findViewById(R.id.splash)).setImageResource(R.drawable.splash_big);

                Log.i(TAG,"ip:"+obj.remote);

                if (obj.provider != null) {
                    mVersion.setText(getString(R.string.login_app_info, version(), obj.remote, obj.provider.name));

                    Log.i(TAG,"provider:"+obj.provider.name);

                    //Change domain
                    if (obj.provider.proxy != null && !obj.provider.proxy.isEmpty()) {
                        // With a proxy P the API base becomes P + "v2/". If that differs from the
                        // current base, network() runs again against it and returns early, so
                        // auth() runs only once, on the pass where the base already matches.
                        String apiUrl = obj.provider.proxy + "v2/";

                        if (!apiUrl.equals(HTTPTransport.api)) {
                            HTTPTransport.api = apiUrl;
                            network();
                            return;
                        }
                    }
                }

                // auth() starts its own request here; the info and support texts below are filled
                // while that request is in flight.
                auth();
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String info = getResources().getString(R.string.login_app_info, pInfo.versionName, obj.remote, (obj.provider == null ? "" : obj.provider.name));

                    ((TextView) findViewById(R.id.ipVal)).setText(info);
                    // Null default support fields become "" so the support text shows blanks
                    // rather than "null"; these values also serve as fallbacks for the provider's
                    // fields.
                    if (obj.default1.support.url == null) obj.default1.support.url = "";
                    if (obj.default1.support.email == null) obj.default1.support.email = "";
                    if (obj.default1.support.phone == null) obj.default1.support.phone = "";

                    String sSupport = getResources().getString(R.string.login_support, obj.default1.support.url, obj.default1.support.email, obj.default1.support.phone);
                    // A provider landing support block overrides field by field: a null provider
                    // url, email or phone keeps the default value for that field alone.
                    if (obj.provider != null && obj.provider.landing != null && obj.provider.landing.support != null) {
                        sSupport = getResources().getString(R.string.login_support,
                                (obj.provider.landing.support.url == null ? obj.default1.support.url : obj.provider.landing.support.url),
                                (obj.provider.landing.support.email == null ? obj.default1.support.email : obj.provider.landing.support.email),
                                (obj.provider.landing.support.phone == null ? obj.default1.support.phone : obj.provider.landing.support.phone));
                    }
                    ((TextView) findViewById(R.id.support)).setText(sSupport);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Skips profile selection only when the device already has a profile, this is the first start,
     * and the "autologin" preference is true (default false); in that case the device profile
     * becomes Profiles.current.
     */
    protected void startApp() {
        if (Device.device.profile != null && bFirstStart && GlobalVar.GlobalVars().getPrefBoolean("autologin", false)) {
            Profiles.current = Device.device.profile;
            callMain("startApplication", 0, null);
        } else
            enterProfile();
    }

    /**
     * запустить проверку обновления
     * если есть новая, то отобразиться сообщение с предложением обновиться
     */
    protected void checkUpdate() {
        // Compares the server's version number with R.integer.ver. When the server version is
        // higher it asks about an update; otherwise, or on any lookup error, it goes on to
        // startApp().
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App obj) {
                if (obj.version > getResources().getInteger(R.integer.ver)) {
                    WinTools.confirm3(WinTools.getActivity(), getString(R.string.app_update_title),
                            getString(R.string.app_update_message, obj.version, getResources().getInteger(R.integer.ver)),
                            getString(R.string.app_update), getString(R.string.NO), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The BUTTON_NEGATIVE answer starts the update; any other
                                    // answer goes on to startApp().
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        Log.i(TAG, "Start Update");

                                        obj.update(new App.AppUpdate() {
                                            @Override
                                            public void onComplete(boolean res) {
                                                // Only a failed update shows an alert, whose OK
                                                // continues with startApp(); a successful one does
                                                // nothing more here.
                                                if (!res) {
                                                    WinTools.alert(getString(R.string.title_error), getString(R.string.error_update), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            startApp();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else
                                        startApp();
                                }
                            });
                } else
                    startApp();
            }

            @Override
            public void onError(int code, Message message) {
                startApp();
            }
        });

    }

    /**
     * Shows the welcome screen 100 ms after the call: it reveals the info bar, replaces MainView
     * with a new WelcomeFragment, hides the splash and sets a 300 left margin. A further 100 ms
     * later it focuses btnNext, checking for null because that view may not exist yet.
     */
    protected void startEnter() {

        new Handler().postDelayed(new Runnable() {//Do something after 100ms
            @Override
            public void run() {
                findViewById(R.id.infoBar).setVisibility(View.VISIBLE);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                WelcomeFragment wf = new WelcomeFragment();
                fragmentTransaction.replace(R.id.MainView, wf).commit();

                findViewById(R.id.splash).setVisibility(View.GONE);

                showMargin(300);
                new Handler().postDelayed(new Runnable() {//Do something after 100ms
                    @Override
                    public void run() {
                        if (findViewById(R.id.btnNext) != null)
                            findViewById(R.id.btnNext).requestFocus();
                    }
                }, 100);

            }

        }, 100);
    }

    /**
     * автоматическая авторизация
     */
    protected void auth() {
        ((a24hApplication) getApplication()).memory("auth");

        // An empty saved id means this device has not been linked yet, so it is first looked up by
        // serial, if that is enabled.
        String savedDeviceId = GlobalVar.GlobalVars().getPrefStr("device_id_24h", "");
        if (savedDeviceId.equals("")) {
            String device_serials = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Log.i(TAG,"check_serials:"+getResources().getBoolean(R.bool.check_serials));
            // With check_serials on, the device is looked up by its ANDROID_ID. On success the
            // returned id is saved and auth() runs again, taking the saved-id branch this time. A
            // 401 leads to the welcome screen and any other error is shown.
            if (getResources().getBoolean(R.bool.check_serials)) {
                Auth.serials(device_serials, new Auth.accessToken() {
                    @Override
                    public void onLoad(Auth.Token obj) {
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", obj.device.id);
                        auth();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (code == 401)
                            callMain("startEnter", 0, null);
                        else
                            showError(message);
                    }
                });
             } else
                 callMain("startEnter", 0, null);

        } else {
            // Signs in with the saved id. On success it stores the device globally, calls
            // Users.self(null) and continues with checkUpdate().
            Auth.device(savedDeviceId, new Auth.accessToken() {
                @Override
                public void onError(int code, Message message) {
                    // Other codes only show the error, as the serial lookup does.
                    switch (code) {
                        case 401:
                            callMain("startEnter", 0, null);
                            break;

                        // 403 means the device is blocked: exitEnter() shows the server message
                        // and closes this activity.
                        case 403://утройство заблокировано
                            exitEnter(message);
                            break;

                        default:
                            showError(message);
                            break;
                    }
                }

                @Override
                public void onLoad(Auth.Token obj) {
                    Device.device = obj.device;
                    Users.self(null);

                    checkUpdate();
                    Log.i(TAG, "Access granted");
                }
            });
        }

    }

    /**
     * Requests the profile list by action name; call() maps "selectProfile" to selectProfile().
     */
    protected void enterProfile() {
        callMain("selectProfile", 0, null);
    }

    /**
     * устройство заблокировано
     *
     * @param message - объект с сообщением
     */
    protected void exitEnter(Message message) {
        // The activity finishes only when the alert is confirmed, and the alert text comes from
        // message.error.message.
        WinTools.alert(getString(R.string.message_error), message.error.message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume start");
        // On every resume this activity is registered again with GlobalVar and WinTools, and
        // restoreView() runs afterwards.
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets only the left margin of MainView, scaled through GlobalVar.scaleVal; if the layout
     * params carry no margins, nothing changes.
     */
    protected void showMargin(int margin) {

        View v = findViewById(R.id.MainView);

        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(GlobalVar.scaleVal(margin), 0, 0, 0);
            v.requestLayout();
        }

    }

    /**
     * Goes back to phone entry, reached through the "backCode" action. It sets the same 300 left
     * margin and hides the splash like startEnter, but it reuses the loginPhoneFragment instance
     * and does so at once, not after a delay.
     */
    protected void showEnter() {

        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);

        View v = findViewById(R.id.MainView);

        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            v.requestLayout();
        }

        findViewById(R.id.splash).setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.MainView, loginPhoneFragment).commit();

        new Handler().postDelayed(new Runnable() {//Do something after 100ms
            @Override
            public void run() {
                // Focus is requested 100 ms after the commit, once the replaced fragment has had a
                // chance to attach.
                loginPhoneFragment.focus();
            }

        }, 100);
    }

    /**
     * зайти в профиль с использованием пароля
     */
    public void login() {

        // Takes the phone and the code from the two login fragments. A token success then
        // registers device_id; the returned id is saved and auth() reruns through the saved-id
        // branch.
        String phone = loginPhoneFragment.getPhone();
        String password = loginCodeFragment.getCode();

        Auth.token(phone, password, new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token obj) {

                Device.add(device_id, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device obj) {
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", obj.id);
                        auth();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        showError(message);
                    }
                });

            }

            @Override
            public void onError(int code, Message message) {
                showError(message);
            }
        });

    }

    /**
     * если телефон не заблокирован, то посылаем код на этот телефон, если телефон новый, то регситрируем его
     */
    protected void sendPassword() {
        // Keeps only the digits, so "+7 (900) 123-45-67" becomes "79001234567"; this digit string
        // is stored under "phone" and sent.
        final String phone = loginPhoneFragment.getPhone().replaceAll("[^0-9]+", "");
        nSendTime = System.currentTimeMillis();

        GlobalVar.GlobalVars().setPrefStr("phone", phone);

        // A success needs no action here. A 403 ends the activity through exitEnter. Any other
        // error tries to create a user with that phone, and after a successful create the code
        // request is repeated.
        Auth.otps(phone, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String v) {

            }

            @Override
            public void onError(int code, Message message) {
                switch (code) {
                    case 403://утройство заблокировано
                        exitEnter(message);
                        break;

                    default:
                        Users.create(phone, new Users.UserLoad() {
                            @Override
                            public void onLoad(Users obj) {
                                sendPassword();
                            }

                            @Override
                            public void onError(int code, Message message) {
                                showError(message);
                            }
                        });

                        break;
                }
            }
        });

    }

    /**
     * отобразить 5 секунд сообщение об ошибке
     *
     * @param message
     */
    public void showError(Message message) {
        // A null message is ignored. Otherwise the text is shown in the errorMessage panel, which
        // is hidden again 5000 ms after this call.
        if (message != null) {
            findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.message)).setText(message.error.message);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.errorMessage).setVisibility(View.GONE);
                }
            }, 5000);
        }
    }

    /**
     * обрабатывам нажатие клавишь, перенаправляем все фрагментам на визуальном экране
     * если фрагмент не определяет действия, то передаем на основную программу
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up and other non-down events go straight to the framework. A key-down is offered to
        // each BaseFragment in order, and once one returns true the later fragments are not asked,
        // because of the short-circuit check.
        boolean fCall = false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            fCall = super.dispatchKeyEvent(event);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();

            List<Fragment> list = fragmentManager.getFragments();
            if (list != null)
                for (Fragment obj : list)
                    if (obj instanceof BaseFragment) {
                        if (fCall || ((Common) obj).dispatchKeyEvent(event))
                            fCall = true;
                    }

            // Back with an open progress dialog only closes the dialog; otherwise the framework
            // gets the event unless a fragment has already used it.
            if (GlobalVar.isBack(event) && mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                fCall = true;

            } else if (fCall || super.dispatchKeyEvent(event)) {
                fCall = true;
            }
        }
        return fCall;
    }

    /**
     * взываем функцио отображения окна с профилями
     */
    protected void selectProfile() {
        // Opens a new ProfileFragment at full width, with zero margins and the info bar hidden.
        // commitAllowingStateLoss lets this run even after the activity state has been saved, for
        // example from a delayed callback.
        findViewById(R.id.splash).setVisibility(View.GONE);

        profileFragment = new ProfileFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.MainView, profileFragment).commitAllowingStateLoss();

        findViewById(R.id.infoBar).setVisibility(View.GONE);

        View v = findViewById(R.id.MainView);
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            v.requestLayout();
        }
        profileFragment.loadMain();
    }

    /**
     * запускаем фрагмет отображения фотографии
     *
     * @param obj
     */
    protected void createPhoto(JObject obj) {

        // The object must be a Profiles, otherwise the cast throws ClassCastException.
        PhotoFragment photoFragment = PhotoFragment.newInstance((Profiles) obj);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.MainView, photoFragment).commit();
    }

    /**
     * взываем функцио заведеения нового профиля
     */
    protected void createProfile() {

        // Opens a new ProfileTypeFragment at full width and then asks it to load its data.
        profileTypeFragment = new ProfileTypeFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.MainView, profileTypeFragment).commit();

        View v = findViewById(R.id.MainView);
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            v.requestLayout();
        }
        profileTypeFragment.load();
    }


    /**
     * Shows the splash and loads the main data once. Only a successful load moves on to start();
     * info text and errors go to the error panel and leave the flag set.
     */
    protected void startApplication() {
        ((a24hApplication) getApplication()).memory("startApplication");

        if (!bStartApplication) {
            bStartApplication = true;

            findViewById(R.id.splash).setVisibility(View.VISIBLE);

            DataMain.instance().load(new DataMain.Loader() {
                @Override
                public void onLoad() {
                    start();
                }

                @Override
                public void onInfo(String message) {
                    // A plain info string is wrapped in a Message so that showError() can show it
                    // like a server error.
                    Message msg = new Message();
                    msg.error = new Message.Error(message);
                    showError(msg);
                }

                @Override
                public void onError(int code, Message message) {
                    showError(message);
                }
            });
        }
    }


    /**
     * переходим на основную интерактив програмы
     */
    protected void start() {
        ((a24hApplication) getApplication()).memory("start");
        Log.i("globalSearch", "hasGlobalSearchIntent");

        // Builds the intent for Main2Activity from the intent that launched this activity.
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        String action = intent.getStringExtra("action");
        Intent myIntent = new Intent(this, Main2Activity.class);

        // A launch with extra action "start" is passed on with its "video" id, which defaults to 0
        // when missing.
        if (action != null && action.equals("start")) {
            myIntent.setAction("start");
            Log.i(TAG, "start:" + intent.getLongExtra("video", 0));
            myIntent.putExtra("video", intent.getLongExtra("video", 0));
        }

        String globalSearch = getString(R.string.global_search);
        Log.i("globalSearch:", intentAction == null ? "null" : intentAction);

        // When the launch action equals R.string.global_search, ignoring case, the action and its
        // data URI are forwarded. A null action never matches, because equalsIgnoreCase(null)
        // returns false.
        if (globalSearch.equalsIgnoreCase(intentAction)) {
            Uri intentData = intent.getData();
            myIntent.setAction(intentAction);
            myIntent.setData(intentData);
        }

        startActivity(myIntent);
        // Finishing removes the login screen, so Back from the main screen does not return here.
        finish();
    }

    /**
     * между фрагментам и активити потоком
     *
     * @param action
     * @param newVal
     * @param obj
     */
    @Override
    public void call(String action, long newVal, JObject obj) {
        // The parent handler sees every action first; names not listed below need no further
        // handling here.
        super.call(action, newVal, obj);
        switch (action) {
            case "networkError":
                networkError();
                break;
            case "createPhoto":
                createPhoto(obj);
                break;

            case "startEnter":
                startEnter();
                break;

            case "exitApp":
                finish();
                break;

            case "addNewProfile":
                createProfile();
                break;

            case "startApplication":
                startApplication();
                break;

            case "backCode":
                showEnter();
                break;

            case "EnterPhone":
                // Phone entry first shows AgreementActivity with request code 0; onActivityResult
                // acts on the result code it returns.
                startActivityForResult(new Intent(this,AgreementActivity.class),0);

                break;

            case "EnterPhone2":
                // Sends the code request, saves the entered phone minus its first character under
                // "phone24h" ("+79001234567" becomes "79001234567"), and shows the code fragment.
                // getPhone() must return at least one character, or substring(1) throws.
                sendPassword();
                String phone = loginPhoneFragment.getPhone();
                GlobalVar.GlobalVars().setPrefStr("phone24h", phone.substring(1));

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(R.id.MainView, loginCodeFragment).commit();
                break;

            case "EnterCode":
                enterCode();
                break;

            case "sendPassword":
                sendPassword();
                break;

            case "enter":
                login();
                break;

            case "selectProfile":
            // Leaving profile creation returns to the same profile list as "selectProfile".
            case "ExitCreateProfile":
                selectProfile();
                break;
        }
    }

    /**
     * Goes through the same "EnterPhone" action name that call() maps to the agreement screen.
     */
    protected void enterCode() {
        action("EnterPhone", 0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the result code, not the request code: 1 closes the app, 2 continues to
        // code entry, 3 shows a photo, and 4 registers the device and signs in.
        switch (resultCode) {
            case 1://закрыть приложение
                finish();
                break;
            case 2:
                call("EnterPhone2",0,null);
                break;

            case 3:
                // "loadAvatar" reaches only super.call, because this class's switch has no case
                // for it.
                call("loadAvatar", 0, null);

                // Result 3 needs a non-null intent with a Bitmap under the "data" extra; that
                // bitmap replaces the splash image.
                Bitmap mphoto = (Bitmap) data.getExtras().get("data");
                ((ImageView) findViewById(R.id.splash)).setImageBitmap(mphoto);
                break;

            case 4://идентификация пользователя
                Device.add(device_id, new Device.loadDevice() {
                    @Override
                    public void onLoad(Device obj) {
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", obj.id);
                        auth();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        showError(message);
                    }
                });
                break;
        }
    }
}
