/*
 * Loads agreement text over HTTP, renders it as HTML in a scrollable view, and returns a result
 * code to the caller. The Back button finishes with RESULT_FIRST_USER. The OK button and a failed
 * load both finish through next() with result 2. Up and down D-pad presses scroll the text by
 * fixed steps tracked in lineNumber.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.common.data.HTTPTransport;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class AgreementActivity extends EventsActivity {
    protected TextView mTextAgreement;
    /**
     * Current scroll step. Each step is scaleVal(24) pixels, and the count starts at 0.
     */
    protected int lineNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        String url = getIntent().getStringExtra("url");
        // Falls back to Users.network.agreement when the intent carries no "url" extra.
        if(url == null) url = Users.network.agreement;

        mTextAgreement = findViewById(R.id.agreements);
        new HTTPTransport().get(url, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String text) {
                Spanned result = Html.fromHtml(text);
                mTextAgreement.setText(result);
                mTextAgreement.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
            // A failed load finishes the screen with the same result 2 as pressing OK.
            @Override
            public void onError(int code, Message message) {
                next();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Создаем интент для возврата результата
                Intent intentMessage = new Intent();
                // Устанавливаем результат
                AgreementActivity.this.setResult(RESULT_FIRST_USER, intentMessage);
                // Завершаем работу
                AgreementActivity.this.finish();
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                next();
            }
        });
    }

    /**
     * Shared by the OK button and the load-error path. The caller receives result code 2.
     */
    protected void next(){
        Intent intentMessage = new Intent();
        AgreementActivity.this.setResult(2, intentMessage);
        // Завершаем работу
        AgreementActivity.this.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        lineNumber--;
                        // Clamped at 0, so repeated up presses at the top keep the scroll at 0.
                        if(lineNumber < 0) lineNumber = 0;
                        mTextAgreement.scrollTo(0, lineNumber * GlobalVar.scaleVal(24));
                        res = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Allows up to getLineCount() + 10 steps. For example, 50 lines lets
                        // lineNumber reach 60, which scrolls to 60 * scaleVal(24).
                        if(lineNumber < (mTextAgreement.getLineCount() + 10)) {
                            lineNumber++;
                            mTextAgreement.scrollTo(0, lineNumber * GlobalVar.scaleVal(24));
                        }
                        res = true;
                        break;
                }
                break;
        }
        // Only up and down presses are consumed. Every other key and action goes to normal
        // dispatch.
        return res ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus returns to Back on every resume, not only on first display.
        findViewById(R.id.btnBack).requestFocus();
    }
}
