/*
 * Collects a ten-digit phone number from the keypad or remote digit keys, pre-filled from the
 * stored phone24h preference, and shows it in a 000 000 0000 mask. Keypad clicks and digit keys
 * call action() with addChar or delChar, and onEvent handles those by editing mValue and redrawing
 * with showText. enableState enables and focuses the next button once ten digits are present. The
 * next button checks that getPhone yields eleven digits before firing EnterPhone. Back sends
 * startEnter, and the exit button finishes the activity.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListHorizontal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Запрос номера телефона для авторизации.
 */
public class LoginPhoneFragment extends BaseFragment {
    protected ListHorizontal mNumsButton;

    /**
     * Prepends the country digit 7, so ten entered digits give the eleven-digit number that the
     * next handler requires.
     */
    public String getPhone() {
        return "7" + mValue;
    }

    /**
     * Entered digits without the leading 7; typing stops at ten, while the stored preference is
     * taken as it is.
     */
    protected String mValue = "";
    protected ApiViewAdapter mChars;
    protected TextView mTextView;
    protected TextView mTextView2;

    public ImageButton btDel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_phone, container, false);
        init();

        mTextView = (TextView) mMainView.findViewById(R.id.value);
        mTextView2 = (TextView) mMainView.findViewById(R.id.value2);


        // Pre-fills from the saved phone, so a saved ten-digit number enables next at once when
        // enableState runs below.
        mValue = GlobalVar.GlobalVars().getPrefStr("phone24h");
        mNumsButton = (ListHorizontal) mMainView.findViewById(R.id.numsButton);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        mNumsButton.setLayoutManager(mLayoutManager);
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
            // Same id scheme as the code screen: the id is the typed digit, 0 for 0, and -1 marks
            // delete.
            list[i].id = id + 1;
            if (aNum[i].equals("0"))
                list[i].id = 0;

            if (aNum[i].equals("<"))
                list[i].id = -1;
        }

        mChars = new ApiViewAdapter(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType bClick) {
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
        }, NumberHolders.class, list[0].getId(), false);

        mNumsButton.setAdapter(mChars);

        // Обработчик кнопки выхода
        mMainView.findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit closes the hosting activity instead of firing an action.
                getActivity().finish();
            }
        });


        mMainView.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips non-digits and requires exactly eleven, the 7 plus ten digits; otherwise
                // an error alert with a no-op button is shown.
                String phone = getPhone().replaceAll("[^0-9]+","");
                if (phone.length() != 11) {
                    WinTools.alert(getResources().getString(R.string.title_error), getResources().getString(R.string.error_invalid_phone), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    action("EnterPhone", 0L);
                }
            }
        });

        // Draws the pre-filled value and sets the next button before the view is returned.
        showText();
        enableState();

        return mMainView;
    }


    boolean bFirstFocus = true;

    @Override
    public void onResume() {
        super.onResume();
        enableState();
    }



    @Override
    public boolean focus() {
        if (mMainView !=null) mMainView.requestFocus();
        // With ten digits, focus goes to next and its requestFocus result is returned; otherwise
        // the keypad gets focus and false is returned.
        if (mValue.length() != 10) {
            if (mNumsButton !=null) mNumsButton.requestFocus();
        } else {
            if (mMainView.findViewById(R.id.nextButton) !=null)
                return mMainView.findViewById(R.id.nextButton).requestFocus();
        }
        enableState();
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res =false;
        if (event.getAction() ==KeyEvent.ACTION_DOWN) {
            if (GlobalVar.GlobalVars().isBack(event)) {
                action("startEnter", 0L);
                // Back is consumed, and no digit handling follows.
                res = true;
            } else {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DEL:
                        action("delChar", 0L);
                        res = true;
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
                        // Digit keycodes are consecutive, so the difference is the digit itself.
                        action("addChar", event.getKeyCode() - KeyEvent.KEYCODE_0);
                        res = true;
                        break;
                }
            }

        }
        // enableState is not run here; onEvent calls it for addChar.
        return res;
    }

    protected void showText() {
        // Ten 0 slots, one per phone digit; the value 91612 gives maskText 916 120 0000 and
        // filledText "916 12 " with a trailing space.
        String mMask = "000 000 0000";
        String filledText = "", maskText = "";
        int z = 0;
        for (int i = 0; i < mMask.length(); i++) {
            if (mMask.substring(i, i + 1).equals("0")) {
                if (mValue.length() > z) {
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

        mTextView.setText(filledText);
        mTextView2.setText(maskText);
    }

    /**
     * Событие привязывания контекста.
     *
     * @param context обьект вызвавший метод.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach comes before onCreateView, so on first attach mMainView is null and enableState
        // does nothing.
        enableState();
    }

    /**
     * Проверим статус фокуса, разрешено ли действие.
     */
    protected void enableState() {
        if (mMainView != null) {
            if (mValue.length() == 10) {
                // Enables and focuses next only when it switches from disabled, so repeated calls
                // do not keep pulling focus back to it.
                if (!mMainView.findViewById(R.id.nextButton).isEnabled()) {
                    mMainView.findViewById(R.id.nextButton).setEnabled(true);
                    mMainView.findViewById(R.id.nextButton).requestFocus();
                }
            } else {
                mMainView.findViewById(R.id.nextButton).setEnabled(false);
            }
        }
    }


    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "addChar":
                // Caps the number at ten digits; further presses only redraw.
                if (mValue.length() < 10) {
                    mValue = mValue + String.valueOf(value);
                }

                enableState();

                break;

            case "delChar":
                if (mValue.length() > 0) {
                    mValue = mValue.substring(0, mValue.length() - 1);
                }
                break;
        }
        // Redraws after every action, including names this switch ignores.
        showText();
    }

}
