package com.dradaria.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/** Profile: banner, avatar, name and e-mail; tab 0 edits them, tab 2 ("dradaria.profile.tab") lists the watchlist. */
public class ProfileActivity extends DradaRiaBaseActivity {
    static final String EXTRA_TAB = "dradaria.profile.tab";
    static final int TAB_WATCHLIST = 2;
    private static final int PICK_AVATAR = 7101;
    private static final int PICK_BANNER = 7102;
    private final DradaRiaApi api = new DradaRiaApi();
    private DradaRiaModels.UserProfile profile;
    private ImageView banner;
    private FrameLayout avatar;
    private TextView name;
    private TextView email;
    private TextView tabEdit;
    private TextView tabList;
    private LinearLayout body;
    private EditText nameInput;
    private ProgressBar uploadBar;
    private TextView uploadText;
    private int tab;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = ProfileChrome.screen(this, "Perfil");
        banner = new ImageView(this);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.setBackgroundColor(0xFF1A2028);
        content.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ProfileChrome.dp(this, 120)));
        avatar = new FrameLayout(this);
        content.addView(avatar, new LinearLayout.LayoutParams(ProfileChrome.dp(this, 96), ProfileChrome.dp(this, 96)));
        name = ProfileChrome.text(this, "", 20, 0xFFFFFFFF, true);
        email = ProfileChrome.text(this, "", 13, 0xFF8F98A7, false);
        content.addView(name);
        content.addView(email);
        LinearLayout tabs = new LinearLayout(this);
        tabEdit = tab("Editar perfil", 0);
        tabList = tab("Minha lista", TAB_WATCHLIST);
        tabs.addView(tabEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(tabList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(tabs);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        content.addView(body);
        tab = getIntent().getIntExtra(EXTRA_TAB, 0) == TAB_WATCHLIST ? TAB_WATCHLIST : 0;
        show(AuthSession.cachedProfile(this));
        renderTab();
        api.profile(AuthSession.token(this), new DradaRiaModels.DataCallback<DradaRiaModels.UserProfile>() {
            @Override public void onSuccess(DradaRiaModels.UserProfile data) {
                // A screen closed before the answer came has nothing left to fill.
                if (isDestroyed()) return;
                saved(data);
                if (tab == TAB_WATCHLIST) renderTab();
                else nameInput.setText(profile.name);
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private TextView tab(String label, int index) {
        TextView view = ProfileChrome.text(this, label, 15, 0xFF8F94A0, true);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> {
            tab = index;
            renderTab();
        });
        return view;
    }

    private void saved(DradaRiaModels.UserProfile data) {
        if (data == null) return;
        AuthSession.saveProfile(this, data);
        SiteHeaderHelper.bind(this);
        show(data);
    }

    private void show(DradaRiaModels.UserProfile data) {
        profile = data != null ? data : new DradaRiaModels.UserProfile();
        name.setText(TextUtils.isEmpty(profile.name) ? "Sem nome" : profile.name);
        email.setText(profile.email == null ? "" : profile.email);
        ProfileChrome.bindDecoratedAvatar(this, avatar, profile, 84, 96);
        if (!TextUtils.isEmpty(profile.bannerUrl)) Glide.with(this).load(profile.bannerUrl).centerCrop().into(banner);
    }

    private void renderTab() {
        tabEdit.setTextColor(tab == 0 ? 0xFFFFD60A : 0xFF8F94A0);
        tabList.setTextColor(tab == TAB_WATCHLIST ? 0xFFFFD60A : 0xFF8F94A0);
        body.removeAllViews();
        if (tab == TAB_WATCHLIST) {
            if (profile.watchlist == null || profile.watchlist.isEmpty()) {
                body.addView(ProfileChrome.text(this, "Sua lista está vazia.", 14, 0xFF8F98A7, false));
            } else {
                for (DradaRiaModels.CatalogItem item : profile.watchlist) {
                    LinearLayout card = ProfileChrome.card(this);
                    card.addView(ProfileChrome.text(this, item.title, 15, 0xFFFFFFFF, true));
                    card.addView(ProfileChrome.text(this, item.displayYear(), 12, 0xFF8F98A7, false));
                    card.setOnClickListener(v -> PlaybackLauncher.open(this, item));
                    body.addView(card);
                }
            }
            return;
        }
        nameInput = new EditText(this);
        nameInput.setSingleLine(true);
        nameInput.setHint("Seu nome");
        nameInput.setTextColor(0xFFFFFFFF);
        nameInput.setHintTextColor(0xFF8F98A7);
        nameInput.setText(profile.name);
        body.addView(nameInput);
        body.addView(ProfileChrome.button(this, "Salvar nome", true, v -> saveName()));
        body.addView(ProfileChrome.button(this, "Trocar foto", false, v -> pick(PICK_AVATAR)));
        body.addView(ProfileChrome.button(this, "Trocar capa", false, v -> pick(PICK_BANNER)));
        uploadBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        uploadBar.setMax(100);
        uploadBar.setVisibility(View.GONE);
        body.addView(uploadBar);
        uploadText = ProfileChrome.text(this, "", 13, 0xFFFFD60A, false);
        body.addView(uploadText);
    }

    private void saveName() {
        String value = nameInput.getText().toString().trim();
        if (value.isEmpty()) {
            toast("Digite um nome.");
            return;
        }
        api.updateProfile(AuthSession.token(this), "name", value, new DradaRiaModels.DataCallback<DradaRiaModels.UserProfile>() {
            @Override public void onSuccess(DradaRiaModels.UserProfile data) {
                saved(data);
                toast("Nome atualizado.");
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void pick(int request) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Selecionar imagem"), request);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null || (requestCode != PICK_AVATAR && requestCode != PICK_BANNER)) return;
        if (tab != 0) {
            tab = 0;
            renderTab();
        }
        progress(0);
        uploadBar.setVisibility(View.VISIBLE);
        api.uploadProfileImage(this, AuthSession.token(this), uri, requestCode == PICK_BANNER,
                new DradaRiaModels.DataCallback<DradaRiaModels.UserProfile>() {
                    @Override public void onSuccess(DradaRiaModels.UserProfile data) {
                        saved(data);
                        progress(100);
                        uploadText.setText("Imagem enviada.");
                    }
                    @Override public void onError(String message) {
                        uploadBar.setVisibility(View.GONE);
                        uploadText.setText(message);
                    }
                }, this::progress);
    }

    private void progress(int percent) {
        if (uploadBar == null) return;
        uploadBar.setProgress(percent);
        uploadText.setText("Enviando... " + percent + "%");
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
