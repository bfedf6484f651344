/*
 * Runs the sign-in screen: email login, a two-step email registration, Google sign-in, and a
 * profile photo upload offered after a new account is created. Views are bound once in onCreate,
 * and the show* methods switch between the login group, the register identity step and the
 * register password step by toggling visibility. Other methods read that visibility to decide what
 * is active: setAuthLoading picks which button shows progress, and requireTermsAccepted picks
 * which terms checkbox to check. Every successful auth path ends in completeAuthentication, which
 * saves the session or, in link mode, first links the new account to the owner token passed in the
 * intent. After that it opens the home screen or the photo screen.
 */
package com.dradaria.com;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LoginActivity extends DradaRiaBaseActivity {
    /**
     * Intent extra keys read in onCreate; the caller sets the boolean to open the screen for
     * adding a second account, and passes the current account's token under the second key.
     */
    static final String EXTRA_LINK_ACCOUNT = "dradaria.link_account";
    static final String EXTRA_OWNER_TOKEN = "dradaria.link_owner_token";
    /**
     * Request codes that onActivityResult uses to route picker results and Google sign-in results
     * to different handlers.
     */
    private static final int PICK_PROFILE_PHOTO = 702;
    private static final int GOOGLE_SIGN_IN = 703;
    private final DradaRiaApi api = new DradaRiaApi();
    /**
     * Registration accepts only addresses whose part after the last '@', lowercased, exactly
     * matches one of these entries, so a subdomain such as mail.gmail.com is rejected; login does
     * not check this list.
     */
    private static final Set<String> ALLOWED_REGISTER_EMAIL_DOMAINS = new HashSet<>(Arrays.asList(
        "gmail.com",
        "googlemail.com",
        "hotmail.com",
        "hotmail.com.br",
        "outlook.com",
        "outlook.com.br",
        "live.com",
        "live.com.br",
        "msn.com",
        "yahoo.com",
        "yahoo.com.br",
        "ymail.com",
        "icloud.com",
        "me.com",
        "mac.com",
        "proton.me",
        "protonmail.com",
        "pm.me",
        "uol.com.br",
        "bol.com.br",
        "terra.com.br",
        "ig.com.br",
        "globo.com",
        "r7.com",
        "aol.com",
        "zoho.com",
        "mail.com",
        "gmx.com",
        "gmx.net",
        "dradaria.com"
    ));

    private View authScroll;
    private View photoScreen;
    private View loginGroup;
    private View registerIdentityGroup;
    private View registerPasswordGroup;
    private View photoPickerContent;
    private View uploadProgressGroup;
    private View uploadResultGroup;
    private TextView title;
    private TextView prompt;
    private EditText loginEmailInput;
    private EditText loginPasswordInput;
    private EditText registerNameInput;
    private EditText registerEmailInput;
    private EditText registerPasswordInput;
    private EditText registerConfirmPasswordInput;
    private CheckBox termsCheckBox;
    private TextView privacyLink;
    private CheckBox registerTermsCheckBox;
    private TextView registerPrivacyLink;
    private View socialGroup;
    private TextView socialDividerLabel;
    private TextView googleLabel;
    private View loginButton;
    private TextView loginButtonLabel;
    private Button continueButton;
    private Button backButton;
    private Button createAccountButton;
    private ProgressBar authProgress;
    private ImageView uploadIcon;
    private TextView photoSkip;
    private TextView photoSend;
    private ProgressBar uploadProgress;
    private TextView uploadPercent;
    private ImageView uploadResultIcon;
    private TextView uploadResultText;
    private Button doneButton;
    /**
     * Name and email accepted by the identity step, kept for submitRegister because that step's
     * fields are hidden once the password step is shown.
     */
    private String pendingName = "";
    private String pendingEmail = "";
    /**
     * Values from the last Google account result, stored before the token is checked so every
     * Firebase fallback branch can reuse them.
     */
    private String pendingGoogleIdToken = "";
    private String pendingGoogleEmail = "";
    private String pendingGoogleName = "";
    /**
     * When true, a logged-in user may stay on this screen, titles change, and results are linked
     * to linkOwnerToken instead of simply replacing the session.
     */
    private boolean linkAccountMode;
    private String linkOwnerToken = "";
    /**
     * Set by showUploadResult and read by the done button to choose between leaving the screen and
     * retrying the upload.
     */
    private boolean uploadSucceeded;
    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient googleSignInClient;

    /**
     * Normal mode skips the whole UI for a user who already has a session; link mode deliberately
     * shows it anyway so another account can be added.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        linkAccountMode = getIntent().getBooleanExtra(EXTRA_LINK_ACCOUNT, false);
        linkOwnerToken = getIntent().getStringExtra(EXTRA_OWNER_TOKEN);
        // Normalised to an empty string so the later trim().isEmpty() check in
        // completeAuthentication cannot hit a null.
        if (linkOwnerToken == null) linkOwnerToken = "";
        if (AuthSession.isLoggedIn(this) && !linkAccountMode) {
            openHome();
            // Returning before setContentView means no views are bound on this path, so nothing
            // below may run.
            return;
        }
        setContentView(R.layout.activity_nixplay_login);
        // bindViews must come first because every configure and show method dereferences the bound
        // fields.
        bindViews();
        configureFields();
        configureGoogleSignIn();
        configureClicks();
        // The screen always starts on the login group; setAuthLoading inside it also resets every
        // input to enabled.
        showLogin();
        startUploadIconMotion();
    }

    private void bindViews() {
        authScroll = findViewById(R.id.nx_auth_scroll);
        photoScreen = findViewById(R.id.nx_photo_screen);
        loginGroup = findViewById(R.id.nx_login_group);
        registerIdentityGroup = findViewById(R.id.nx_register_identity_group);
        registerPasswordGroup = findViewById(R.id.nx_register_password_group);
        photoPickerContent = findViewById(R.id.nx_photo_picker_content);
        uploadProgressGroup = findViewById(R.id.nx_upload_progress_group);
        uploadResultGroup = findViewById(R.id.nx_upload_result_group);
        title = findViewById(R.id.nx_auth_title);
        prompt = findViewById(R.id.nx_auth_prompt);
        loginEmailInput = findViewById(R.id.nx_login_email);
        loginPasswordInput = findViewById(R.id.nx_login_password);
        registerNameInput = findViewById(R.id.nx_register_name);
        registerEmailInput = findViewById(R.id.nx_register_email);
        registerPasswordInput = findViewById(R.id.nx_register_password);
        registerConfirmPasswordInput = findViewById(R.id.nx_register_confirm_password);
        termsCheckBox = findViewById(R.id.nx_terms_checkbox);
        privacyLink = findViewById(R.id.nx_privacy_link);
        registerTermsCheckBox = findViewById(R.id.nx_register_terms_checkbox);
        registerPrivacyLink = findViewById(R.id.nx_register_privacy_link);
        socialGroup = findViewById(R.id.nx_auth_social_group);
        socialDividerLabel = findViewById(R.id.nx_auth_divider_label);
        googleLabel = findViewById(R.id.nx_google_label);
        loginButton = findViewById(R.id.nx_login_primary);
        loginButtonLabel = findViewById(R.id.nx_login_primary_label);
        continueButton = findViewById(R.id.nx_register_continue);
        backButton = findViewById(R.id.nx_register_back);
        createAccountButton = findViewById(R.id.nx_register_create);
        authProgress = findViewById(R.id.nx_login_progress);
        photoSkip = findViewById(R.id.nx_photo_skip);
        photoSend = findViewById(R.id.nx_photo_send);
        uploadIcon = findViewById(R.id.nx_photo_upload_icon);
        uploadProgress = findViewById(R.id.nx_upload_progress);
        uploadPercent = findViewById(R.id.nx_upload_percent);
        uploadResultIcon = findViewById(R.id.nx_upload_result_icon);
        uploadResultText = findViewById(R.id.nx_upload_result_text);
        doneButton = findViewById(R.id.nx_photo_done);
    }

    private void configureFields() {
        // Plain text class plus the password variation masks typed characters in all three
        // password fields.
        loginPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        registerPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        registerConfirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        stylePrivacyCopy(privacyLink);
        stylePrivacyCopy(registerPrivacyLink);
    }

    private void configureGoogleSignIn() {
        firebaseAuth = FirebaseAuth.getInstance();
        // Requesting an ID token with the web client id is what lets handleGoogleSignInResult
        // obtain a token to exchange with Firebase; requestEmail makes the account email available
        // as well.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build();
        googleSignInClient = GoogleSignIn.getClient(this, options);
    }

    private void configureClicks() {
        findViewById(R.id.nx_google_button).setOnClickListener(v -> {
            // The identity step has no terms checkbox, so terms are only required elsewhere
            if (registerIdentityGroup.getVisibility() == View.VISIBLE || requireTermsAccepted("Para continuar com Google, aceite os Termos de Privacidade.")) startGoogleSignIn();
        });
        // The whole prompt line acts as a toggle: from login it opens registration, and from
        // either register step it returns to login.
        prompt.setOnClickListener(v -> {
            if (loginGroup.getVisibility() == View.VISIBLE) showRegisterIdentity();
            else showLogin();
        });
        continueButton.setOnClickListener(v -> continueToPassword());
        backButton.setOnClickListener(v -> showRegisterIdentity());
        createAccountButton.setOnClickListener(v -> submitRegister());
        loginButton.setOnClickListener(v -> submitLogin());
        photoSkip.setOnClickListener(v -> openHome());
        findViewById(R.id.nx_photo_circle).setOnClickListener(v -> pickProfilePhoto());
        photoSend.setOnClickListener(v -> pickProfilePhoto());
        // After success the button leaves for home; after failure it resets the photo screen so
        // another image can be picked.
        doneButton.setOnClickListener(v -> {if (uploadSucceeded) openHome(); else showPhotoSetup();});
        // Both privacy links open the same site page through ApiEndpointManager.
        privacyLink.setOnClickListener(v -> openLegalUrl(ApiEndpointManager.siteUrl("/privacidade")));
        registerPrivacyLink.setOnClickListener(v -> openLegalUrl(ApiEndpointManager.siteUrl("/privacidade")));
    }

    private void startGoogleSignIn() {
        if (googleSignInClient == null) {
            Toast.makeText(this, "Login Google indisponivel neste aparelho.", Toast.LENGTH_LONG).show();
            return;
        }
        // Loading is switched on before the Google flow, and each outcome path of the later
        // handlers switches it off again.
        setAuthLoading(true);
        // Signing out of the Google client first clears any cached account, so the sign-in intent
        // presents account selection instead of silently reusing the previous account; the intent
        // is launched only after sign-out completes.
        googleSignInClient.signOut().addOnCompleteListener(task -> startActivityForResult(googleSignInClient.getSignInIntent(), GOOGLE_SIGN_IN));
    }

    private void showLogin() {
        title.setText(linkAccountMode ? "Adicionar outra conta" : "Que bom ter voc\u00ea de volta");
        // setPrompt highlights only the second argument, so the clickable-looking action text
        // stays distinct from the question.
        setPrompt("Ainda n\u00e3o tem uma conta? ", "Criar conta gratuitamente");
        loginGroup.setVisibility(View.VISIBLE);
        registerIdentityGroup.setVisibility(View.GONE);
        registerPasswordGroup.setVisibility(View.GONE);
        socialGroup.setVisibility(View.VISIBLE);
        socialDividerLabel.setText("OU CONTINUE COM");
        googleLabel.setText("Entrar com Google");
        // Called last so setAuthLoading sees the login group as visible and restores the login
        // button label.
        setAuthLoading(false);
    }

    private void showRegisterIdentity() {
        title.setText(linkAccountMode ? "Criar outra conta" : "Comece sua hist\u00f3ria");
        setPrompt("J\u00e1 tem uma conta? ", "Entrar agora");
        loginGroup.setVisibility(View.GONE);
        registerIdentityGroup.setVisibility(View.VISIBLE);
        registerPasswordGroup.setVisibility(View.GONE);
        socialGroup.setVisibility(View.VISIBLE);
        socialDividerLabel.setText("OU CADASTRE-SE COM");
        googleLabel.setText("Cadastrar com Google");
        setAuthLoading(false);
    }

    private void showRegisterPassword() {
        title.setText("Proteja sua conta");
        setPrompt("J\u00e1 tem uma conta? ", "Entrar agora");
        loginGroup.setVisibility(View.GONE);
        registerIdentityGroup.setVisibility(View.GONE);
        registerPasswordGroup.setVisibility(View.VISIBLE);
        // The Google option is hidden on the password step, so Google sign-in starts only from the
        // login group or the identity step.
        socialGroup.setVisibility(View.GONE);
        setAuthLoading(false);
    }

    /**
     * The spans start at base.length(); for "Já tem uma conta? " that is 18, so only "Entrar
     * agora" gets the colour and bold style.
     */
    private void setPrompt(String base, String action) {
        SpannableString text = new SpannableString(base + action);
        int start = base.length();
        text.setSpan(new ForegroundColorSpan(0xFFFFD21A), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        prompt.setText(text);
    }

    private void continueToPassword() {
        String name = registerNameInput.getText().toString().trim();
        String email = registerEmailInput.getText().toString().trim();
        // Length is measured after trimming, so "  Al " (two letters) is rejected while "Ana"
        // passes.
        if (name.length() < 3) { registerNameInput.setError("Digite seu nome completo"); return; }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { registerEmailInput.setError("Email invalido"); return; }
        // The general email pattern runs first so the domain message is shown only for well-formed
        // addresses outside the allowed list.
        if (!isAllowedRegisterEmail(email)) { registerEmailInput.setError(allowedDomainsMessage()); return; }
        pendingName = name;
        pendingEmail = email;
        // The password step is shown only after both values are stored, which is what
        // submitRegister relies on.
        showRegisterPassword();
        registerPasswordInput.requestFocus();
    }

    private void submitLogin() {
        String email = loginEmailInput.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces count toward the
        // six-character minimum and are sent as typed.
        String password = loginPasswordInput.getText().toString();
        // The terms check comes before field validation, so an unchecked box is reported even when
        // the fields are also invalid.
        if (!requireTermsAccepted("Para entrar, aceite os Termos de Privacidade.")) return;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { loginEmailInput.setError("Email invalido"); return; }
        if (password.length() < 6) { loginPasswordInput.setError("Use pelo menos 6 caracteres"); return; }
        setAuthLoading(true);
        // Both callbacks clear loading before acting; a login never counts as a new account, so it
        // never leads to the photo screen.
        api.login(email, password, new DradaRiaModels.DataCallback<DradaRiaApi.AuthResult>() {
            @Override public void onSuccess(DradaRiaApi.AuthResult result) { setAuthLoading(false); completeAuthentication(result, false); }
            @Override public void onError(String message) { setAuthLoading(false); Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show(); }
        });
    }

    private void submitRegister() {
        String password = registerPasswordInput.getText().toString();
        String confirm = registerConfirmPasswordInput.getText().toString();
        // On the password step requireTermsAccepted checks the register checkbox, not the login
        // one.
        if (!requireTermsAccepted("Para criar sua conta, aceite os Termos de Privacidade.")) return;
        // The stored email is rechecked here; if it is empty or not allowed, the user is sent back
        // to the identity step with the error shown on the email field.
        if (!isAllowedRegisterEmail(pendingEmail)) {
            showRegisterIdentity();
            registerEmailInput.setError(allowedDomainsMessage());
            registerEmailInput.requestFocus();
            return;
        }
        if (password.length() < 6) { registerPasswordInput.setError("Use no minimo 6 caracteres"); return; }
        // Compared exactly, without trimming, matching what will be sent to register.
        if (!password.equals(confirm)) { registerConfirmPasswordInput.setError("As senhas nao conferem"); return; }
        setAuthLoading(true);
        api.register(pendingName, pendingEmail, password, new DradaRiaModels.DataCallback<DradaRiaApi.AuthResult>() {
            // Passing true marks a new account, which routes to the photo setup screen instead of
            // home.
            @Override public void onSuccess(DradaRiaApi.AuthResult result) { setAuthLoading(false); completeAuthentication(result, true); }
            @Override public void onError(String message) { setAuthLoading(false); Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show(); }
        });
    }

    private boolean isAllowedRegisterEmail(String email) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) return false;
        int separator = email.lastIndexOf('@');
        if (separator < 0 || separator == email.length() - 1) return false;
        // Locale.US keeps lowercasing independent of the device language, so letters such as 'I'
        // lower to the ASCII form used in the list.
        String domain = email.substring(separator + 1).toLowerCase(Locale.US);
        return ALLOWED_REGISTER_EMAIL_DOMAINS.contains(domain);
    }

    private String allowedDomainsMessage() {
        return "Use Gmail, Hotmail, Outlook, Yahoo, iCloud, Proton, UOL/BOL/Terra ou @dradaria.com";
    }

    /**
     * Which button shows progress depends on visibility at the time of the call: with the login
     * group visible, the login button shows the progress bar and its label; otherwise the create
     * button shows its own label. All inputs, links and checkboxes are disabled while loading so a
     * second submit cannot start.
     */
    public void setAuthLoading(boolean loading) {
        boolean login = loginGroup.getVisibility() == View.VISIBLE;
        authProgress.setVisibility(loading && login ? View.VISIBLE : View.GONE);
        loginButtonLabel.setText(loading && login ? "Entrando..." : "Entrar na minha conta");
        createAccountButton.setText(loading && !login ? "Processando..." : "Criar conta");
        loginButton.setEnabled(!loading);
        continueButton.setEnabled(!loading);
        backButton.setEnabled(!loading);
        createAccountButton.setEnabled(!loading);
        prompt.setEnabled(!loading);
        loginEmailInput.setEnabled(!loading);
        loginPasswordInput.setEnabled(!loading);
        registerNameInput.setEnabled(!loading);
        registerEmailInput.setEnabled(!loading);
        registerPasswordInput.setEnabled(!loading);
        registerConfirmPasswordInput.setEnabled(!loading);
        termsCheckBox.setEnabled(!loading);
        privacyLink.setEnabled(!loading);
        registerTermsCheckBox.setEnabled(!loading);
        registerPrivacyLink.setEnabled(!loading);
        // 0.62 alpha dims only the button that represents the running request; the other keeps
        // full opacity while merely disabled.
        createAccountButton.setAlpha(loading && !login ? 0.62f : 1f);
        loginButton.setAlpha(loading && login ? 0.62f : 1f);
    }

    private boolean requireTermsAccepted(String message) {
        // The register checkbox applies only while the password step is visible; in the login
        // group and on the identity step the login checkbox is the one tested.
        CheckBox activeCheckBox = registerPasswordGroup.getVisibility() == View.VISIBLE ? registerTermsCheckBox : termsCheckBox;
        // A missing checkbox counts as accepted, so the method returns true when neither view
        // exists in the layout.
        if (activeCheckBox != null && !activeCheckBox.isChecked()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            activeCheckBox.requestFocus();
            return false;
        }
        return true;
    }

    private void stylePrivacyCopy(TextView view) {
        if (view == null) return;
        String full = "Aceito os Termos de Privacidade";
        SpannableString text = new SpannableString(full);
        // "Aceito os " is 10 characters, so styling from index 10 to the end covers exactly
        // "Termos de Privacidade"; changing the sentence means updating this offset.
        int termsStart = 10;
        text.setSpan(new ForegroundColorSpan(getColor(R.color.nx_yellow)), termsStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), termsStart, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    private void openLegalUrl(String url) {
        // Any failure to start a viewer, for example when no app handles the URL, is turned into a
        // short toast instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable error) {
            Toast.makeText(this, "Nao foi possivel abrir o link agora.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the photo screen to its picker state; it is called after a new account is saved and
     * when the user retries after a failed upload.
     */
    public void showPhotoSetup() {
        authScroll.setVisibility(View.GONE);
        photoScreen.setVisibility(View.VISIBLE);
        photoSkip.setVisibility(View.VISIBLE);
        photoSkip.setEnabled(true);
        photoPickerContent.setVisibility(View.VISIBLE);
        uploadProgressGroup.setVisibility(View.GONE);
        uploadResultGroup.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        // Clearing the flag here means the done button cannot send the user home until a new
        // upload succeeds.
        uploadSucceeded = false;
        updateUploadProgress(0);
    }

    private void pickProfilePhoto() {
        // GET_CONTENT with the openable category limits results to content that can be opened as a
        // stream; the chosen Uri arrives in onActivityResult under PICK_PROFILE_PHOTO.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Selecionar foto"), PICK_PROFILE_PHOTO);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Google results are handled whatever the result code, because the sign-in handler
            // reads cancellation from the returned intent through ApiException.
            if (requestCode == GOOGLE_SIGN_IN) { handleGoogleSignInResult(data); return; }
            // A photo upload starts only for an OK result that carries a content Uri; cancelling
            // the picker leaves the screen unchanged.
            if (requestCode != PICK_PROFILE_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
            uploadSelectedPhoto(data.getData());
        } catch (Throwable error) {
            // Any exception thrown by the handlers is only printed, so the activity stays open.
            error.printStackTrace();
        }
    }

    private void handleGoogleSignInResult(Intent data) {
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // getResult throws ApiException when the user cancels or sign-in fails; its status
            // code is logged and shown by the catch below.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account == null) {
                setAuthLoading(false);
                Toast.makeText(this, "Nao foi possivel receber o token do Google.", Toast.LENGTH_LONG).show();
                return;
            }
            String idToken = account.getIdToken();
            pendingGoogleIdToken = idToken != null ? idToken : "";
            pendingGoogleEmail = account.getEmail() != null ? account.getEmail() : "";
            pendingGoogleName = account.getDisplayName() != null ? account.getDisplayName() : "";
            // A blank token stops the flow with the same message as a missing account, and clears
            // loading because no later callback will.
            if (idToken == null || idToken.trim().isEmpty()) {
                setAuthLoading(false);
                Toast.makeText(this, "Nao foi possivel receber o token do Google.", Toast.LENGTH_LONG).show();
                return;
            }
            signInFirebaseWithGoogle(idToken);
        } catch (ApiException error) {
            setAuthLoading(false);
            Log.e("LoginActivity", "Google Sign In failed with code: " + error.getStatusCode(), error);
            Toast.makeText(this, "Login Google cancelado ou bloqueado: " + error.getStatusCode(), Toast.LENGTH_LONG).show();
        }
    }

    private void signInFirebaseWithGoogle(String idToken) {
        // The Firebase instance is set in configureGoogleSignIn; it is fetched again here only if
        // that field is still null.
        if (firebaseAuth == null) firebaseAuth = FirebaseAuth.getInstance();
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(this, authTask -> {
                // If the Firebase exchange fails, the backend is still called, with the raw Google
                // ID token in both token arguments.
                if (!authTask.isSuccessful()) {
                    Log.w("LoginActivity", "Firebase signInWithCredential failed, using Google ID token fallback");
                    finishGoogleSignIn(pendingGoogleIdToken, pendingGoogleIdToken, pendingGoogleEmail, pendingGoogleName);
                    return;
                }
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    finishGoogleSignIn(pendingGoogleIdToken, pendingGoogleIdToken, pendingGoogleEmail, pendingGoogleName);
                    return;
                }
                // Non-blank Firebase profile values replace the Google account values, trimmed,
                // before they are sent to the backend.
                if (user.getEmail() != null && !user.getEmail().trim().isEmpty()) pendingGoogleEmail = user.getEmail().trim();
                if (user.getDisplayName() != null && !user.getDisplayName().trim().isEmpty()) pendingGoogleName = user.getDisplayName().trim();
                // Passing false asks Firebase for its cached ID token, which it refreshes only
                // when needed.
                user.getIdToken(false)
                    .addOnSuccessListener(result -> {
                        // The Firebase token is preferred as the bearer token; a null result or
                        // null token falls back to the Google ID token, and the Google token is
                        // always sent as the second argument.
                        String firebaseToken = result != null && result.getToken() != null ? result.getToken() : pendingGoogleIdToken;
                        finishGoogleSignIn(firebaseToken, pendingGoogleIdToken, pendingGoogleEmail, pendingGoogleName);
                    })
                    .addOnFailureListener(error -> {
                        Log.w("LoginActivity", "Failed to retrieve Firebase ID token, using Google ID token fallback", error);
                        finishGoogleSignIn(pendingGoogleIdToken, pendingGoogleIdToken, pendingGoogleEmail, pendingGoogleName);
                    });
            });
    }

    private void finishGoogleSignIn(String bearerToken, String googleIdToken, String email, String name) {
        // The request proceeds when either token is non-blank, and stops only when both are
        // missing or blank.
        if ((bearerToken == null || bearerToken.trim().isEmpty()) && (googleIdToken == null || googleIdToken.trim().isEmpty())) {
            setAuthLoading(false);
            Toast.makeText(this, "Token de autenticacao ausente.", Toast.LENGTH_LONG).show();
            return;
        }
        // When Google gave no email, the first well-formed address among the register field, the
        // login field and the stored pending email is used; if none qualifies, the original blank
        // or null value is sent.
        if (email == null || email.trim().isEmpty()) {
            if (registerEmailInput != null && Patterns.EMAIL_ADDRESS.matcher(registerEmailInput.getText().toString().trim()).matches()) {
                email = registerEmailInput.getText().toString().trim();
            } else if (loginEmailInput != null && Patterns.EMAIL_ADDRESS.matcher(loginEmailInput.getText().toString().trim()).matches()) {
                email = loginEmailInput.getText().toString().trim();
            } else if (pendingEmail != null && Patterns.EMAIL_ADDRESS.matcher(pendingEmail).matches()) {
                email = pendingEmail;
            }
        }
        api.firebaseGoogle(bearerToken, googleIdToken, email, name, new DradaRiaModels.DataCallback<DradaRiaApi.AuthResult>() {
            // Google sign-in is always treated as an existing account, so it never opens the photo
            // setup screen.
            @Override public void onSuccess(DradaRiaApi.AuthResult result) { setAuthLoading(false); completeAuthentication(result, false); }
            @Override public void onError(String message) { setAuthLoading(false); Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show(); }
        });
    }

    private void finishGoogleSignIn(String idToken) {
        finishGoogleSignIn(idToken, pendingGoogleIdToken, pendingGoogleEmail, pendingGoogleName);
    }

    /**
     * In normal mode the session is saved before leaving, so later screens and the photo upload
     * can read its token.
     */
    private void completeAuthentication(DradaRiaApi.AuthResult result, boolean newAccount) {
        if (!linkAccountMode) {
            AuthSession.save(this, result);
            if (newAccount) showPhotoSetup(); else openHome();
            return;
        }
        // Loading is not touched on this branch because every caller has already cleared it before
        // calling.
        if (linkOwnerToken.trim().isEmpty()) {
            Toast.makeText(this, "A sess\u00e3o da conta principal expirou. Tente novamente.", Toast.LENGTH_LONG).show();
            return;
        }
        setAuthLoading(true);
        // The owner's token authorises the link, and the token of the account just signed in
        // identifies the account to attach.
        api.accountLink(linkOwnerToken, result.token, new DradaRiaModels.DataCallback<DradaRiaModels.AccountGroup>() {
            @Override public void onSuccess(DradaRiaModels.AccountGroup group) {
                setAuthLoading(false);
                // In link mode the session is replaced only after the link succeeds; on error the
                // previous session is left as it was.
                AuthSession.save(LoginActivity.this, result);
                Toast.makeText(LoginActivity.this, "Conta vinculada com sucesso.", Toast.LENGTH_SHORT).show();
                if (newAccount) showPhotoSetup(); else openHome();
            }
            @Override public void onError(String message) { setAuthLoading(false); Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show(); }
        });
    }

    private void uploadSelectedPhoto(Uri imageUri) {
        photoPickerContent.setVisibility(View.GONE);
        uploadResultGroup.setVisibility(View.GONE);
        uploadProgressGroup.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
        photoSkip.setEnabled(false);
        updateUploadProgress(0);
        // The upload authenticates with the token saved by completeAuthentication, which both
        // paths to the photo screen store first.
        api.uploadProfileImage(this, AuthSession.token(this), imageUri, false,
            new DradaRiaModels.DataCallback<DradaRiaModels.UserProfile>() {
                @Override public void onSuccess(DradaRiaModels.UserProfile profile) {
                    AuthSession.saveProfile(LoginActivity.this, profile);
                    updateUploadProgress(100);
                    // The 260 ms delay keeps the bar at 100% briefly before the result view
                    // replaces it.
                    uploadProgress.postDelayed(() -> showUploadResult(true, "Foto definida com sucesso"), 260);
                }
                @Override public void onError(String message) {
                    showUploadResult(false, "Nao foi possivel enviar");
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                }
            },
            progress -> updateUploadProgress(Math.min(96, progress)));
    }

    public void updateUploadProgress(int value) {
        uploadProgress.setProgress(value);
        uploadPercent.setText(value + "%");
    }

    public void showUploadResult(boolean success, String message) {
        uploadSucceeded = success;
        // Skip stays available after a failure so the user can leave without a photo; after
        // success only the done button remains.
        photoSkip.setVisibility(success ? View.GONE : View.VISIBLE);
        photoSkip.setEnabled(true);
        uploadProgressGroup.setVisibility(View.GONE);
        photoPickerContent.setVisibility(View.GONE);
        uploadResultGroup.setVisibility(View.VISIBLE);
        uploadResultText.setText(message);
        uploadResultIcon.setImageResource(success ? R.drawable.nx_avd_upload_success : R.drawable.nx_avd_upload_error);
        Drawable drawable = uploadResultIcon.getDrawable();
        // The result drawable is started explicitly, because setting an animated vector drawable
        // does not run it.
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
        doneButton.setText(success ? "Pronto" : "Tentar de novo");
        doneButton.setVisibility(View.VISIBLE);
    }

    private void startUploadIconMotion() {
        // Over 1800 ms the icon moves up 8 pixels and back while its alpha goes from 0.78 to 1 and
        // back, so each cycle ends where the next starts.
        ObjectAnimator move = ObjectAnimator.ofFloat(uploadIcon, View.TRANSLATION_Y, 0f, -8f, 0f);
        ObjectAnimator fade = ObjectAnimator.ofFloat(uploadIcon, View.ALPHA, 0.78f, 1f, 0.78f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(move, fade);
        set.setDuration(1800);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            // AnimatorSet has no repeat count, so the loop restarts itself from the end callback
            // until the activity finishes or is destroyed.
            @Override public void onAnimationEnd(Animator animation) { if (!isFinishing() && !isDestroyed()) set.start(); }
        });
        set.start();
    }

    @Override public void onBackPressed() {
        // Back on the photo screen acts like skip, because the account is already saved; on the
        // password step it returns to the identity step instead of closing.
        if (photoScreen.getVisibility() == View.VISIBLE) openHome();
        else if (registerPasswordGroup.getVisibility() == View.VISIBLE) showRegisterIdentity();
        else super.onBackPressed();
    }

    public void openHome() {
        // Link mode returns to the account manager with CLEAR_TOP and SINGLE_TOP, so an existing
        // instance is brought forward with the activities above it cleared; normal mode opens the
        // main activity.
        Intent intent = linkAccountMode ? new Intent(this, AccountManagerActivity.class) : new Intent(this, DradaRiaActivity.class);
        if (linkAccountMode) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // A transition of 0 and 0 removes the switch animation, and finish removes this screen so
        // back does not return to it.
        overridePendingTransition(0, 0);
        finish();
    }
}
