/*
 * Builds a blocking update notice in code, with no layout file: a title, the message from the
 * launching intent, and a button that opens the update address. intent() stores both values as
 * extras, which onCreate and openUpdate read back. Back is swallowed, so this screen stays in
 * front.
 */
package com.dradaria.com;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Blocks the app until it is updated: the update's message and a button to its download page. */
public class UpdateRequiredActivity extends DradaRiaBaseActivity {
    private static final String EXTRA_MESSAGE = "dradaria.update.message";
    private static final String EXTRA_URL = "dradaria.update.url";

    /**
     * Both values are stored as they stand. A null message or url becomes a null extra, which the
     * readers treat as blank and replace with their defaults.
     */
    static Intent intent(Context context, DradaRiaModels.AppUpdateInfo info) {
        return new Intent(context, UpdateRequiredActivity.class)
                .putExtra(EXTRA_MESSAGE, info.message)
                .putExtra(EXTRA_URL, info.url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is 24 dp in pixels. At density 2.0 it gives 48 px, and the body takes half of that
        // above itself and the full amount below.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(getColor(R.color.nx_background));
        TextView title = text("Atualização necessária", 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        // A message made only of spaces counts as missing, so the default text is shown instead.
        TextView body = text(message != null && !message.trim().isEmpty() ? message
                : "Uma nova versão do DradaRia está disponível. Atualize para continuar.", 16);
        body.setPadding(0, pad / 2, 0, pad);
        Button update = new Button(this);
        update.setText("Atualizar agora");
        update.setTextColor(getColor(R.color.nx_background));
        update.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.nx_yellow)));
        update.setOnClickListener(v -> openUpdate());
        root.addView(title);
        root.addView(body);
        root.addView(update);
        setContentView(root);
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(getColor(R.color.nx_text));
        return view;
    }

    private void openUpdate() {
        String url = getIntent().getStringExtra(EXTRA_URL);
        try {
            // A blank url falls back to siteUrl with an empty path. When no installed app can open
            // the address, startActivity throws, and the catch below shows a toast in its place.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url != null && !url.trim().isEmpty() ? url.trim() : ApiEndpointManager.siteUrl(""))));
        } catch (RuntimeException error) {
            Toast.makeText(this, "Nao foi possivel abrir o link agora.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The update blocks the app: Back does not leave this screen.
    }
}
