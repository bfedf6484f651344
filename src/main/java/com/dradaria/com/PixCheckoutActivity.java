package com.dradaria.com;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Creates a Pix charge, shows its copy-paste code, and asks the backend whether it was paid. */
public class PixCheckoutActivity extends DradaRiaBaseActivity {
    private final DradaRiaApi api = new DradaRiaApi();
    private TextView code;
    private TextView txid;
    private TextView result;
    private LinearLayout actions;
    private DradaRiaModels.PremiumState charge;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ProfileChrome.screen(this, "Pagamento via Pix");
        code = ProfileChrome.text(this, "Gerando cobrança...", 13, 0xFFFFFFFF, false);
        code.setTextIsSelectable(true);
        txid = ProfileChrome.text(this, "", 12, 0xFF8F98A7, false);
        result = ProfileChrome.text(this, "", 15, 0xFFFFD60A, true);
        actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setVisibility(View.GONE);
        actions.addView(ProfileChrome.button(this, "Copiar código", false, v -> copy()));
        actions.addView(ProfileChrome.button(this, "Já paguei", true, v -> verify()));
        content.addView(code);
        content.addView(txid);
        content.addView(actions);
        content.addView(result);
        api.premiumCreatePix(AuthSession.token(this), new DradaRiaModels.DataCallback<DradaRiaModels.PremiumState>() {
            @Override public void onSuccess(DradaRiaModels.PremiumState state) {
                charge = state;
                code.setText(state.pixCode);
                txid.setText("Valor: R$ " + state.amount + "\nID da cobrança: " + state.txid);
                actions.setVisibility(View.VISIBLE);
            }
            @Override public void onError(String message) { code.setText(message); }
        });
    }

    private void copy() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Pix", charge.pixCode));
        Toast.makeText(this, "Código Pix copiado.", Toast.LENGTH_SHORT).show();
    }

    private void verify() {
        result.setText("Verificando...");
        api.premiumVerifyPayment(AuthSession.token(this), charge.txid, new DradaRiaModels.DataCallback<DradaRiaModels.PremiumState>() {
            @Override public void onSuccess(DradaRiaModels.PremiumState state) {
                result.setText(state != null && state.active
                        ? "Pagamento confirmado! Premium ativo até " + state.expiresAt
                        : "Pagamento ainda não confirmado. Tente de novo em instantes.");
            }
            @Override public void onError(String message) { result.setText(message); }
        });
    }
}
