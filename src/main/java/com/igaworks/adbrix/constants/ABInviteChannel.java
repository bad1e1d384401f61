/*
 * Lists the channel names accepted for an invite and checks a string against that list.
 */
package com.igaworks.adbrix.constants;

import java.util.HashSet;
import java.util.Set;

public final class ABInviteChannel {

    public static final String KAKAO = "Kakao";
    public static final String NAVER = "Naver";
    public static final String LINE = "Line";
    public static final String GOOGLE = "Google";
    public static final String FACEBOOK = "Facebook";
    public static final String TWITTER = "Twitter";
    /**
     * Starts with a lowercase w, unlike the other names, and the check is case-sensitive, so
     * "WhatsApp" is rejected.
     */
    public static final String WHATSAPP = "whatsApp";
    public static final String QQ = "QQ";
    public static final String WECHAT = "WeChat";
    public static final String ETC = "ETC";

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
    }

    /**
     * Exact string match against the ten names above; null or any other spelling returns false.
     */
    public static boolean isValidChannel(String channel) {
        return validChannels.contains(channel);
    }
}
