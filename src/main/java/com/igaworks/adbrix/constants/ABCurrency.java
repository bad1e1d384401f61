/*
 * Defines the ISO 4217 currency codes the SDK accepts and checks a given string against them.
 */
package com.igaworks.adbrix.constants;

import java.util.HashSet;
import java.util.Set;

public final class ABCurrency {

    public static final String KRW = "KRW";
    public static final String USD = "USD";
    public static final String JPY = "JPY";
    public static final String EUR = "EUR";
    public static final String GBP = "GBP";
    public static final String CNY = "CNY";
    public static final String TWD = "TWD";
    public static final String HKD = "HKD";
    public static final String IDR = "IDR";
    public static final String INR = "INR";
    public static final String RUB = "RUB";
    public static final String THB = "THB";
    public static final String VND = "VND";
    public static final String MYR = "MYR";

    /**
     * Filled once by the static block below and never changed afterwards, since nothing else in
     * the class adds to or removes from it.
     */
    private static final Set validCurrencies = new HashSet();

    static {
        validCurrencies.add(KRW);
        validCurrencies.add(USD);
        validCurrencies.add(JPY);
        validCurrencies.add(EUR);
        validCurrencies.add(GBP);
        validCurrencies.add(CNY);
        validCurrencies.add(TWD);
        validCurrencies.add(HKD);
        validCurrencies.add(IDR);
        validCurrencies.add(INR);
        validCurrencies.add(RUB);
        validCurrencies.add(THB);
        validCurrencies.add(VND);
        validCurrencies.add(MYR);
    }

    /**
     * Exact, case-sensitive match: "KRW" passes, while "krw" or " KRW" fails. Null returns false,
     * because a HashSet lookup accepts null.
     */
    public static boolean isValidCurrency(String currency) {
        return validCurrencies.contains(currency);
    }
}
