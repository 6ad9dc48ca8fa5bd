/*
 * Lets the user send a subject and message through ContactUsRequest, with the fields optionally
 * prefilled from the launching intent. Once the request returns a non-null result, it shows a
 * confirmation toast and closes.
 */
package com.raltetec.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raltetec.api.ContactUsRequest;
import com.raltetec.api.WebserviceTask;
import com.raltetec.utils.BaseActivity;

import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity {
    private EditText subjectInput;
    private EditText textInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_contact_us);
        super.onCreate(savedInstanceState);

        subjectInput = (EditText) findViewById(R.id.input_subject);
        textInput = (EditText) findViewById(R.id.text);
        Bundle extras = getIntent().getExtras();

        // Prefill happens only when a subject extra exists; the cursor is then placed at the end
        // of the text so the user can keep typing.
        if(extras != null && extras.containsKey("subject")) {
            subjectInput.setText(extras.getString("subject", ""));
            textInput.setText(extras.getString("text", ""));
            textInput.requestFocus();
            textInput.setSelection(textInput.getText().length());
        }
    }

    public void send(View view) {
        String subject = subjectInput.getEditableText().toString();
        String text = textInput.getEditableText().toString();
        ContactUsRequest request = new ContactUsRequest(this, subject, text);
        request.setResultListener(new WebserviceTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                // On a null result the activity stays open with both fields intact, so the user
                // can send again.
                if(result != null) {
                    Toast.makeText(ContactUsActivity.this, R.string.contact_us_ok, Toast.LENGTH_SHORT).show();
                    ContactUsActivity.this.finish();
                }
            }
        });
        request.execute();
    }
}
