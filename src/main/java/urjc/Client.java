/*
 * Simulates one bank customer whose state is invented when the object is built: a PIN derived from
 * the card number, a randomly chosen daily allowance and balance, and ten random past operations.
 * Money figures are kept in hundredths, and the server scales whole units to match. Withdrawals go
 * through substractAmount, which rotates the operation list so it keeps ten entries and lowers
 * both the allowance and the balance.
 */
package urjc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

class Client {

    private int password;
    private int balance;
    /**
     * Amount that can still be taken out today, in hundredths; substractAmount lowers it together
     * with balance.
     */
    private int avaiable;
    /**
     * getOperations returns this list itself, so the server's in-place sort reorders this same
     * list.
     */
    private final List<Operation> operations;
    private final Random r = new Random();
    private final long cardNumber;
    
    

    public Client(long cardNumber) {
        this.cardNumber = cardNumber;
        operations = imagineOperationList();
        
        // imaginamos una incicialización al azar para cada cliente
        this.password = (int)((cardNumber*23) %10000);
        // Tiers: 70% of clients get 30000 available, 20% get 50000, 5% get 100000 and the last 5%
        // get none. The balance always adds a random surplus on top of the allowance.
        double azar = r.nextDouble();
        if (azar< 0.7) {
            this.avaiable = 30000; this.balance = this.avaiable + r.nextInt(500000);
        }
        else if (azar<0.9){
            this.avaiable = 50000; this.balance = this.avaiable + r.nextInt(1000000);
        }
        else if (azar <0.95) {
            this.avaiable = 100000; this.balance = this.avaiable + r.nextInt(3000000);
        }
        else {
            this.avaiable = 0; this.balance = this.avaiable + r.nextInt(10000);
        }
    }

    private List<Operation> imagineOperationList() {
        List<Operation> operationList = new LinkedList<>();
        for (int cont =0; cont<10; cont++) {
            operationList.add(imagineOperation());
        }
        return operationList;
    }

    private Operation imagineOperation() {
        String date = getRandomInstantStr();
        
        // Base of 10 to 1000. 30% of the time a number from 1 to 100 is appended as digits (250
        // and 37 give 25037); otherwise "00" multiplies the base by 100.
        String amount = String.valueOf(10*(r.nextInt(100)+1));
        if (r.nextDouble()>0.7) amount = amount + String.valueOf(r.nextInt(100)+1); else amount+="00";
        String[] options = {"Compra LuDL","Recibo luz","Pago cajero","Recibo telef.","Compra Amazon","Plazo matricula",
                "Casa Libro","Netflix","Recibo agua","Gasolina", "Hipoteca", "Transferencia", "Ingreso Nomina"};
        
        int azar = r.nextInt(options.length);
        // Only salary deposits and transfers stay positive; every other entry is a charge.
        if (!"Ingreso Nomina".equals(options[azar]) && !"Transferencia".equals(options[azar])) 
            amount = "-"+ amount;
        
        return new Operation(date, options[azar], Integer.valueOf(amount));
    }

    private String getRandomInstantStr() {
        final Date today = Calendar.getInstance().getTime();        
        final Instant limit = today.toInstant();
        // Up to 5,184,000 seconds, so the date falls within the last 60 days.
        final int secondsBefore = r.nextInt(5_184_000);
        final Instant randomInstant = limit.minusSeconds(secondsBefore); 

        // Zero-padded fixed-width fields make string order match time order, and
        // Operation.compareTo relies on that.
        final DateTimeFormatter formatter =  DateTimeFormatter
            .ofPattern( "yyyy/MM/dd HH:mm:ss" )
            .withLocale( Locale.FRANCE )
            .withZone( ZoneId.systemDefault() );
        
        return formatter.format( randomInstant );
    }

    public int getPassword() {
        return password;
    }

    public int getBalance() {
        return balance;
    }

    public int getTodayAvaiable() {
        return avaiable;
    }

    public void setPassword (int password) {
        this.password= password;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void substractAmount(int amount) {
        String date = getCurrentInstantStr();        
        // Drops the first entry and appends the new one, so the list keeps ten operations. After
        // the server sorts the list, the first entry is the oldest.
        operations.remove(0);
        operations.add(new Operation(date, "Pago cajero", -amount));
        avaiable-= amount;
        balance-=amount;
    }

    private String getCurrentInstantStr() {
        final Date today = Calendar.getInstance().getTime();        
        // Uses the same pattern as getRandomInstantStr, so new entries sort consistently with the
        // invented ones.
        final DateFormat format = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
        return format.format( today );
    }

}
