package standin.backend;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/** Test code only: marks an account of the backend stand-in paid, which its billing never does. */
public final class PaidAccounts {
    private PaidAccounts() {
    }

    /** The e-mail's account is Premium for 30 days from now. */
    public static void markPaid(BackendServer server, String email) {
        synchronized (server) {
            server.paidUntil.put(Catalog.norm(email), Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        }
    }
}
