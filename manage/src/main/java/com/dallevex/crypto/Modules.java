/*
 * Holds the module name constants, each tagged with Spring's @Order annotation only to serve as a
 * sort key for asStrings. asStrings reflects over the public fields, keeps those with
 * all-uppercase names and sorts them by order value, breaking ties by field name. It then reads
 * each static value, giving the names in display order.
 */
package com.dallevex.crypto;

import java.util.Arrays;

import org.springframework.core.annotation.Order;

public interface Modules {

    @Order(10)
    String USER = "user";
    @Order(11)
    String ACCOUNT = "account";
    @Order(13)
    String FEE = "fee";
    @Order(20)
    String ORDER = "order";

    @Order(30)
    String CURRENCY = "currency";
    @Order(31)
    String SYMBOL = "symbol";

    @Order(40)
    String BAR = "bar";

    @Order(50)
    String BLOCKCHAIN = "blockchain";
    @Order(51)
    String DEPOSIT = "deposit";
    @Order(52)
    String WITHDRAW = "withdraw";

    @Order(70)
    String MINING = "mining";

    @Order(80)
    String SNAPSHOT = "snapshot";
    @Order(81)
    String MAIL = "mail";

    @Order(90)
    String MANAGER = "manager";
    @Order(91)
    String DATABASE = "database";

    static String[] asStrings() {
        // Interface fields are implicitly public static final, so getFields sees all of them, and
        // the uppercase filter drops any field whose name has lowercase letters.
        return Arrays.stream(Modules.class.getFields()).filter(f -> f.getName().equals(f.getName().toUpperCase()))
                .sorted((f1, f2) -> {
                    Order o1 = f1.getAnnotation(Order.class);
                    Order o2 = f2.getAnnotation(Order.class);
                    // A field without @Order maps to MAX_VALUE, so it sorts after every annotated
                    // one.
                    int n1 = o1 == null ? Integer.MAX_VALUE : o1.value();
                    int n2 = o2 == null ? Integer.MAX_VALUE : o2.value();
                    if (n1 == n2) {
                        return f1.getName().compareTo(f2.getName());
                    }
                    // For example, USER (10) comes before ACCOUNT (11) even though "ACCOUNT" is
                    // alphabetically first.
                    return Integer.compare(n1, n2);
                }).map(f -> {
                    try {
                        // A null receiver works because every field here is static.
                        return (String) f.get(null);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }).toArray(String[]::new);
    }
}
