/*
 * Only a trimmed entry that matches the platform's e-mail pattern is returned as the OK result;
 * other input shows an error on the field.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Google's account chooser: the user types the e-mail of the Google account to sign
 * in with. Backing out returns no account, as the real chooser does.
 */
public class GoogleAccountChooserActivity extends Activity {
    public static final String EXTRA_EMAIL = "standin.google.email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Escolha uma conta Google");
        EditText email = new EditText(this);
        email.setHint("email@gmail.com");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button next = new Button(this);
        next.setText("Continuar");
        next.setOnClickListener(v -> {
            String value = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                email.setError("Email invalido");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, value));
            finish();
        });
        root.addView(title);
        root.addView(email);
        root.addView(next);
        setContentView(root);
    }
}
