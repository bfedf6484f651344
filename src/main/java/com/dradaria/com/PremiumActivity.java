package com.dradaria.com;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Premium status from the backend, and the way to pay for it by Pix. */
public class PremiumActivity extends DradaRiaBaseActivity {
    private final DradaRiaApi api = new DradaRiaApi();
    private TextView status;
    private TextView details;
    private View subscribe;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ProfileChrome.screen(this, "Premium");
        content.addView(ProfileChrome.text(this, "Assista sem anúncios e baixe sem limites.", 14, 0xFFA8ADB8, false));
        status = ProfileChrome.text(this, "Carregando...", 18, 0xFFFFFFFF, true);
        details = ProfileChrome.text(this, "", 13, 0xFF8F98A7, false);
        content.addView(status);
        content.addView(details);
        subscribe = ProfileChrome.button(this, "Assinar com Pix", true, v -> startActivity(new Intent(this, PixCheckoutActivity.class)));
        content.addView(subscribe);
    }

    /** Reloads on every return, so a payment confirmed at checkout shows here. */
    @Override protected void onResume() {
        super.onResume();
        api.premiumStatus(AuthSession.token(this), new DradaRiaModels.DataCallback<DradaRiaModels.PremiumState>() {
            @Override public void onSuccess(DradaRiaModels.PremiumState state) {
                boolean active = state != null && state.active;
                status.setText(active ? "Premium ativo" : state != null && "pending".equals(state.status) ? "Pagamento pendente" : "Sem assinatura");
                status.setTextColor(active ? 0xFFFFD60A : 0xFFFFFFFF);
                details.setText(active ? "Plano " + state.plan + " até " + state.expiresAt : "");
                subscribe.setVisibility(active ? View.GONE : View.VISIBLE);
            }
            @Override public void onError(String message) { status.setText(message); }
        });
    }
}
