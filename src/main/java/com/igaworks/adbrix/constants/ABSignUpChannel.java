/*
 * Lists the channel names accepted for sign-up and checks a string against them by exact,
 * case-sensitive match.
 */
package com.igaworks.adbrix.constants;

import java.util.HashSet;
import java.util.Set;

public final class ABSignUpChannel {

    public static final String KAKAO = "Kakao";
    public static final String NAVER = "Naver";
    public static final String LINE = "Line";
    public static final String GOOGLE = "Google";
    public static final String FACEBOOK = "Facebook";
    public static final String TWITTER = "Twitter";
    public static final String WHATSAPP = "whatsApp";
    public static final String QQ = "QQ";
    public static final String WECHAT = "WeChat";
    public static final String ETC = "ETC";
    /**
     * The ten names above match ABInviteChannel's values. These three exist only for sign-up, so
     * "AppleId" passes here but fails isValidChannel there.
     */
    public static final String SKT_ID = "SkTid";
    public static final String APPLE_ID = "AppleId";
    public static final String USER_ID = "UserId";

    /**
     * Populated only in the static initializer.
     */
    private static final Set validChannels = new HashSet();

    static {
        validChannels.add(KAKAO);
        validChannels.add(NAVER);
        validChannels.add(LINE);
        validChannels.add(GOOGLE);
        validChannels.add(FACEBOOK);
        validChannels.add(TWITTER);
        validChannels.add(WHATSAPP);
        validChannels.add(QQ);
        validChannels.add(WECHAT);
        validChannels.add(ETC);
        validChannels.add(SKT_ID);
        validChannels.add(APPLE_ID);
        validChannels.add(USER_ID);
    }

    /**
     * Null, an unknown name or a different casing such as "whatsapp" or "appleid" returns false.
     */
    public static boolean isValidSignUpChannel(String channel) {
        return validChannels.contains(channel);
    }
}
