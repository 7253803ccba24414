import java.util.List;

import javax.naming.CommunicationException;

import urjc.Operation;
import urjc.UrjcBankServer;

/**
 * What an ATM does with the bank server: checks the PIN, shows the balance and what may be taken
 * today, withdraws and prints the statement. Run it as the README says:
 * CARD_NUMBER PIN AMOUNT, the amount in whole units.
 */
public class AtmExample {

    interface Call<T> {
        T call() throws CommunicationException;
    }

    /** Any call may meet a bad link; it changes nothing then, so it is simply tried again. */
    static <T> T retry(Call<T> call) {
        // No limit on tries, so a link that never recovers keeps the example waiting forever.
        while (true) {
            try {
                return call.call();
            } catch (CommunicationException ex) {
                System.out.println("  (link failed, trying again)");
            }
        }
    }

    public static void main(String[] args) {
        // Arguments are CARD_NUMBER, PIN, AMOUNT in that order; a missing or non-numeric one stops
        // the run with an exception before the server is made.
        long card = Long.parseLong(args[0]);
        int pin = Integer.parseInt(args[1]);
        int amount = Integer.parseInt(args[2]);
        UrjcBankServer server = new UrjcBankServer();

        System.out.println("PIN accepted: " + retry(() -> server.testPassword(pin, card)));
        System.out.println("Balance (hundredths): " + retry(() -> server.balance(card)));
        System.out.println("Available today (units): " + retry(() -> server.avaiable(card)));
        // A withdrawal is a negative amount in whole units; the balance printed next drops by
        // amount × 100 hundredths.
        System.out.println("Withdraw " + amount + ": " + retry(() -> server.doOperation(card, -amount)));
        System.out.println("Balance (hundredths): " + retry(() -> server.balance(card)));
        System.out.println("Available today (units): " + retry(() -> server.avaiable(card)));
        List<Operation> operations = retry(() -> server.getLastOperations(card));
        System.out.println("Statement:");
        // A card the server does not know gets null rather than an empty list.
        if (operations == null) {
            System.out.println("  null");
        } else {
            for (Operation operation : operations) {
                System.out.println("  " + operation.getDate() + "  " + operation.getDetail()
                        + "  " + operation.getAmount());
            }
        }
    }
}
