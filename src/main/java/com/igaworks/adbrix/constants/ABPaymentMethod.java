/*
 * Names the four payment methods the SDK accepts and tests a string against them with an exact,
 * case-sensitive match; null or unknown names return false.
 */
package com.igaworks.adbrix.constants;

import java.util.HashSet;
import java.util.Set;

public final class ABPaymentMethod {

    public static final String CREDIT_CARD = "CreditCard";
    public static final String BANK_TRANSFER = "BankTransfer";
    public static final String MOBILE_PAYMENT = "MobilePayment";
    public static final String ETC = "ETC";

    /**
     * Filled only by the static block below and never changed after class loading.
     */
    private static final Set validPaymentMethods = new HashSet();

    static {
        validPaymentMethods.add(CREDIT_CARD);
        validPaymentMethods.add(BANK_TRANSFER);
        validPaymentMethods.add(MOBILE_PAYMENT);
        validPaymentMethods.add(ETC);
    }

    public static boolean isValidPaymentMethod(String paymentMethod) {
        return validPaymentMethods.contains(paymentMethod);
    }
}
