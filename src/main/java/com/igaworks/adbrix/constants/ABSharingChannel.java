/*
 * Lists the channel names accepted for sharing and checks a string against them by exact,
 * case-sensitive match.
 */
package com.igaworks.adbrix.constants;

import java.util.HashSet;
import java.util.Set;

public final class ABSharingChannel {

    public static final String FACEBOOK = "Facebook";
    public static final String KAKAOTALK = "KakaoTalk";
    public static final String KAKAOSTORY = "KakaoStory";
    public static final String LINE = "Line";
    /**
     * Casing matters: "whatsApp" and "copyUrl" start lowercase, so "WhatsApp" or "CopyUrl" are
     * rejected.
     */
    public static final String WHATSAPP = "whatsApp";
    public static final String QQ = "QQ";
    public static final String WECHAT = "WeChat";
    public static final String SMS = "SMS";
    public static final String EMAIL = "Email";
    public static final String COPY_URL = "copyUrl";
    public static final String ETC = "ETC";

    private static final Set validChannels = new HashSet();

    static {
        validChannels.add(FACEBOOK);
        validChannels.add(KAKAOTALK);
        validChannels.add(KAKAOSTORY);
        validChannels.add(LINE);
        validChannels.add(WHATSAPP);
        validChannels.add(QQ);
        validChannels.add(WECHAT);
        validChannels.add(SMS);
        validChannels.add(EMAIL);
        validChannels.add(COPY_URL);
        validChannels.add(ETC);
    }

    /**
     * Returns false for null or any name outside the eleven added in the static block. For
     * example, "Kakao" is a sign-up and invite name but not a sharing one.
     */
    public static boolean isValidSharingChannel(String channel) {
        return validChannels.contains(channel);
    }
}
