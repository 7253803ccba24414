/*
 * Exercises UrjcBankServer with one fixed card, two card numbers just outside sixteen digits and
 * one twenty-character account code. It asserts the results of PIN checks, PIN changes, balance,
 * daily limit, withdrawals, statements and transfers. Calls that may throw CommunicationException
 * go through retry, so assertions see only the answer of a call that got through. Tests that need
 * money left today take their card from cardWithLimit.
 */
package urjc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.naming.CommunicationException;

import org.junit.jupiter.api.Test;

/**
 * One test a job of UrjcBankServer, then its error paths. The link fails at random, so every call
 * that may meet it goes through retry.
 */
class UrjcBankServerTest {

    private static final long CARD = 1234567812345678L;
    /**
     * The tests treat this as CARD's PIN. CARD * 23 fits in a long and is positive, and only the
     * last four digits count: 5678 * 23 = 130594, so PIN is 594.
     */
    private static final int PIN = (int) ((CARD * 23) % 10000);
    /**
     * The largest fifteen-digit number; LONG_CARD is the smallest seventeen-digit one, so the two
     * bracket sixteen-digit cards and every test expects both refused.
     */
    private static final long SHORT_CARD = 999_999_999_999_999L;
    private static final long LONG_CARD = 10_000_000_000_000_000L;
    /**
     * Twenty characters; the transfer test drops the first one to get a nineteen-character code
     * that must be refused.
     */
    private static final String ACCOUNT = "12345678901234567890";

    private final UrjcBankServer server = new UrjcBankServer();

    interface Call<T> {
        T call() throws CommunicationException;
    }

    /** An outage lasts under a minute and each failed call in it waits two seconds. */
    static <T> T retry(Call<T> call) {
        // The loop gives up on the 300th failure; by the figures above that waits far longer than
        // one outage.
        for (int tries = 1; ; tries++) {
            try {
                return call.call();
            } catch (CommunicationException ex) {
                if (tries == 300) {
                    throw new AssertionError("the link never came back", ex);
                }
            }
        }
    }

    /** The first card from CARD whose client may take something today. */
    private long cardWithLimit() {
        for (long card = CARD; ; card++) {
            // The lambda needs an effectively final variable, and card changes each pass. The loop
            // has no upper bound and ends only when some card reports more than zero.
            long next = card;
            if (retry(() -> server.avaiable(next)) > 0) {
                return card;
            }
        }
    }

    @Test
    void testPasswordAcceptsOnlyTheCardsPin() {
        assertTrue(retry(() -> server.testPassword(PIN, CARD)));
        // The modulo keeps the wrong PIN in 0..9999, so 9999 would wrap to 0 and not reach 10000.
        assertFalse(retry(() -> server.testPassword((PIN + 1) % 10000, CARD)));
        assertFalse(retry(() -> server.testPassword(PIN, SHORT_CARD)));
        assertFalse(retry(() -> server.testPassword(PIN, LONG_CARD)));
    }

    @Test
    void testPasswordOutOfRangeNeverMeetsTheLink() throws CommunicationException {
        // There is no retry here, so one CommunicationException would fail the test. A hundred
        // clean rounds show that out-of-range PINs get false before the link is used.
        for (int i = 0; i < 100; i++) {
            assertFalse(server.testPassword(-1, CARD));
            assertFalse(server.testPassword(10000, CARD));
        }
    }

    @Test
    void changePasswordReplacesThePin() {
        int newPin = (PIN + 1) % 10000;
        assertTrue(retry(() -> server.changePassword(newPin, CARD)));
        assertTrue(retry(() -> server.testPassword(newPin, CARD)));
        assertFalse(retry(() -> server.testPassword(PIN, CARD)));
        assertFalse(retry(() -> server.changePassword(10000, CARD)));
        assertFalse(retry(() -> server.changePassword(-1, CARD)));
        assertFalse(retry(() -> server.changePassword(newPin, SHORT_CARD)));
        // The refused calls above must leave newPin in place.
        assertTrue(retry(() -> server.testPassword(newPin, CARD)));
    }

    @Test
    void balanceIsKeptForTheCard() {
        int balance = retry(() -> server.balance(CARD));
        // balance is in hundredths and avaiable in whole units; for example, 300 units compare as
        // 30000.
        assertTrue(balance >= retry(() -> server.avaiable(CARD)) * 100);
        assertEquals(balance, retry(() -> server.balance(CARD)));
        assertEquals(-1, retry(() -> server.balance(SHORT_CARD)));
        assertEquals(-1, retry(() -> server.balance(LONG_CARD)));
    }

    @Test
    void avaiableIsOneOfTheLimitsInWholeUnits() {
        assertTrue(List.of(0, 300, 500, 1000).contains(retry(() -> server.avaiable(CARD))));
        assertEquals(-1, retry(() -> server.avaiable(LONG_CARD)));
    }

    @Test
    void doOperationWithdrawsWithinTheLimit() {
        long card = cardWithLimit();
        int balance = retry(() -> server.balance(card));
        int avaiable = retry(() -> server.avaiable(card));
        // doOperation takes whole units. A withdrawal of 10 lowers balance by 1000 hundredths and
        // avaiable by 10, and the statement ends with an entry of -1000.
        assertTrue(retry(() -> server.doOperation(card, -10)));
        assertEquals(balance - 1000, retry(() -> server.balance(card)));
        assertEquals(avaiable - 10, retry(() -> server.avaiable(card)));
        List<Operation> operations = retry(() -> server.getLastOperations(card));
        Operation last = operations.get(operations.size() - 1);
        assertEquals("Pago cajero", last.getDetail());
        assertEquals(-1000, last.getAmount());
    }

    @Test
    void doOperationAboveTheLimitChangesNothing() {
        int balance = retry(() -> server.balance(CARD));
        int avaiable = retry(() -> server.avaiable(CARD));
        // The copy keeps the contents as they were before the refused withdrawal.
        List<Operation> before = new ArrayList<>(retry(() -> server.getLastOperations(CARD)));
        // One unit above today's limit.
        assertFalse(retry(() -> server.doOperation(CARD, -(avaiable + 1))));
        assertEquals(balance, retry(() -> server.balance(CARD)));
        assertEquals(avaiable, retry(() -> server.avaiable(CARD)));
        assertEquals(before, retry(() -> server.getLastOperations(CARD)));
        assertFalse(retry(() -> server.doOperation(SHORT_CARD, -1)));
    }

    @Test
    void getLastOperationsGivesTenOldestFirst() {
        List<Operation> operations = retry(() -> server.getLastOperations(CARD));
        assertEquals(10, operations.size());
        for (int i = 1; i < operations.size(); i++) {
            assertTrue(operations.get(i - 1).getDate().compareTo(operations.get(i).getDate()) <= 0);
        }
        assertNull(retry(() -> server.getLastOperations(SHORT_CARD)));
        assertNull(retry(() -> server.getLastOperations(LONG_CARD)));
    }

    @Test
    void transferOutWithinTheLimit() {
        long card = cardWithLimit();
        int balance = retry(() -> server.balance(card));
        int avaiable = retry(() -> server.avaiable(card));
        // Unlike doOperation, transfer takes hundredths: -5000 lowers balance by 5000 and avaiable
        // by 50 units.
        assertTrue(retry(() -> server.transfer(card, -5000, ACCOUNT)));
        assertEquals(balance - 5000, retry(() -> server.balance(card)));
        assertEquals(avaiable - 50, retry(() -> server.avaiable(card)));
        List<Operation> operations = retry(() -> server.getLastOperations(card));
        assertEquals(-5000, operations.get(operations.size() - 1).getAmount());
    }

    @Test
    void transferAboveTheLimitOrToABadCodeChangesNothing() {
        int balance = retry(() -> server.balance(CARD));
        int avaiable = retry(() -> server.avaiable(CARD));
        // One hundredth above the limit.
        assertFalse(retry(() -> server.transfer(CARD, -(avaiable * 100 + 1), ACCOUNT)));
        assertFalse(retry(() -> server.transfer(CARD, -1, ACCOUNT.substring(1))));
        assertFalse(retry(() -> server.transfer(SHORT_CARD, -1, ACCOUNT)));
        assertEquals(balance, retry(() -> server.balance(CARD)));
        assertEquals(avaiable, retry(() -> server.avaiable(CARD)));
    }

    @Test
    void linkFailsNowAndThenAndComesBack() {
        boolean failed = false;
        // The loop stops at the first failure or after 1000 calls, so the test passes only if the
        // random failure shows up within those calls.
        for (int i = 0; i < 1000 && !failed; i++) {
            try {
                server.balance(CARD);
            } catch (CommunicationException ex) {
                failed = true;
            }
        }
        assertTrue(failed);
        assertTrue(retry(() -> server.balance(CARD)) >= 0);
    }
}
