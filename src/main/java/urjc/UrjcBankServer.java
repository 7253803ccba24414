/*
 * Simulates the bank's remote side for card-based requests. Most operations may first fail with a
 * CommunicationException, then reject card numbers outside the 16-digit range, then look up or
 * create the Client for that card. A valid card is never refused as unknown: it gets a freshly
 * invented account on first use and keeps it in the map afterwards. Outage state is static, so an
 * outage started through one instance affects them all.
 */
package urjc;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.naming.CommunicationException;

/**
 * Instances of this class are able to manage the bank accounts at this
 * imaginary bank.
 */
public final class UrjcBankServer {

    /**
     * Accounts keyed by card number, filled lazily by getClient.
     */
    private final HashMap<Long, Client> clients = new HashMap<>();
    private final Random r = new Random();
    /**
     * Epoch second when an outage began, and its length in seconds; both are static, so all
     * instances share them.
     */
    private static long lastError = 0;
    private static long errorDuration = 0;

    /**
     * Try to do this opertion.
     *
     * @return true if the operation was succesfull, false in other cases.
     */
    public boolean doOperation(long cardNumber, int amount)
            throws CommunicationException {
        possibleCommunicationError();
        if (!validCardNumber(cardNumber)) {
            return false;
        }
        Client client = getClient(cardNumber);
        // amount is in whole units and negative for withdrawals, and it is scaled by 100 to
        // hundredths: -50 needs at least 5000 available and subtracts 5000. A positive amount
        // skips the check, so substractAmount receives a negative value and raises both allowance
        // and balance.
        if (amount < 0 && (client.getTodayAvaiable() == 0
                || client.getTodayAvaiable() < -amount * 100)) {
            return false; //No avaible money
        }
        client.substractAmount(-amount * 100);
        return true;
    }

    private Client getClient(long cardNumber) {
        Client client = clients.get(cardNumber);
        if (client == null) {
            client = new Client(cardNumber);
            clients.put(cardNumber, client);
        }
        return client;
    }

    /**
     * This method retrieves balance retrieved from the server.
     */
    public int balance(long cardNumber) throws CommunicationException {
        possibleCommunicationError();
        if (!validCardNumber(cardNumber)) {
            return -1;
        }
        Client client = getClient(cardNumber);
        // Unlike avaiable, this returns the balance in hundredths without scaling.
        return client.getBalance();
    }

    /**
     * This method retrieves the money aviable today from the server.
     */
    public int avaiable(long cardNumber) throws CommunicationException {
        possibleCommunicationError();
        if (!validCardNumber(cardNumber)) {
            return -1;
        }
        Client client = getClient(cardNumber);
        // Stored in hundredths and returned in whole units by integer division, so 30000 becomes
        // 300.
        return client.getTodayAvaiable() / 100;
    }

    /**
     * Returns the last 10 operations (statements) of this account.
     */
    public List<Operation> getLastOperations(long cardNumber)
            throws CommunicationException {
        possibleCommunicationError();
        if (!validCardNumber(cardNumber)) {
            return null;
        }
        Client client = getClient(cardNumber);
        List<Operation> operations = client.getOperations();
        // Sorts the client's own list in place, oldest date first, so later calls see that order
        // too.
        Collections.sort(operations);
        return operations;
    }

    public boolean testPassword(int password, long cardNumber)
            throws CommunicationException {
        // Checked before the simulated link, so an out-of-range PIN is refused with no chance of a
        // CommunicationException.
        if (password < 0 || password > 9999) {
            return false;
        }
        possibleCommunicationError();
        if (!validCardNumber(cardNumber)) {
            return false;
        }
        Client client = getClient(cardNumber);
        return client.getPassword() == password;
    }

    public boolean changePassword(int newPassword, long cardNumber)
            throws CommunicationException {
        if (!validCardNumber(cardNumber)) {
            return false;
        }
        if (newPassword < 0 || newPassword > 9999) {
            return false;
        }
        // The card and PIN range are validated first, so only a valid request can run into a
        // simulated outage.
        possibleCommunicationError();
        Client client = getClient(cardNumber);
        client.setPassword(newPassword);
        return true;
    }

    static int contError = 0;

    private void possibleCommunicationError() throws CommunicationException {
        if (!comunicationAvaiable()) {
            throw new CommunicationException("Unknown communication problem.");
        }
    }

    private boolean validCardNumber(long cardNumber) {
        // Exactly 16 digits: 1,000,000,000,000,000 up to 9,999,999,999,999,999.
        return cardNumber > 999_999_999_999_999L && cardNumber < 10_000_000_000_000_000L;
    }

    public boolean comunicationAvaiable() {
        long now = Instant.now().getEpochSecond();
        // Inside an outage window, each call waits two seconds before reporting failure.
        if (now > lastError && now < lastError + errorDuration) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }
            return false;
        }
        double azar = r.nextDouble();
        // Each call outside an outage has a 5% chance to start one lasting 0 to 59 seconds.
        if (azar < 0.05) {
            lastError = now;
            errorDuration = r.nextInt(60);
            return false;
        }
        return true;
    }

    public boolean transfer(long cardNumber, int amount, String accountCode)
            throws CommunicationException {
        // The account code must be exactly 20 characters; this is checked before the simulated
        // link.
        if (accountCode.length() != 20) {
            return false;
        }
        possibleCommunicationError(); 
        if (!validCardNumber(cardNumber)) {
            return false;
        }
        Client client = getClient(cardNumber);
        // amount comes in hundredths and negative for transfers out; unlike doOperation it is not
        // scaled by 100, e.g. -5000 needs at least 5000 available.
        if (amount < 0 && (client.getTodayAvaiable() == 0
                || client.getTodayAvaiable() < -amount)) {
            return false; //No avaible money
        }
        client.substractAmount(-amount);
        return true;
    }
}
