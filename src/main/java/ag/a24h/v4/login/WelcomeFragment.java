/*
 * Shows a welcome screen whose single Next button works in two steps. The first press swaps the
 * main panel for a caption and text taken from the network settings, and the second press raises
 * backCode. Back raises startEnter. Focus is put on Next when the view is built and again when the
 * fragment is attached with its view already present.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.BaseFragment;
import ag.common.tools.GlobalVar;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WelcomeFragment extends BaseFragment {

    protected TextView wellcameText;
    protected TextView wellcameCaption;
    /**
     * True until Next is first pressed; it switches Next from revealing the text to leaving the
     * screen.
     */
    protected boolean bFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_welcome, container, false);
        init();
        wellcameText = mMainView.findViewById(R.id.wellcameText);
        wellcameCaption = mMainView.findViewById(R.id.wellcameCaption);
        mMainView.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bFirst) {
                    bFirst = false;
                    wellcameText.setVisibility(View.VISIBLE);
                    mMainView.findViewById(R.id.wellcameMain).setVisibility(View.GONE);
                    // With no provider, the default login texts are set as plain text. With a
                    // provider, its landing login title and description are parsed as HTML; a
                    // provider without landing login data leaves both views as the layout set
                    // them.
                    if (Users.network.provider == null) {
                        wellcameCaption.setText(Users.network.default1.login.title);
                        wellcameText.setText(Users.network.default1.login.description);
                    } else if (Users.network.provider.landing != null && Users.network.provider.landing.login != null) {
                        Spanned sp = Html.fromHtml(Users.network.provider.landing.login.title);
                        wellcameCaption.setText(sp);
                        sp = Html.fromHtml(Users.network.provider.landing.login.description);
                        wellcameText.setText(sp);
                    }
                } else
                    action("backCode", 0);
            }
        });
        mMainView.findViewById(R.id.btnNext).requestFocus();
        return mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // Only key-down is handled, so the Back release is not consumed here.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.GlobalVars().isBack(event)) {
                action("startEnter", 0);
                res = true;
            }
        }
        return res;
    }

    protected void showProvideMessage() {
    }

    @Override
    public void onAttach(Context act) {
        super.onAttach(act);
        // mMainView is set only after onCreateView has run, so this applies when the fragment is
        // attached again with its view kept, and focus returns to Next.
        if (mMainView != null) {
            mMainView.findViewById(R.id.btnNext).requestFocus();
        }
    }
}
