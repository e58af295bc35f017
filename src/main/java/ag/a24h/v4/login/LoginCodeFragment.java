/*
 * Collects a numeric code from the on-screen keypad or remote digit keys, shows it against a mask,
 * and enables the next button once it reaches app_code_len digits. Keypad clicks, key presses and
 * the back, send and next buttons all call action() with names such as addChar, delChar,
 * sendPassword and enter. onEvent handles addChar and delChar by editing mValue and redrawing
 * through showText. The send button shows a one-minute countdown based on the hosting
 * Login2Activity's nSendTime, which afterSending re-checks once a second. Under login auth type
 * the message asks for a password and the send button is hidden.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginCodeFragment extends BaseFragment {
    protected static String TAG = LoginCodeFragment.class.getSimpleName();
    protected ListHorizontal mNumsButton;
    /**
     * Digits entered so far, never longer than app_code_len when typed through onEvent; getCode
     * returns them without mask separators.
     */
    protected String mValue = "";
    protected Button mButtonSend;
    /**
     * Display mask in which each 0 is a digit slot; onCreateView replaces this default with the
     * app_code string resource before showText first uses it.
     */
    String mMask = "000 000";
    protected ApiViewAdapter mChars;
    protected TextView mTextView;
    protected TextView mTextView2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_code, container, false);

        mTextView = (TextView) mMainView.findViewById(R.id.value);
        mTextView2 = (TextView) mMainView.findViewById(R.id.value2);

        ((RelativeLayout) mMainView.findViewById(R.id.textPhone)).getLayoutParams().width
                = GlobalVar.scaleVal(getResources().getInteger(R.integer.app_code_width));

        Log.i(TAG, "width:" + ((RelativeLayout) mMainView.findViewById(R.id.textPhone)).getLayoutParams().width);

        init();

        Log.i(TAG, getResources().getString(R.string.login_code));

        // The stored phone only fills the message text; the phone branch needs at least eight
        // characters because of the substring(8) call.
        String phone = GlobalVar.GlobalVars().getPrefStr("phone24h");
        mMask = getString(R.string.app_code);
        mTextView2.setText(mMask);
        String markMsg ="";
        switch ( GlobalVar.GlobalVars().getAuthType() ) {
            case phone:
                // Formats the stored digits as (XXX) XXX-XX-XX; for example, 9161234567 becomes
                // (916) 123-45-67.
                phone = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6, 8) + "-" + phone.substring(8);

                markMsg = getActivity().getResources().getString(R.string.login_code, phone);
                ((TextView) mMainView.findViewById(R.id.codeMessage)).setText(markMsg);

                break;
            case login: {
                // Login auth shows the login_password text, still filled in with the stored phone
                // value, unformatted.
                markMsg = getActivity().getResources().getString(R.string.login_password, phone);
                ((TextView) mMainView.findViewById(R.id.codeMessage)).setText(markMsg);
                break;
            }
            default:
                break;
        }

        mNumsButton = (ListHorizontal) mMainView.findViewById(R.id.numsButton);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        mNumsButton.setLayoutManager(mLayoutManager);
        // Eleven keys in on-screen order: digits 1 to 9, then 0, then < for delete.
        Simple[] list = new Simple[11];
        String aNum[] = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "<"};
        for (int i = 0; i < aNum.length; i++) {
            final int id = i;
            // In getId() the inherited id field hides the local id, so it returns the key's id
            // set below: the digit, 0 for "0" and -1 for "<".
            list[i] = new Simple() {
                @Override
                public long getId() {
                    return id;
                }
            };
            list[i].name = aNum[i];
            // Key n gets id n (i + 1 for the first nine), 0 gets 0 and < gets -1, so a key's id is
            // the digit it types and a negative id marks delete.
            list[i].id = id + 1;
            if (aNum[i].equals("0"))
                list[i].id = 0;

            if (aNum[i].equals("<"))
                list[i].id = -1;
        }

        mChars = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
                // Acts only when the item view is already selected or the adapter's updateFocus
                // returns false, and then only on a click, not a focus change.
                if (view.isSelected() || !mChars.updateFocus()) {
                    if (bClick == FocusType.click) {
                        if (item.getId() >= 0) {
                            action("addChar", item.getId());
                        } else {
                            action("delChar", item.getId());
                        }
                    }
                }
            }
        }, NumberHolders.class, list[0].getId(), true);
        mNumsButton.setAdapter(mChars);


        // Обработчик кнопки назад
        mMainView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("backCode", 0L);
            }
        });


        mButtonSend = (Button) mMainView.findViewById(R.id.btnPassword);
        // Login auth sends no code, so the send button is hidden and gets no listener.
        if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login ) {
            mButtonSend.setVisibility(View.GONE);
        } else {
            mButtonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action("sendPassword", 0L);
                    // Restarts the countdown right after a new code is requested.
                    afterSending();
                }
            });
        }

        mMainView.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("enter", 0L);
            }
        });

        // Sets the next button for the current value and starts the resend countdown check.
        enableState();
        afterSending();
        return mMainView;
    }


    public String getCode() {
        return mValue;
    }


    /**
     * Событие привязывания контекста.
     *
     * @param context обьект вызвавший метод.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Проверка возможности повторной отправки ключа
     */
    protected void afterSending() {

        // Returns early when detached or hosted by another activity, which also ends the
        // once-a-second loop.
        if (getActivity() == null) {
            return;
        }

        if (!(getActivity() instanceof Login2Activity)) {
            return;
        }

        Log.i(TAG,TimeFunc.dateFormat().format(((Login2Activity)getActivity()).nSendTime/1000));
        // Milliseconds since the last send, read from the host activity on each call, so the
        // countdown follows the host's value rather than fragment state.
        long diff = System.currentTimeMillis() - ((Login2Activity)getActivity()).nSendTime;

        Log.i(TAG,"diff:"+diff);
        if( diff < 1000*60 ) {
            mMainView.findViewById(R.id.btnPassword).setEnabled(false);
            // Remaining seconds use long division: a diff of 12500 gives 12, so 48 is shown.
            mButtonSend.setText(String.format("Выслать повторно (%d сек.)", Math.round( 60-diff/1000)));
            // Re-runs itself every second until a full minute has passed.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    afterSending();
                }
            }, 1000);
        } else {
            if( mButtonSend != null ) {
                // After a minute the button gets its normal label back and is enabled again.
                mButtonSend.setText("ПОЛУЧИТЬ ПАРОЛЬ");
                mButtonSend.setEnabled(true);
            }
        }
    }

    /**
     * Событие нажатия на кнопку ТВ пульта.
     *
     * @param event событие нажатия кнопки
     * @return True -если обработано в фрагменте.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res =false;
        if (event.getAction() ==KeyEvent.ACTION_DOWN) {
            if (GlobalVar.GlobalVars().isBack(event)) {
                // Back sends startEnter and returns at once, so enableState does not run for it.
                action("startEnter", 0);
                return true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                    action("delChar", 0);
                    res =true;
                    break;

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
                    // Digit keycodes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
                    action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                    res =true;
                    break;
            }
        }
        // Runs for every event, including key-up and unhandled keys, so the next button tracks
        // mValue after each key.
        enableState();
        return res;
    }

    protected void showText() {
        String filledText =  "", maskText = "";
        int z=0;
        // Each 0 in the mask takes the next entered digit or stays as a placeholder, and other
        // mask characters go into both strings; with mask 000 000 and value 12, maskText becomes
        // 120 000 and filledText becomes "12 " with its trailing space.
        for (int i = 0; i < mMask.length(); i++) {
            if( mMask.substring(i, i + 1).equals("0") ) {
                if( mValue.length() > z) {
                    maskText += mValue.substring(z, z + 1);
                    filledText += mValue.substring(z, z + 1);
                    z++;
                } else {
                    maskText += mMask.substring(i, i + 1);
                }
            } else {
                maskText += mMask.substring(i, i + 1);
                filledText += mMask.substring(i, i + 1);
            }
        }

        // filledText holds only the typed digits and their separators, while maskText is the
        // full-length mask with the typed digits in place.
        mTextView.setText(filledText);
        mTextView2.setText(maskText);
    }

    /**
     * Проверим статус фокуса, разрешено ли действие.
     */
    protected void enableState() {
        // Next is enabled and clickable only when exactly app_code_len digits are entered.
        if (mValue.length() == getResources().getInteger(R.integer.app_code_len)) {
            mMainView.findViewById(R.id.nextButton).setClickable(true);
            mMainView.findViewById(R.id.nextButton).setEnabled(true);
        } else {
            mMainView.findViewById(R.id.nextButton).setClickable(false);
            mMainView.findViewById(R.id.nextButton).setEnabled(false);
        }
    }

    protected void restoreFocusState() {
        // Clears selection and focus highlighting from each keypad item whose view holder is found
        // by item id; items without a bound holder give null and are skipped.
        for (JObject itm : mChars.getDataSet() ) {
            JViewHolder jv = (JViewHolder) (mNumsButton.findViewHolderForItemId(itm.getId()));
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
                // Digits beyond app_code_len are dropped, but the text is still redrawn.
                if (mValue.length() < getResources().getInteger(R.integer.app_code_len)) {
                    mValue = mValue + String.valueOf(value);
                }
                enableState();
                if (mValue.length() == getResources().getInteger(R.integer.app_code_len)) {
                    // On the last digit, focus moves to next and the keypad highlight is cleared
                    // after a 100 ms delay.
                    mMainView.findViewById(R.id.nextButton).requestFocus();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            restoreFocusState();
                        }
                    }, 100);
                }
                break;

            case "delChar":
                if (mValue.length() > 0) {
                    mValue = mValue.substring(0, mValue.length() - 1);
                }
                // Only clickability is cleared here; the enabled flag changes when enableState
                // next runs, for example at the end of dispatchKeyEvent.
                mMainView.findViewById(R.id.nextButton).setClickable(false);
                break;
        }
        // Redraws for every action, including names this switch ignores.
        showText();
    }



}
