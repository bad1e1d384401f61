/*
 * Checks that each constants class's validator accepts every public String constant and rejects
 * its lowercase form, null and empty input. It also checks that AdbrixLogger output, as captured
 * by ShadowLog, follows its switch, debug mode, level threshold and splitting. Logger entries are
 * read under the tag abx.Game, so the tag Game must come out with that prefix.
 */
package com.igaworks.adbrix;

import static org.junit.Assert.*;

import android.util.Log;

import com.igaworks.adbrix.constants.ABCurrency;
import com.igaworks.adbrix.constants.ABInviteChannel;
import com.igaworks.adbrix.constants.ABPaymentMethod;
import com.igaworks.adbrix.constants.ABSharingChannel;
import com.igaworks.adbrix.constants.ABSignUpChannel;

import java.lang.reflect.Field;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Value checks and logging. */
@RunWith(RobolectricTestRunner.class)
public class ValuesAndLoggerTest {

    @Test
    public void valueChecksAcceptEachDeclaredValueExactly() throws Exception {
        check(ABCurrency.class, ABCurrency::isValidCurrency);
        check(ABInviteChannel.class, ABInviteChannel::isValidChannel);
        check(ABPaymentMethod.class, ABPaymentMethod::isValidPaymentMethod);
        check(ABSharingChannel.class, ABSharingChannel::isValidSharingChannel);
        check(ABSignUpChannel.class, ABSignUpChannel::isValidSignUpChannel);
    }

    @Test
    public void loggerObeysItsSwitchUnlessInDebugModeAndSplitsLongMessages() {
        AdbrixLogger logger = new AdbrixLogger();
        logger.setEnable(false);
        logger.e("Game", "hidden");
        // The error logged while disabled must leave no entry. Debug mode must then override both
        // the switch and the ERROR threshold, since the verbose message below must still appear.
        logger.setDebugMode(true);
        logger.setLogLevel(Log.ERROR);
        logger.v("Game", "a".repeat(4000) + "b".repeat(4000) + "c".repeat(1000));
        // The 9000 characters must come back as entries of 4000, 4000 and 1000 characters, each of
        // one letter, so a split falls every 4000 characters.
        assertEquals("4000a 4000b 1000c", logged());
    }

    @Test
    public void levelThresholdPrintsThatLevelAndAbove() {
        AdbrixLogger logger = new AdbrixLogger();
        logger.setLogLevel(Log.INFO);
        logger.v("Game", "v");
        logger.d("Game", "d");
        logger.i("Game", "i");
        logger.w("Game", "w");
        logger.e("Game", "e");
        // type is the Log priority (INFO 4, WARN 5, ERROR 6), so verbose and debug are dropped and
        // the threshold level itself passes.
        assertEquals("4i 5w 6e", ShadowLog.getLogsForTag("abx.Game").stream()
                .map(item -> item.type + item.msg).collect(Collectors.joining(" ")));
    }

    private static String logged() {
        return ShadowLog.getLogsForTag("abx.Game").stream()
                .map(item -> item.msg.length() + item.msg.substring(0, 1)).collect(Collectors.joining(" "));
    }

    private static void check(Class<?> constants, Predicate<String> valid) throws IllegalAccessException {
        for (Field field : constants.getFields()) {
            if (field.getType() != String.class) {
                continue; // Robolectric's instrumentation field
            }
            String value = (String) field.get(null);
            assertTrue(value, valid.test(value));
            // Matching must be case-sensitive, so any declared value without an uppercase letter
            // fails this assert.
            assertFalse(value, valid.test(value.toLowerCase()));
        }
        assertFalse(valid.test(null));
        assertFalse(valid.test(""));
    }
}
