/*
 * Collects a phone number from a row of on-screen digit buttons or from hardware number keys. Both
 * input paths raise "addChar" or "delChar" actions, and onEvent handles those names by editing
 * mValue. After each edit, showText redraws the masked number and enableState decides whether the
 * next button is enabled and focused. The number's length, its mask and right-alignment mode come
 * from app resources, and the number stored in preferences is the starting value. The next button
 * raises "EnterCode" once the number passes the length check, and back raises "startEnter".
 */
package ag.a24h.v4.login.fragment;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AuthorizationFragment extends BaseFragment {
    public ImageButton btDel;
    protected ApiViewAdapter mChars;
    protected ListHorizontal mNumsButton;
    /**
     * Digits typed so far, without mask characters or alignment zeros; onEvent stops appending
     * once it reaches app_auth_len.
     */
    protected String mValue = "";
    protected TextView mTextView, mTextView2;
    /**
     * True when app_auth_align is 1: missing leading digits count as zeros, so a short number is
     * still accepted.
     */
    protected boolean bAlign = false;
    protected int nLen = 0; // длина номера телефона
    boolean bFirstFocus = true;

    /**
     * Returns mValue left-padded with zeros up to nLen in aligned mode; for example nLen 10 and
     * mValue "12345" give "0000012345". A value already nLen or longer is returned unchanged,
     * because the loop then runs zero times.
     */
    public String getPhone() {
        String s;
        if (bAlign) {
            String res = "";
            for (int i = 0; i < nLen - mValue.length(); i++)
                res += "0";
            s = res + mValue;
        } else
            s = mValue;
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_authorization, container, false);
        init();

        bAlign = getResources().getInteger(R.integer.app_auth_align) == 1;
        nLen = getResources().getInteger(R.integer.app_auth_len);
        mTextView = (TextView) mMainView.findViewById(R.id.value);
        mTextView2 = (TextView) mMainView.findViewById(R.id.value2);
        // The keypad opens with the number saved under the "phone24h" preference.
        mValue = GlobalVar.GlobalVars().getPrefStr("phone24h");

        ((RelativeLayout) mMainView.findViewById(R.id.textPhone)).getLayoutParams().width = GlobalVar.scaleVal(getResources().getInteger(R.integer.app_auth_width));

        mNumsButton = (ListHorizontal) mMainView.findViewById(R.id.numsButton);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), ListHorizontal.HORIZONTAL, false);
        mNumsButton.setLayoutManager(mLayoutManager);

        // Keypad model: eleven items whose ids equal the digit they type (1 to 9, then 0), plus
        // "<" with id -1. The select handler relies on this, sending the id itself as the digit
        // and treating any negative id as delete.
        Simple[] list = new Simple[11];

        String[] aNum = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};

        for (int i = 0; i < aNum.length; i++) {
            // Anonymous Simple whose getId returns the id field set just below.
            list[i] = new Simple() {
                @Override
                public long getId() {
                    return this.id;
                }
            };
            list[i].name = aNum[i];
            list[i].id = i + 1;
            if (aNum[i].equals("0"))
                list[i].id = 0;
            if (aNum[i].equals("<"))
                list[i].id = -1;
        }

        // The adapter is given list[0]'s id, which is 1, the "1" key.
        mChars = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                // An unselected button whose focus the adapter takes over (updateFocus returns
                // true) does nothing more; otherwise only a click, not a focus change, edits the
                // number.
                if (!view.isSelected() && mChars.updateFocus()) ;
                else if (bClick == FocusType.click) {
                    if (item.getId() >= 0)
                        action("addChar", item.getId());
                    else
                        action("delChar", item.getId());
                }
            }
        }, NumberHolders.class, list[0].getId(), false);

        mNumsButton.setAdapter(mChars);

        // Exit finishes the whole hosting activity, not just this fragment.
        mMainView.findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();

            }
        });

        mMainView.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-digits are stripped before the length check; in aligned mode any length
                // passes, since getPhone pads short numbers to nLen.
                String phone = getPhone().replaceAll("[^0-9]+", "");
                if (getResources().getInteger(R.integer.app_auth_align) == 1
                        || phone.length() == getResources().getInteger(R.integer.app_auth_len))
                    action("EnterCode", 0);
                else
                    WinTools.alert(getResources().getString(R.string.title_error)
                            , getResources().getString(R.string.error_invalid_account)
                            , new DialogInterface.OnClickListener() {
                                // The dialog's button handler does nothing, so the typed number is
                                // left for editing.
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }
                    );
            }
        });

        // Draws the initial, possibly prefilled, number and sets the next button before the view
        // is returned.
        showText();
        enableState(true);
        return mMainView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean focus() {
        // Focuses the keypad while the number is not six digits long, and the next button when it
        // is. It returns that button's requestFocus result in the second case; otherwise it runs
        // enableState(true) and returns false.
        if (mMainView != null)
            mMainView.requestFocus();
        if (mValue.length() != 6) {
            if (mNumsButton != null)
                mNumsButton.requestFocus();
        } else if (mMainView.findViewById(R.id.nextButton) != null) {
            return mMainView.findViewById(R.id.nextButton).requestFocus();
        }
        enableState(true);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // Only key-down events are acted on; every other event returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.GlobalVars().isBack(event)) {
                action("startEnter", 0);
                res = true;
            } else
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                        // Android's KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting
                        // KEYCODE_0 yields the digit; for example KEYCODE_7 gives 7.
                        action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                        res = true;
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        // Hardware delete sends value 0; onEvent does not read the value for
                        // delChar.
                        action("delChar", 0);
                        res = true;
                        break;
                }
        }
        return res;
    }

    /**
     * Builds two strings from the mask resource, in which every "0" is a digit slot. filledText
     * holds the mask only up to the last typed digit, while maskText holds the whole mask with
     * typed digits in their slots. With mask "0-00" and mValue "1", filledText is "1-" and
     * maskText is "1-00".
     */
    protected void showText() {
        String mMask = getString(R.string.app_auth_mask);
        String filledText = "";
        String maskText = "";
        int z = 0;
        int n = 0;
        int nStart;
        // right-aligned input: fill the leading digit slots of the mask with zeros
        if (getResources().getInteger(R.integer.app_auth_align) == 1
                && (nStart = getResources().getInteger(R.integer.app_auth_len) - mValue.length()) > 0) {
            // In aligned mode the first nStart slots get zeros. For example, length 3 and mValue
            // "5" give nStart 2; with mask "0-00" this writes "0-0" and stops.
            int vn = 0;
            for (int i = 0; i < mMask.length(); i++) {
                // n ends one past the last character written (3 in the example), so the second
                // loop resumes right after it; if this block is skipped, n stays 0.
                n = i + 1;
                if (mMask.substring(i, i + 1).equals("0")) {
                    maskText += "0";
                    filledText += "0";
                    vn++;
                    if (vn == nStart)
                        break;
                } else {
                    maskText += mMask.substring(i, i + 1);
                    filledText += mMask.substring(i, i + 1);
                }
            }
        }

        // Continuing the aligned example, slot 3 gets "5", so both texts become "0-05".
        for (int i = n; i < mMask.length(); i++) {
            if (mMask.substring(i, i + 1).equals("0")) {
                if (mValue.length() > z) {
                    maskText += mValue.substring(z, z + 1);
                    filledText += mValue.substring(z, z + 1);
                    z++;
                } else {
                    // An empty slot adds its mask character only to maskText; separators further
                    // on still go into both strings.
                    maskText += mMask.substring(i, i + 1);
                }
            } else {
                maskText += mMask.substring(i, i + 1);
                filledText += mMask.substring(i, i + 1);
            }
        }
        mTextView.setText(filledText);
        mTextView2.setText(maskText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        enableState(true);
    }

    /**
     * With a full-length number the next button is enabled, and it is focused if it was disabled
     * before or if focus is true. addChar passes false, so focus jumps there only at the moment
     * the last digit is entered. Shorter numbers disable the button, but aligned mode re-enables
     * it regardless.
     */
    protected void enableState(boolean focus) {
        if (mMainView != null) {
            if (mValue.length() == getResources().getInteger(R.integer.app_auth_len)) {
                if (!mMainView.findViewById(R.id.nextButton).isEnabled() || focus) {
                    mMainView.findViewById(R.id.nextButton).setEnabled(true);
                    mMainView.findViewById(R.id.nextButton).requestFocus();
                }
            } else {
                mMainView.findViewById(R.id.nextButton).setEnabled(false);
            }
            if (getResources().getInteger(R.integer.app_auth_align) == 1) {
                mMainView.findViewById(R.id.nextButton).setEnabled(true);
            }
        }
    }

    /**
     * Clears the selected state and calls focus(false) on each keypad holder currently bound;
     * items without a bound holder are skipped.
     */
    protected void restoreFocusState() {
        for (JObject itm : mChars.getDataSet()) {
            JViewHolder jv = (JViewHolder) mNumsButton.findViewHolderForItemId(itm.getId());
            if (jv != null) {
                if (jv.itemView.isSelected()) {
                    jv.itemView.setSelected(false);
                }
                jv.focus(false);
            }
        }
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "addChar":
                // Digits past app_auth_len are dropped, and enableState(false) then re-checks the
                // next button.
                if (mValue.length() < getResources().getInteger(R.integer.app_auth_len))
                    mValue += String.valueOf(value);
                enableState(false);
                break;
            case "delChar":
                // Deleting from an empty number does nothing; both actions end by redrawing
                // through showText.
                if (mValue.length() > 0)
                    mValue = mValue.substring(0, mValue.length() - 1);
                break;
        }
        showText();
    }
}
