/*
 * Drives the app's ticket flows under Robolectric against the test backend. The first test sends a
 * problem report from the report dialog and reads it back through the ticket API. The second walks
 * the ticket screen through create, reply, close, reopen and back to the list. Both find views by
 * their visible text with the recursive helpers at the bottom. Every step that depends on a
 * backend reply is awaited with TestBackend.waitFor on the view state that reply should produce.
 * Each test calls TestBackend.use and signIn before building its activity, so the screens run with
 * that account's session.
 */
package com.dradaria.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class TicketJobTest {
    @Test
    public void reportAProblemSendsTheTicketAndOpensTickets() {
        TestBackend.use();
        TestBackend.signIn("Rita", "rita.report@example.com", "segredo123");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DradaRiaModels.CatalogItem movie = new DradaRiaModels.CatalogItem();
        movie.title = "Órbita Zero";
        movie.tmdbId = "800206";
        movie.type = "movie";

        ReportIssueDialog.showMovie(activity, movie);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.findViewById(android.R.id.content);
        // The chosen option appears in the stored ticket text as the SEM_AUDIO tag checked below.
        find(content, "Sem Audio").performClick();
        field(content).setText("Sem som depois de 10 minutos");
        find(content, "Enviar Reporte").performClick();
        // The dialog closing marks the send as done; only after that are the started activity and
        // the stored ticket checked.
        TestBackend.waitFor("ticket sent", () -> !dialog.isShowing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TicketActivity.class.getName(), next.getComponent().getClassName());
        // Reads the ticket back through the app's own API client with the signed-in token. This
        // account has only the one ticket, so the first entry is the one just sent.
        DradaRiaModels.TicketHub hub = TestBackend.call(c -> new DradaRiaApi().ticketHub(AuthSession.token(activity), c));
        // The whole stored text is checked: the tag, the movie title, the typed note after "Obs:",
        // and a button line that holds the web player URL and its label, split by "|".
        assertEquals("[REPORTE: SEM_AUDIO] Filme: Órbita Zero\nObs: Sem som depois de 10 minutos\n[BOTAO:"
                + WebPlayerSupport.buildPlayerUrl(movie, null, null) + "|VER FILME]", hub.tickets.get(0).text);
    }

    @Test
    public void ticketScreenCreatesOpensRepliesClosesAndReopens() {
        TestBackend.use();
        TestBackend.signIn("Tiago", "tiago.tickets@example.com", "segredo123");
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        // A new account first shows the empty-list message; waiting for it makes sure the hub has
        // loaded before the first click.
        TestBackend.waitFor("empty list", () -> find(root, "Nenhum ticket ainda.") != null);

        // Clicking with the field still empty must send nothing and only show the toast checked
        // next.
        find(root, "Criar ticket").performClick();
        assertEquals("Descreva o problema antes de enviar.", ShadowToast.getTextOfLatestToast());
        field(root).setText("O app fecha ao abrir downloads");
        find(root, "Criar ticket").performClick();
        // Creating opens the new ticket at once, so its text and the reply button are awaited
        // together.
        TestBackend.waitFor("ticket opened", () -> find(root, "O app fecha ao abrir downloads") != null && find(root, "Responder") != null);

        find(root, "Responder").performClick();
        assertEquals("Escreva uma mensagem.", ShadowToast.getTextOfLatestToast());
        field(root).setText("Acontece sempre");
        find(root, "Responder").performClick();
        // A reply is listed as "author: text", with the signed-in name as the author.
        TestBackend.waitFor("reply", () -> find(root, "Tiago: Acontece sempre") != null);

        find(root, "Fechar ticket").performClick();
        TestBackend.waitFor("closed", () -> find(root, "Reabrir ticket") != null);
        // A closed ticket shows no reply button; find returning null proves it is absent.
        assertNull(find(root, "Responder"));
        find(root, "Reabrir ticket").performClick();
        TestBackend.waitFor("reopened", () -> find(root, "Fechar ticket") != null);

        find(root, "‹ Meus tickets").performClick();
        TestBackend.waitFor("list", () -> find(root, "1 ticket(s)") != null);
        // Opens the first row whose text starts with "#". The earlier reply must still be shown,
        // so it was kept across close and reopen.
        find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("#")).performClick();
        assertNotNull(find(root, "Tiago: Acontece sempre"));
    }

    /**
     * Matches the whole text exactly and skips EditTexts, so a field whose typed text equals a
     * label is never returned in place of the label.
     */
    static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString()));
    }

    /**
     * Returns the first EditText in depth-first order. When there is none the result is null, and
     * the caller's setText then throws.
     */
    static EditText field(View root) {
        return (EditText) find(root, v -> v instanceof EditText);
    }

    /**
     * Depth-first pre-order search: the view itself is tested before its children, and children go
     * in index order, so the first match in that order wins. Returns null when nothing matches,
     * which the tests use to assert absence.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
