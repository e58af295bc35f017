/*
 * Shows a numeric keypad dialog that collects up to four digits and reports whether they match the
 * current user's parental code. show() inflates the layout and fills a three-column grid with
 * eleven keys. Grid clicks and hardware digit keys both go through addChar and delChar, which edit
 * mValue and copy it into the value TextView via showValue. When the fourth digit arrives,
 * selectNext is posted after 50 ms to enable and focus the Next button. run() builds and shows the
 * dialog, sets its title, and on Next passes the typed text and a match flag to the caller's
 * callback.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.holders.NumberHolders;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.Grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PasswordDialog extends AlertDialog.Builder {

        /**
         * Callback for the dialog's outcome: pass is the entered text, and ok is true only when it
         * equals the parental code at the moment Next was pressed.
         */
        public interface PasswordDialogAccess {
            void onAccessDialog(String pass, boolean ok );
        }

        /**
         * Inflated root view, null until show() runs; setTitle, showValue and the key handlers all
         * look up child views through it, so none of them may run before show().
         */
        public View dialogView;

        protected ApiViewAdapter mChars;
        protected Grid mCharGrid;
        /**
         * Digits typed so far, never longer than four characters; addChar and delChar are its only
         * editors.
         */
        protected String mValue = "";

        public PasswordDialog(@NonNull Context context) {
            super(context);
        }

        @Override
        @SuppressLint("InflateParams")
        public AlertDialog show( ) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.dialog_age_keyboard, null);

            mCharGrid =(Grid) dialogView.findViewById(R.id.charsList);
            mCharGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));

            // Key labels in grid order; each item's id is its index plus one, so "1".."9" get ids
            // 1..9, "0" gets id 10 and "<" gets id 11.
            String[] aNum = new String[] {"1","2","3","4","5","6","7","8","9","0","<"};
            Simple[] list = new Simple[aNum.length];
            for (int i = 0; i < aNum.length; ++i) {
                // Anonymous Simple whose getId returns the id field assigned just below, which the
                // click handler relies on.
                list[i] =  new Simple() {
                    @Override
                    public long getId() {return id;}
                };
                list[i].name =  aNum[i];
                list[i].id =i + 1;

            }

            mChars = new ApiViewAdapter<Simple>(list, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, JObject item, FocusType bClick) {
                    if (bClick == FocusType.click) {
                        // Maps the id to a digit: id 10 becomes 0, id 11 deletes, and any other id
                        // is the digit itself; for example, the "7" key sits at index 6, gets id 7
                        // and calls addChar(7).
                        if (item.getId() != 11)
                            addChar(item.getId() == 10 ? 0 : item.getId());
                        else
                            delChar(item.getId());

                    }
                }
            }, NumberHolders.class, list[0].getId(), false);

            mCharGrid.setAdapter(mChars);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(dialogView);

            // builder.show() creates and shows the dialog; the key and Back-button handlers act on
            // this returned instance.
            final AlertDialog alertDialog =  builder.show();
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled, so each key press adds or removes one digit
                    // instead of also reacting to the key-up event.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_0:
                                addChar(0);
                                return true;
                            case KeyEvent.KEYCODE_1:
                                addChar(1);
                                return true;
                            case KeyEvent.KEYCODE_2:
                                addChar(2);
                                return true;
                            case KeyEvent.KEYCODE_3:
                                addChar(3);
                                return true;
                            case KeyEvent.KEYCODE_4:
                                addChar(4);
                                return true;
                            case KeyEvent.KEYCODE_5:
                                addChar(5);
                                return true;
                            case KeyEvent.KEYCODE_6:
                                addChar(6);
                                return true;
                            case KeyEvent.KEYCODE_7:
                                addChar(7);
                                return true;
                            case KeyEvent.KEYCODE_8:
                                addChar(8);
                                return true;
                            case KeyEvent.KEYCODE_9:
                                addChar(9);
                                return true;

                            // Backslash and DEL both remove the last digit and consume the event.
                            case KeyEvent.KEYCODE_BACKSLASH:
                            case KeyEvent.KEYCODE_DEL:
                                delChar(0);
                                return true;

                            case KeyEvent.KEYCODE_ESCAPE:
                            case KeyEvent.KEYCODE_BACK:
                                // Dismisses, then falls through to return false, which leaves the
                                // key event unconsumed.
                                alertDialog.dismiss();
                                break;
                        }
                    }
                    return false;
                }
            });


            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_0:
                                addChar(0);
                                return true;
                            case KeyEvent.KEYCODE_1:
                                addChar(1);
                                return true;
                            case KeyEvent.KEYCODE_2:
                                addChar(2);
                                return true;
                            case KeyEvent.KEYCODE_3:
                                addChar(3);
                                return true;
                            case KeyEvent.KEYCODE_4:
                                addChar(4);
                                return true;
                            case KeyEvent.KEYCODE_5:
                                addChar(5);
                                return true;
                            case KeyEvent.KEYCODE_6:
                                addChar(6);
                                return true;
                            case KeyEvent.KEYCODE_7:
                                addChar(7);
                                return true;
                            case KeyEvent.KEYCODE_8:
                                addChar(8);
                                return true;
                            case KeyEvent.KEYCODE_9:
                                addChar(9);
                                return true;

                            case KeyEvent.KEYCODE_BACKSLASH:
                            case KeyEvent.KEYCODE_DEL:
                                delChar(0);
                                return true;

                            case KeyEvent.KEYCODE_ESCAPE:
                            case KeyEvent.KEYCODE_BACK:
                                alertDialog.dismiss();
                        }
                    }
                    return false;
                }
            });

            dialogView. findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
            }});
            // Shows the current value at once; it starts out empty for a new dialog.
            showValue();
            return alertDialog;
        }


        /**
         * Requires show() to have been called first, because dialogView is null before that.
         */
        protected void setTitle(String text) {
            TextView textView = (TextView) dialogView.findViewById(R.id.title);
            textView.setText(text);
        }


        /**
         * Creates the dialog, shows it, titles it and wires Next to the callback. The dialog must
         * already be shown before setTitle and the btnNext lookup, since both read dialogView.
         */
        public static void run(Context context, String title, final PasswordDialogAccess access) {
            final PasswordDialog passwordDialog = new PasswordDialog(context);

            final AlertDialog alertDialog = passwordDialog.show();
            passwordDialog.setTitle(title);
            passwordDialog.dialogView.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The code is read at click time, so it is compared against whatever user is
                    // current when Next is pressed.
                    String parentalCode = Users.user.parental_code;
                    alertDialog.dismiss();
                    if (access != null) {
                        // Reads the text from the value TextView, which showValue keeps equal to
                        // mValue.
                        String value = String.valueOf(((TextView) passwordDialog.dialogView.findViewById(R.id.value)).getText());
                        // ok uses String.equals: "1234" against a stored "1234" gives true, and a
                        // null stored code gives false.
                        access.onAccessDialog(value,
                                value.equals(parentalCode));
                    }

                }

            });
            passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (access != null) {
                        access.onAccessDialog("",false);
                    }

                }
            });
            if (context instanceof EventsActivity) ((EventsActivity) context).restoreView();
        }



        /**
         * Appends one digit while fewer than four are held. Once the length reaches four
         * (including when a fifth press is ignored), it schedules selectNext; any shorter value
         * makes Next unclickable. For example, "123" plus 4 becomes "1234" and schedules
         * selectNext, while "12" plus 3 gives "123" and disables Next.
         */
        protected void addChar(long value) {

            if (mValue.length() < 4)
                mValue += String.valueOf(value);
            if (mValue.length() == 4)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      selectNext();
                    }
                }, 50);
            else dialogView.findViewById(R.id.btnNext).setClickable(false);
            showValue();
        }

        /**
         * Enables Next, moves focus to it and clears the focus look on each key; keys whose holder
         * cannot be found come back null and are skipped.
         */
        protected void selectNext() {
            dialogView.findViewById(R.id.btnNext).setClickable(true);
            dialogView.findViewById(R.id.btnNext).requestFocus();
            for ( JObject iJo: mChars.getDataSet() ) {
                JViewHolder jh = (JViewHolder) mCharGrid.findViewHolderForItemId(iJo.getId());
                if (jh != null) jh.focus(false);
            }
        }

        /**
         * Removes the last digit. An empty value stays empty, and the argument does not affect
         * which digit is removed.
         */
        protected void delChar(long value) {

            if (mValue.length() > 0)
                mValue = mValue.substring(0, mValue.length() - 1);
           showValue();
        }
        protected void showValue() {
            ((TextView) dialogView.findViewById(R.id.value)).setText(mValue);
        }


    }
