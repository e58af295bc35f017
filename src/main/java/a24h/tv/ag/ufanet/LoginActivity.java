/*
 * Runs phone-and-code sign-in on top of Login2Activity. startEnter and showEnter lay out the main
 * area and show the authorization fragment. enterCode saves the typed phone and swaps in the
 * inherited loginCodeFragment. login sends phone and code to Auth.login, registers the device,
 * then calls auth(). The authorizationFragment field is assigned only in startEnter within this
 * class, and showEnter, enterCode and login all read it, so they rely on startEnter having run
 * first.
 */
package a24h.tv.ag.ufanet;

import ag.a24h.Login2Activity;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.v4.login.fragment.AuthorizationFragment;
import ag.common.tools.GlobalVar;

import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

public class LoginActivity extends Login2Activity {
    protected AuthorizationFragment authorizationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The auth type is set to login at creation, and enterCode sets it again before showing
        // the code screen.
        GlobalVar.GlobalVars().setAuthType(GlobalVar.AuthType.login);
    }

    @Override
    protected void startEnter() {
        authorizationFragment = new AuthorizationFragment();

        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        View v = findViewById(R.id.MainView);
        // The main view gets a left margin of scaleVal(300) only when its layout params support
        // margins; any other params type is left unchanged.
        if(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            v.requestLayout();
        }
        findViewById(R.id.splash).setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.MainView, authorizationFragment).commit();

        // fragment commit() runs asynchronously, so focus is requested 100 ms later, once the
        // fragment has had time to attach its views.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                authorizationFragment.focus();
            }
        }, 100);
    }

    @Override
    protected void enterCode() {
        String phone = authorizationFragment.getPhone();
        // The phone number is stored under "phone24h" before the code fragment replaces the phone
        // entry screen.
        GlobalVar.GlobalVars().setPrefStr("phone24h", phone);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        GlobalVar.GlobalVars().setAuthType(GlobalVar.AuthType.login);
        fragmentTransaction.replace(R.id.MainView, loginCodeFragment).commit();
    }

    @Override
    protected void showEnter() {
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);
        View v = findViewById(R.id.MainView);
        if(v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(GlobalVar.scaleVal(300), 0, 0, 0);
            v.requestLayout();
        }
        findViewById(R.id.splash).setVisibility(View.GONE);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.MainView, authorizationFragment).commit();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                authorizationFragment.focus();
            }
        }, 100);
    }

    @Override
    public void login() {
        String phone = authorizationFragment.getPhone();
        String password = loginCodeFragment.getCode();
        // Two steps run in order: getting a token, then Device.add with the inherited device_id.
        // The returned device id is saved as "device_id_24h" before auth() runs, and a failure at
        // either step shows the error and skips auth().
        Auth.login(phone, password, new Auth.accessToken() {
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
}
