/*
 * Static helpers that build and show Android dialogs: progress indicators, item pickers, alerts,
 * two-button confirmations, single and multi choice lists, and number or text input. Apart from
 * confirm3 and hideKeyboard, which take an Activity argument, each dialog-building method reads
 * the static context field directly or through getActivity, so setActivity has to run before them.
 * Results go back through DialogInterface.OnClickListener, whose int slot carries a button
 * constant, a row index, an item id, a parsed number or -1 for cancel, depending on the method;
 * text input uses the InputString callback instead. Only the dialog from progressDialog is kept in
 * shared state, for hideProgress to dismiss.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.v4.holders.SelectHolder;
import ag.common.models.JObject;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class WinTools {
    public static final String TAG  = WinTools.class.getSimpleName();

    /**
     * The one Activity that dialogs, inflaters and resource lookups attach to; each setActivity
     * call replaces it, so dialogs opened afterwards belong to the new activity.
     */
    protected static Activity context;
    /**
     * Holds the most recent dialog from progressDialog and is read by hideProgress; it stays null
     * until progressDialog first runs.
     */
    protected static ProgressDialog mProgressDialog;

    /**
     * Stores the activity used by later calls; nothing in this class clears it.
     */
    public static void setActivity(Activity currentContext) {
        context = currentContext;
    }

    public static Activity getActivity() {
        return context;
    }

    public static ProgressDialog progressDialog(String message) {
        // Only one progress dialog is tracked. Calling this again overwrites mProgressDialog, and
        // hideProgress can then no longer dismiss the earlier one.
        mProgressDialog = ProgressDialog.show(new ContextThemeWrapper(context, R.style.ProgressDialog), "", message, true);
        // FLAG_NOT_FOCUSABLE on the dialog window keeps the spinner from taking input focus away
        // from the activity underneath.
        mProgressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mProgressDialog.setCancelable(true);
        context.getWindow().getDecorView().setSystemUiVisibility(context.getWindow().getDecorView().getSystemUiVisibility());
        // Clears FLAG_NOT_FOCUSABLE on the activity's own window, so the activity window stays
        // focusable while the spinner is up.
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return mProgressDialog;
    }

    /**
     * Shows a horizontal bar with range 0 to 100, titled with the updateApp string and built from
     * getActivity(). The caller advances it with setProgress and must dismiss it itself.
     */
    public static ProgressDialog progressDialogWithState(String message) {

        // This local mProgressDialog shadows the static field, so hideProgress never dismisses the
        // dialog created here. The caller owns it.
        ProgressDialog mProgressDialog = ProgressDialog.show(getActivity(),
                getActivity().getResources().getString(R.string.updateApp), message, false);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        return mProgressDialog;
    }

    public static void ageProcess(callBack callback){
    }

    /**
     * Acts only on the dialog stored by progressDialog. It does nothing when none was created yet
     * or when that dialog is already closed.
     */
    public static void hideProgress(){
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }


    /**
     * Receives the text confirmed with Ok in inputString; it is not called on cancel.
     */
    public interface InputString {
        void onEnter(String text);
    }

    /**
     * A callback with no arguments; ageProcess is the only method here that accepts it.
     */
    public interface callBack {
        void call();
    }

    /**
     * Shows the items in a list inside the list_streams layout. A click dismisses the dialog and
     * passes the clicked item's id to onClickListener in the which slot, not its list position.
     * items[0] is read when the adapter is built, so an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void select(String title, final JObject[] items, final DialogInterface.OnClickListener  onClickListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.list_streams, null);
        TextView textView = dialogView.findViewById(R.id.title);
        textView.setText(title);
        ListVertical listVertical = (ListVertical) dialogView.findViewById(R.id.listView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        listVertical.setLayoutManager( mLayoutManager);
        // WRAP_CONTENT height lets the list size itself to its rows instead of using a fixed
        // height from the layout.
        listVertical.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.setView(dialogView);
        final AlertDialog alertDialog =dialog.create();
        alertDialog.setContentView(dialogView);
        alertDialog.show();
        // The adapter is attached only after show(). Only FocusType.click events act, and other
        // focus types leave the dialog open.
        ApiViewAdapter mApiViewAdapter = new ApiViewAdapter<SelectHolder>(items, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, JObject item, FocusType focusType) {
                if(focusType == FocusType.click) {
                    alertDialog.dismiss();
                    if(onClickListener!=null) onClickListener.onClick(alertDialog, (int)item.getId());
                }
            }
        }, SelectHolder.class, items[0].getId(), true);
        listVertical.setAdapter(mApiViewAdapter);
    }

    /**
     * A tap passes the row index as which, and AlertDialog item lists dismiss themselves on a tap.
     * Cancel reports -1. onClickListener must not be null, because the cancel handler calls it
     * unconditionally.
     */
    public static void select(String title, final String [] items, final DialogInterface.OnClickListener  onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onClickListener.onClick(dialog,-1);
            }
        });
        builder.setItems(items, onClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The message is parsed as HTML, and LinkMovementMethod makes links in it clickable. A custom
     * title view takes the place of the plain title, so the centered 36sp TextView is what shows.
     * The callback runs after dismissal with which set to BUTTON_NEGATIVE.
     */
    public static void alert(String sTitle, String sMessage, final DialogInterface.OnClickListener  callback) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_message, null);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        Spanned result = Html.fromHtml(sMessage);
        messageView.setText(result);
        messageView.setTextSize(24);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView title = new TextView(context);
        title.setText(sTitle);
        title.setGravity(Gravity.CENTER);
        title.setPadding(10, 10, 10, 10);
        title.setTextSize(36);
        builder.setCustomTitle(title);
        builder.setView(dialogView).setTitle(sTitle).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) callback.onClick(dialog, which);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The window size and the button can only be reached after show(); before that, getButton
        // returns null. The width comes from GlobalVar.scaleVal(1000).
        alertDialog.getWindow().setLayout(GlobalVar.scaleVal(1000), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus starts on Ok, so a single key press can close the dialog without navigating to it
        // first.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
    }

    /**
     * Delegates to confirm2, with sMore as the negative label and the localized NO string as the
     * positive label.
     */
    public static void confirm(String sTitle, String sMessage, String sMore, final DialogInterface.OnClickListener callback) {
        confirm2(sTitle, sMessage, sMore, getActivity().getString(R.string.NO), callback);
    }

    /**
     * Works like confirm2 but takes its Activity as an argument and has no long-message layout.
     * The callback gets BUTTON_NEGATIVE from the sMore button, 0 from the sMoreNow button and -1
     * on cancel, and it must not be null.
     */
    public static void confirm3(Activity activity, String sTitle, String sMessage, String sMore, String sMoreNow, final DialogInterface.OnClickListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_message, null);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        Spanned result = Html.fromHtml(sMessage);
        messageView.setText(result);

        builder.setTitle(sTitle)
                .setView(dialogView)
                .setNegativeButton(sMore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onClick(dialog, which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        callback.onClick(dialog, -1);
                    }
                })
                .setPositiveButton(sMoreNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onClick(dialog, 0);
                    }
                });
        final AlertDialog ad = builder.create();
        // The positive button exists only once the dialog is shown, so focusing it waits for
        // OnShowListener. focusableInTouchMode lets it take focus even in touch mode.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positive = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setFocusable(true);
                positive.setFocusableInTouchMode(true);
                positive.requestFocus();}
            });
        ad.show();
    }
    /**
     * Two-button confirmation. The negative button reports BUTTON_NEGATIVE (-2), the positive
     * button reports 0 and a cancel reports -1, so a caller can tell all three outcomes apart.
     * callback and sMessage must not be null.
     */
    public static void confirm2(String sTitle, String sMessage, String sMore, String sMoreNow, final DialogInterface.OnClickListener callback) {
        LayoutInflater messageInflater = LayoutInflater.from(getActivity());
        View dialogView = messageInflater.inflate(R.layout.dialog_message, null);
        TextView messageView = (TextView) dialogView.findViewById(R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        Spanned result = Html.fromHtml(sMessage);
        messageView.setText(result);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(sTitle)
                .setView(dialogView)
                .setNegativeButton(sMore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onClick(dialog, which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        callback.onClick(dialog, -1);
                    }
                })
                .setPositiveButton(sMoreNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onClick(dialog, 0);
                    }
                });
        // long messages are shown in a separate layout
        if(sMessage.length() > 2048){
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_big, null);
            TextView textview = (TextView) view.findViewById(R.id.textMessage);
            textview.setText(result);
            // This setView replaces dialogView set earlier. The length test counts the raw HTML
            // source, tags included, so a 2049-character source uses dialog_big even when its
            // rendered text is shorter.
            builder.setView(view);
        }

        final AlertDialog ab = builder.create();
        ab.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button only exists after show, hence the OnShowListener. Focus
                // lands on the sMoreNow button first.
                Button positive = ab.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setFocusable(true);
                positive.setFocusableInTouchMode(true);
                positive.requestFocus();}
        });
        ab.show();
    }

    //single select
    public static void single(String sTitle, String [] array, int value, final DialogInterface.OnClickListener callback) {
        // The same callback gets row taps, with which set to the row index (the dialog stays
        // open), and the Ok press, with which set to BUTTON_POSITIVE (-1). The callback has to
        // tell the two apart. value preselects a row, and -1 selects none.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(sTitle)
                .setSingleChoiceItems(array, value, callback)
                .setPositiveButton("Ok", callback)
                .show();
    }

    //multi select
    public static void multy(String sTitle, String [] array, boolean[] values, final DialogInterface.OnMultiChoiceClickListener select, final DialogInterface.OnClickListener callback) {
        // select fires on each toggle with the row index and its new checked state, and values
        // gives the starting checks. Only Ok calls callback, with BUTTON_POSITIVE. A back press
        // closes the dialog silently.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(sTitle)
                .setMultiChoiceItems(array, values, select)
                .setPositiveButton("Ok", callback)
                .show();
    }

    public static void inputNumber(String sTitle, String message,   final DialogInterface.OnClickListener  callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        builder.setView(input);
        builder.setMessage(message).setTitle(sTitle);
        // AlertDialog buttons dismiss the dialog by default, so this handler does not call dismiss
        // itself.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input reports 0. Text that will not parse as an int, such as a value above
                // 2147483647, reports -1 as cancel does. The parsed number goes to the callback in
                // the "which" slot, not a button index.
                int val;
                try {
                    val = input.getText().length() == 0 ? 0 : Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    val = -1;
                }
                callback.onClick(dialog, val);
            }
        });

        // The NO button and a back press both report -1, the same value as unparseable input. The
        // callback cannot tell them apart, and a typed -1 cannot occur because the field takes
        // digits.
        builder.setNegativeButton(WinTools.getActivity().getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onClick(dialog, -1);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                callback.onClick(dialog, -1);
            }
        });

        builder.show();
    }

    /**
     * text must not be null, since its length sets the cursor. Only Ok calls inputString.onEnter;
     * NO and back just close the dialog.
     */
    public static void inputString(String sTitle, String text ,final InputString inputString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setText(text);
        // For "abc" this puts the cursor at 2, before the last character. The call after show
        // moves it to 3, the end.
        input.setSelection(Math.max(text.length()-1, 0), Math.max(text.length()-1, 0));
        input.setSingleLine();
        builder.setView(input);
        builder.setTitle(sTitle);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputString.onEnter(input.getText().toString());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(WinTools.getActivity().getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        // builder.show() returns the dialog, and the key listener needs it to reach the Ok button.
        final AlertDialog ad = builder.show();

        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                // The key action is not checked, so this runs for both the down and up events of
                // Enter. Returning true consumes them, so the single-line field does nothing else
                // with the key. Focus moves to Ok and the soft keyboard is hidden.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    ad.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
                    WinTools.getActivity().getWindow()
                            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    hideKeyboard(WinTools.getActivity());
                    flag = true;
                }
                return flag;
            }
        });
        input.setSelection(text.length(), text.length());
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When nothing has focus, a new View is used, so getWindowToken is still called on a
        // non-null object.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The field starts with value, for example 42 shows "42". Because the dialog has no cancel
     * listener, a back press closes it without calling the callback.
     */
    public static void inputNumber(String sTitle, int value, final DialogInterface.OnClickListener  callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        input.setText(String.valueOf(value));
        builder.setView(input);
        builder.setTitle(sTitle).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Empty field gives 0; text that will not parse as an int, such as a value above
                // 2147483647, gives back the preset value. Only the positive button exists here.
                int val;
                try {
                    val = input.getText().length() == 0 ? 0 : Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    val = value;
                }
                callback.onClick(dialog, val);
            }
        }).show();
    }


}
