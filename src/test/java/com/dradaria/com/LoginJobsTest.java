/*
 * Runs the login screen's flows against the test backend. They cover email login with each
 * client-side refusal and the server's rejection, two-step registration ending in a photo upload,
 * Google sign-in through the account chooser and linking a second account. Two more tests check
 * that a response cut off mid-body gives one error and that the icon animation stops on destroy.
 * setUp pauses the Choreographer before each test, so frames run only as the looper advances.
 * assertStarted waits for the next screen and checks that the login screen finished.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleAccountChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With frames paused, animations advance only as the main looper's time moves, which the
        // destroy test drives step by step.
        ShadowChoreographer.setPaused(true);
        TestBackend.use();
    }

    @Test
    public void logInWithEmailAndPassword() {
        TestBackend.signIn("Ana Login", "ana.login@gmail.com", "segredo1");
        // signIn leaves a session behind; clearing it makes the screen start logged out while the
        // account still exists on the backend.
        AuthSession.clear(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.nx_login_email, "ana.login@gmail.com");
        type(login, R.id.nx_login_password, "errada1");
        login.findViewById(R.id.nx_login_primary).performClick();
        // The terms check comes first: with the box unticked, the click stops at this toast before
        // the fields are judged.
        assertEquals("Para entrar, aceite os Termos de Privacidade.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(R.id.nx_terms_checkbox)).setChecked(true);
        type(login, R.id.nx_login_email, "ana.login@");
        login.findViewById(R.id.nx_login_primary).performClick();
        assertEquals("Email invalido", String.valueOf(((EditText) login.findViewById(R.id.nx_login_email)).getError()));
        type(login, R.id.nx_login_email, "ana.login@gmail.com");
        type(login, R.id.nx_login_password, "12345");
        login.findViewById(R.id.nx_login_primary).performClick();
        // Five characters fall short of the six-character minimum.
        assertEquals("Use pelo menos 6 caracteres", String.valueOf(((EditText) login.findViewById(R.id.nx_login_password)).getError()));
        type(login, R.id.nx_login_password, "errada1");
        login.findViewById(R.id.nx_login_primary).performClick();
        // The wrong password passes the local checks and reaches the server; its refusal shows as
        // a toast and the button is enabled again.
        TestBackend.waitInTime("the server's refusal", () -> "E-mail ou senha incorretos.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.nx_login_primary).isEnabled());
        type(login, R.id.nx_login_password, "segredo1");
        login.findViewById(R.id.nx_login_primary).performClick();
        assertStarted(login, DradaRiaActivity.class);
        assertEquals("ana.login@gmail.com", AuthSession.cachedProfile(app).email);
    }

    @Test
    public void registerInTwoStepsThenUploadAProfilePhoto() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        register(login, "Bia Cadastro", "bia.cadastro@gmail.com");
        // The send button starts a chooser for picking the picture.
        login.findViewById(R.id.nx_photo_send).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        File photo = File.createTempFile("perfil", ".png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0});
        // The temp file comes back as the picked image; the progress group shows at once, and the
        // result group shows when the upload ends.
        shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.nx_upload_progress_group).getVisibility());
        TestBackend.waitInTime("the upload's result", () -> login.findViewById(R.id.nx_upload_result_group).getVisibility() == View.VISIBLE);
        assertEquals("100%", text(login, R.id.nx_upload_percent));
        assertEquals("Foto definida com sucesso", text(login, R.id.nx_upload_result_text));
        // The uploaded avatar is served under /media/upload/.
        assertTrue(AuthSession.cachedProfile(app).avatarUrl.contains("/media/upload/"));
        login.findViewById(R.id.nx_photo_done).performClick();
        assertStarted(login, DradaRiaActivity.class);
    }

    @Test
    public void signInWithGoogle() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.nx_terms_checkbox)).setChecked(true);
        login.findViewById(R.id.nx_google_button).performClick();
        TestBackend.waitInTime("the account chooser", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent choose = shadowOf(login).getNextStartedActivity();
        // The chooser intent is run as a real activity; its form holds the email field at index 1
        // and the confirm button at index 2.
        GoogleAccountChooserActivity chooser = Robolectric.buildActivity(GoogleAccountChooserActivity.class, choose).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("caio.google@gmail.com");
        form.getChildAt(2).performClick();
        // Feeds the chooser's own result code and intent back to the login screen, as the system
        // would.
        shadowOf(login).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertStarted(login, DradaRiaActivity.class);
        assertEquals("caio.google@gmail.com", AuthSession.cachedProfile(app).email);
    }

    @Test
    public void linkModeAddsANewAccountAndReturnsToTheAccountManager() {
        DradaRiaApi.AuthResult owner = TestBackend.signIn("Dona Conta", "dona.conta@gmail.com", "segredo1");
        Intent intent = new Intent(app, LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_LINK_ACCOUNT, true)
                .putExtra(LoginActivity.EXTRA_OWNER_TOKEN, owner.token);
        // Link mode with the owner's token changes the title to the add-account text.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("Adicionar outra conta", text(login, R.id.nx_auth_title));
        register(login, "Duda Vinculada", "duda.vinculada@gmail.com");
        assertEquals("Conta vinculada com sucesso.", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.nx_photo_skip).performClick();
        Intent next = assertStarted(login, AccountManagerActivity.class);
        // CLEAR_TOP brings back an existing account manager instance instead of stacking a new one
        // above it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("duda.vinculada@gmail.com", AuthSession.cachedProfile(app).email);
        DradaRiaModels.AccountGroup[] group = new DradaRiaModels.AccountGroup[1];
        // Queried with the new session's token, the group must hold two accounts: the owner and
        // the linked one.
        new DradaRiaApi().accountList(AuthSession.token(app), new DradaRiaModels.DataCallback<DradaRiaModels.AccountGroup>() {
            @Override
            public void onSuccess(DradaRiaModels.AccountGroup data) {
                group[0] = data;
            }

            @Override
            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        TestBackend.waitInTime("the linked accounts", () -> group[0] != null);
        assertEquals(2, group[0].accounts.size());
    }

    @Test
    public void aLoginAnswerCutOffMidwayReportsOneError() throws Exception {
        // A loopback server with a backlog of 1 that serves one connection and answers with a body
        // shorter than the length it declares.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    InputStream in = socket.getInputStream();
                    String head = "";
                    // Reads the request head one byte at a time until the blank line that ends the
                    // headers.
                    for (int c; !head.endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) head += (char) c;
                    Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    // Drains the request body by its Content-Length, so the reply is written only
                    // after the whole request has been read.
                    in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                    // Declares 100 bytes but sends only a few; leaving the try closes the socket
                    // mid-body.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"success\":".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                    // The test's count shows what the app made of it.
                }
            });
            server.start();
            // Points the API base URL at this server; initialize rereads it from the preferences.
            app.getSharedPreferences(ApiEndpointManager.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(ApiEndpointManager.KEY_BASE_URL, "http://127.0.0.1:" + cut.getLocalPort()).commit();
            ApiEndpointManager.initialize(app);
            List<String> errors = new ArrayList<>();
            new DradaRiaApi().login("ana.login@gmail.com", "segredo1", new DradaRiaModels.DataCallback<DradaRiaApi.AuthResult>() {
                @Override public void onSuccess(DradaRiaApi.AuthResult data) { errors.add("success"); }
                @Override public void onError(String message) { errors.add(message); }
            });
            TestBackend.waitFor("the error", () -> !errors.isEmpty());
            // After the first error, joins the server thread and then runs 300 ms more, so a
            // second callback would have time to show.
            server.join(5000);
            TestBackend.runFor("any further answer", 300);
            // Exactly one callback, the read error, with no success and no duplicate.
            assertEquals(List.of("Erro lendo resposta da API."), errors);
        }
    }

    @Test
    public void aScreenDestroyedWithoutFinishingStopsItsIconMotion() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        View icon = screen.get().findViewById(R.id.nx_photo_upload_icon);
        // Pause, stop and destroy run without finish(), the case in which the animation must still
        // stop.
        screen.pause().stop().destroy();
        // Frame by frame: the running cycle ends within 1.8 s, and a restarted one would stand near its top 0.9 s later.
        for (int step = 0; step < 28; step++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 28 steps of 100 ms make 2.8 s, past the 1.8 s end of the cycle plus the 0.9 s a
        // restarted one would need; a translation of 0 shows none restarted.
        assertEquals(0f, icon.getTranslationY(), 0f);
    }

    /** Both registration steps, with the code's own refusals on the way; ends on the photo step. */
    private void register(LoginActivity login, String name, String email) {
        // The prompt switches from login to the first, identity step of registration.
        login.findViewById(R.id.nx_auth_prompt).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.nx_register_identity_group).getVisibility());
        type(login, R.id.nx_register_name, name);
        // This address is refused on the first step, and the assert below checks that an error is
        // set on the field.
        type(login, R.id.nx_register_email, "alguem@empresa.example");
        login.findViewById(R.id.nx_register_continue).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.nx_register_email)).getError());
        type(login, R.id.nx_register_email, email);
        login.findViewById(R.id.nx_register_continue).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.nx_register_password_group).getVisibility());
        type(login, R.id.nx_register_password, "segredo1");
        // The confirmation differs from the password to trigger the mismatch refusal.
        type(login, R.id.nx_register_confirm_password, "segredo2");
        ((CheckBox) login.findViewById(R.id.nx_register_terms_checkbox)).setChecked(true);
        login.findViewById(R.id.nx_register_create).performClick();
        assertEquals("As senhas nao conferem", String.valueOf(((EditText) login.findViewById(R.id.nx_register_confirm_password)).getError()));
        type(login, R.id.nx_register_confirm_password, "segredo1");
        login.findViewById(R.id.nx_register_create).performClick();
        // Success hides the auth scroll and shows the photo step, and the session is already
        // logged in at that point.
        TestBackend.waitInTime("the photo step", () -> login.findViewById(R.id.nx_photo_screen).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.nx_auth_scroll).getVisibility());
        assertTrue(AuthSession.isLoggedIn(app));
    }

    private static Intent assertStarted(Activity from, Class<? extends Activity> screen) {
        // waitInTime bounds the wait; the started intent must name the expected screen, and the
        // source activity must be finishing.
        TestBackend.waitInTime(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return next;
    }

    private static void type(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        // Clears the previous error first, so a later getError reflects only this attempt.
        field.setError(null);
        field.setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
