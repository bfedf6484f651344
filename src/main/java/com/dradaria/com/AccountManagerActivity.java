/*
 * Shows the signed-in user's linked accounts as cards and rebuilds the list from the backend each
 * time the screen resumes. Unlinking an account redraws the list from the backend's answer.
 * Switching accounts swaps the stored session and restarts the home screen. The "Adicionar conta"
 * button opens the login screen with the current token attached.
 */
package com.dradaria.com;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Linked accounts: switch to one, unlink one, or add one through LoginActivity's link mode. */
public class AccountManagerActivity extends DradaRiaBaseActivity {
    /**
     * One API client per screen; all three backend calls here go through it.
     */
    private final DradaRiaApi api = new DradaRiaApi();
    private LinearLayout list;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ProfileChrome.screen(this, "Contas");
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list);
        // The current session's token goes along as the owner token, together with the link-mode
        // flag.
        content.addView(ProfileChrome.button(this, "Adicionar conta", true, v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_LINK_ACCOUNT, true);
            intent.putExtra(LoginActivity.EXTRA_OWNER_TOKEN, AuthSession.token(this));
            startActivity(intent);
        }));
    }

    /** Reloads on every return, so an account linked in LoginActivity shows up. */
    @Override protected void onResume() {
        super.onResume();
        api.accountList(AuthSession.token(this), callback());
    }

    /**
     * Shared by the list load and by unlink: both answer with an AccountGroup, so an unlink's
     * reply redraws the cards directly.
     */
    private DradaRiaModels.DataCallback<DradaRiaModels.AccountGroup> callback() {
        return new DradaRiaModels.DataCallback<DradaRiaModels.AccountGroup>() {
            @Override public void onSuccess(DradaRiaModels.AccountGroup data) { render(data); }
            @Override public void onError(String message) { toast(message); }
        };
    }

    private void render(DradaRiaModels.AccountGroup group) {
        list.removeAllViews();
        // Views are already cleared, so a null group or a null account list leaves an empty screen
        // rather than stale cards.
        if (group == null || group.accounts == null) return;
        for (DradaRiaModels.Account account : group.accounts) {
            boolean current = account.id == group.currentId;
            LinearLayout card = ProfileChrome.card(this);
            // A null name shows as empty text. The account in use gets the "(em uso)" suffix and
            // is drawn in yellow instead of white.
            card.addView(ProfileChrome.text(this, (account.name == null ? "" : account.name) + (current ? "  (em uso)" : ""), 16,
                    current ? 0xFFFFD60A : 0xFFFFFFFF, true));
            card.addView(ProfileChrome.text(this, account.email, 13, 0xFF8F98A7, false));
            // The account in use gets no switch or unlink buttons, so only other accounts can be
            // switched to or unlinked.
            if (!current) {
                card.addView(ProfileChrome.button(this, "Entrar nesta conta", true, v -> switchTo(account)));
                card.addView(ProfileChrome.button(this, "Desvincular", false,
                        v -> api.accountUnlink(AuthSession.token(this), account.id, callback())));
            }
            list.addView(card);
        }
    }

    private void switchTo(DradaRiaModels.Account account) {
        api.accountSwitch(AuthSession.token(this), account.id, new DradaRiaModels.DataCallback<DradaRiaApi.AuthResult>() {
            @Override public void onSuccess(DradaRiaApi.AuthResult result) {
                // The other account's session replaces this one, and home starts over as that user.
                AuthSession.clear(AccountManagerActivity.this);
                AuthSession.save(AccountManagerActivity.this, result);
                Intent intent = new Intent(AccountManagerActivity.this, DradaRiaActivity.class);
                // Clearing the task removes every screen opened under the previous account;
                // finish() then closes this one too.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
