/*
 * Robolectric tests that drive the profile, account-menu, account-manager and Pix premium screens
 * over real HTTP against the server that TestBackend starts. Each test first calls
 * TestBackend.use() so the app's base address points at that server. It then calls signIn to
 * register a fresh account and store its session before any activity is built. Screens are driven
 * by exact label text: find, contains and first walk the decor view tree. TestBackend.waitFor
 * idles the main looper until an answer has changed the views, or fails after ten seconds.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import standin.backend.BackendServer;
import standin.backend.PaidAccounts;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Robolectric's application for the running test, used for session, preferences and clipboard
     * lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void profileShowsDataSavesNameUploadsAvatarAndListsWatchlist() throws Exception {
        TestBackend.use();
        DradaRiaApi.AuthResult me = TestBackend.signIn("Ana", "ana.profile@test.dev", "segredo1");
        DradaRiaModels.CatalogItem item = new DradaRiaModels.CatalogItem();
        item.tmdbId = "700101";
        item.type = "tv";
        // Puts one catalog entry on the account's watchlist before the screen opens; the test
        // expects the server to list it under the title waited for below.
        TestBackend.<DradaRiaModels.WatchlistToggleResult>call(c -> new DradaRiaApi().toggleWatchlist(me.token, item, c));

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("dradaria.profile.tab", 2)).setup().get();
        View root = activity.getWindow().getDecorView();
        // A wait, not an assert, because the watchlist arrives over HTTP after setup() returns.
        TestBackend.waitFor("watchlist", () -> find(root, "Sombras do Sertão") != null);
        assertNotNull(find(root, "ana.profile@test.dev"));

        find(root, "Editar perfil").performClick();
        EditText input = first(root, EditText.class);
        input.setText("Ana Maria");
        find(root, "Salvar nome").performClick();
        // The EditText also holds this text and, as a TextView subclass, would satisfy find; the
        // check passes only once the first match in tree order is a plain TextView.
        TestBackend.waitFor("name saved", () -> find(root, "Ana Maria") instanceof TextView && !(find(root, "Ana Maria") instanceof EditText));
        // Reads the profile back from the server, so the name is known to be stored and not only
        // shown.
        assertEquals("Ana Maria", TestBackend.<DradaRiaModels.UserProfile>call(c -> new DradaRiaApi().profile(me.token, c)).name);

        find(root, "Trocar foto").performClick();
        // Robolectric does not run the picker; it records the intent, and receiveResult below
        // returns a file Uri as the chosen image.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File png = File.createTempFile("avatar", ".png");
        // The image bytes come from a drawable in the source tree, so this relative path assumes
        // the tests run from the module directory.
        Files.write(png.toPath(), Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/nx_ic_close.png")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        TestBackend.waitFor("upload", () -> find(root, "Imagem enviada.") != null);
        // The first ProgressBar in the tree is expected to be the upload's, full at 100 once the
        // confirmation shows.
        assertEquals(100, first(root, ProgressBar.class).getProgress());
        // The cached profile now carries the server's upload path, not the local file Uri.
        assertTrue(AuthSession.cachedProfile(app).avatarUrl.contains("/media/upload/"));

        // With a banner to load, a profile screen closed before its answer leaves that answer unbound.
        TestBackend.<DradaRiaModels.UserProfile>call(c -> new DradaRiaApi().uploadProfileImage(app, me.token, Uri.fromFile(png), true, c));
        // Built and destroyed at once, so any request the screen starts on create is still out
        // when the screen is gone.
        Robolectric.buildActivity(ProfileActivity.class).create().destroy();
        // Runs the looper for 1.5 s of real time so that late answer arrives; the test only needs
        // nothing to throw.
        TestBackend.runFor("the profile's answer", 1500);
    }

    @Test
    public void profileMenuOpensEachScreenAndLogOutClearsTheSession() {
        TestBackend.use();
        TestBackend.signIn("Bia", "bia.menu@test.dev", "segredo1");
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        // Parallel arrays: tapping labels[i] must start screens[i], including the Downloads screen
        // that is already open.
        String[] labels = {"Perfil", "Contas", "Premium", "Downloads", "Tickets"};
        Class<?>[] screens = {ProfileActivity.class, AccountManagerActivity.class, PremiumActivity.class, DownloadsActivity.class, TicketActivity.class};
        for (int i = 0; i < labels.length; i++) {
            // The avatar is tapped on every pass and the latest dialog is searched, so each label
            // is found in a freshly opened menu.
            activity.findViewById(R.id.nx_profile_avatar_wrap).performClick();
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), labels[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start its own tap caused.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.findViewById(R.id.nx_profile_avatar_wrap).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), "Sair").performClick();
        TestBackend.waitFor("login", () -> activity.isFinishing());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK on the login start means no signed-in screen is left under it in the task.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(AuthSession.isLoggedIn(app));
    }

    @Test
    public void accountsListSwitchUnlinkAndAdd() {
        TestBackend.use();
        DradaRiaApi.AuthResult b = TestBackend.signIn("Beto", "beto.acc@test.dev", "segredo1");
        DradaRiaApi.AuthResult c = TestBackend.signIn("Caio", "caio.acc@test.dev", "segredo1");
        // signIn stores each session in turn; the test expects the last one, a, to be the owner,
        // as the owner-token check below confirms.
        DradaRiaApi.AuthResult a = TestBackend.signIn("Alice", "alice.acc@test.dev", "segredo1");
        TestBackend.<DradaRiaModels.AccountGroup>call(cb -> new DradaRiaApi().accountLink(a.token, b.token, cb));
        TestBackend.<DradaRiaModels.AccountGroup>call(cb -> new DradaRiaApi().accountLink(a.token, c.token, cb));

        AccountManagerActivity activity = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        TestBackend.waitFor("accounts", () -> find(root, "caio.acc@test.dev") != null);
        assertNotNull(find(root, "beto.acc@test.dev"));

        // skip 1 picks the second unlink button in tree order, expected on c's row because c was
        // linked second.
        find(root, "Desvincular", 1).performClick();
        TestBackend.waitFor("unlinked", () -> find(root, "caio.acc@test.dev") == null);

        find(root, "Adicionar conta").performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), link.getComponent().getClassName());
        assertTrue(link.getBooleanExtra(LoginActivity.EXTRA_LINK_ACCOUNT, false));
        // The link flow carries the current owner's token so the new login can join a's group.
        assertEquals(a.token, link.getStringExtra(LoginActivity.EXTRA_OWNER_TOKEN));

        // With c gone, the first enter button is on b's row.
        find(root, "Entrar nesta conta").performClick();
        TestBackend.waitFor("switched", () -> activity.isFinishing());
        assertEquals("beto.acc@test.dev", AuthSession.cachedProfile(app).email);
        // The stored token matches neither token known before, so the switch issued a new one for
        // b.
        assertFalse(a.token.equals(AuthSession.token(app)) || b.token.equals(AuthSession.token(app)));
        assertEquals(DradaRiaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumPixReportsUnpaidUntilTheTestMarksItPaid() {
        // The server is kept so the test can mark the payment paid itself.
        BackendServer server = TestBackend.use();
        TestBackend.signIn("Duda", "duda.pix@test.dev", "segredo1");
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        TestBackend.waitFor("status", () -> find(premium.getWindow().getDecorView(), "Sem assinatura") != null);
        find(premium.getWindow().getDecorView(), "Assinar com Pix").performClick();
        assertEquals(PixCheckoutActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());

        // Robolectric only records started intents, so the checkout screen is built directly.
        PixCheckoutActivity pix = Robolectric.buildActivity(PixCheckoutActivity.class).setup().get();
        View root = pix.getWindow().getDecorView();
        // isShown also needs every ancestor visible, so the button must be visible, not just
        // present in the tree.
        TestBackend.waitFor("pix code", () -> find(root, "Copiar código") != null && find(root, "Copiar código").isShown());
        find(root, "Copiar código").performClick();
        String code = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied code must start with the fixed prefix and also appear as a label on the
        // screen.
        assertTrue(code.startsWith("000201") && find(root, code) != null);
        find(root, "Já paguei").performClick();
        TestBackend.waitFor("unpaid", () -> contains(root, "ainda não confirmado"));

        // Marking the account paid on the server is the only change between the unpaid tap and the
        // next one.
        PaidAccounts.markPaid(server, "duda.pix@test.dev");
        find(root, "Já paguei").performClick();
        TestBackend.waitFor("paid", () -> contains(root, "Premium ativo"));
    }

    private static View find(View root, String text) {
        return find(root, text, 0);
    }

    /** The skip-th view (in tree order) whose text is exactly the given one. */
    private static View find(View root, String text, int skip) {
        // One-element arrays hold the hit and the counter because the lambda cannot assign
        // captured locals.
        View[] hit = new View[1];
        int[] left = {skip};
        walk(root, v -> {
            // left[0]-- runs only for exact matches while nothing is found, so it counts matches
            // down: with skip 1 the first match reads 1, the second reads 0 and is taken; fewer
            // than skip + 1 matches give null.
            if (hit[0] == null && v instanceof TextView && text.equals(((TextView) v).getText().toString()) && left[0]-- == 0) hit[0] = v;
        });
        return hit[0];
    }

    private static boolean contains(View root, String part) {
        boolean[] hit = new boolean[1];
        // |= keeps the flag true once set; walk has no early stop, so every view is checked.
        walk(root, v -> hit[0] |= v instanceof TextView && ((TextView) v).getText().toString().contains(part));
        return hit[0];
    }

    private static <V extends View> V first(View root, Class<V> type) {
        Object[] hit = new Object[1];
        // Keeps the first instance in pre-order; type.cast(null) returns null when the tree has
        // none.
        walk(root, v -> { if (hit[0] == null && type.isInstance(v)) hit[0] = v; });
        return type.cast(hit[0]);
    }

    private static void walk(View view, Consumer<View> visit) {
        // Pre-order: a parent comes before its children, which fixes the tree order that find and
        // first rely on.
        visit.accept(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), visit);
    }
}
