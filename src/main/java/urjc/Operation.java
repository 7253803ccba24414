/*
 * Immutable record of one account movement: a formatted date string, a description and a signed
 * amount in hundredths. Ordering compares the date strings character by character, which is
 * chronological for the zero-padded, year-first format that Client produces.
 */
package urjc;

public final class Operation implements Comparable<Operation> {
    private final String date;
    private final String detail;
    private final int amount;

    Operation(String date, String detail, int amount) {
        this.date = date;
        this.detail = detail;
        this.amount = amount;
    }
    public String getDate() {
        return date;
    }

    public String getDetail() {
        return detail;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public int compareTo(Operation o) {
        return this.date.compareTo(o.date);
    }
    
}
