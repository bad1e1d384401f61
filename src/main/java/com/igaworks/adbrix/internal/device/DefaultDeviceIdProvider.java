/*
 * Derives the SDK's UUID, ADID and IGAW ID from values kept in Preference. Each is computed on its
 * first read and stored, so later reads return the stored value. GAID and DFN ID are only read
 * here; the class never writes them. getIgawId and getAdid both fall back from the stored GAID to
 * the UUID from getUuid.
 */
package com.igaworks.adbrix.internal.device;

import com.igaworks.adbrix.internal.encryption.SecurityUtils;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.preference.PreferenceKey;
import com.igaworks.adbrix.internal.util.ObjectUtils;

import java.util.UUID;

/**
 * Serves IDs kept in Preference. Android ID, IMEI, legacy ID, secondary ID, IDFA, IDFV and
 * registration id are always null, and limit-ad-tracking, simulated and push are always false.
 */
public class DefaultDeviceIdProvider implements DeviceProvider {

    private final Preference preference;

    public DefaultDeviceIdProvider(Preference preference) {
        this.preference = preference;
    }

    @Override
    public String getAndroidId() {
        return null;
    }

    @Override
    public String getImei() {
        return null;
    }

    @Override
    public String getGoogleAdvertisingId() {
        return preference.getString(PreferenceKey.STRING_GAID.getKey(), null);
    }

    @Override
    public String getUuid() {
        PreferenceKey key = PreferenceKey.STRING_UUID;
        String uuid = preference.getString(key.getKey(), null);
        // An empty or absent value makes a new random UUID. It is stored at once so that getAdid
        // and getIgawId reuse the same one.
        if (ObjectUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            preference.putString(key.getKey(), uuid);
        }
        return uuid;
    }

    @Override
    public boolean isLimitAdTracking() {
        return false;
    }

    @Override
    public String getDfnId() {
        return preference.getString(PreferenceKey.STRING_DFN_ID.getKey(), null);
    }

    @Override
    public String getIgawId() {

        PreferenceKey key = PreferenceKey.STRING_IGAW_ID;
        String igawId = preference.getString(key.getKey(), null);

        // Computed only when nothing is stored yet; afterwards a newly stored GAID or DFN ID does
        // not change the IGAW ID in this class.
        if (ObjectUtils.isEmpty(igawId)) {

            String gaid = getGoogleAdvertisingId();
            String dfnId = getDfnId();
            // getUuid runs even when GAID or DFN ID wins, so the first IGAW ID lookup also creates
            // and stores a UUID.
            String uuid = getUuid();

            // Priority is GAID, then DFN ID, then UUID. A GAID g gives "iga:" + md5Hex(g +
            // "!gaWrk"), a DFN ID d gives "iga:" + d unhashed, and the UUID is salted and hashed
            // like the GAID.
            if (ObjectUtils.isNotEmpty(gaid)) {
                igawId = "iga:" + SecurityUtils.md5Hex(gaid + "!gaWrk");
            } else if (ObjectUtils.isNotEmpty(dfnId)) {
                igawId = "iga:" + dfnId;
            } else {
                igawId = "iga:" + SecurityUtils.md5Hex(uuid + "!gaWrk");
            }

            preference.putString(key.getKey(), igawId);
        }

        return igawId;
    }

    @Override
    public boolean isAdIdOptOut() {
        // False when the flag was never stored.
        return preference.getBoolean(PreferenceKey.BOOLEAN_ADID_OPT_OUT.getKey(), false);
    }

    @Override
    public boolean isSimulated() {
        return false;
    }

    @Override
    public String getLegacyId() {
        return null;
    }

    /**
     * Cached after the first call, and replaced when a new advertising ID is stored. The value is
     * the stored GAID, or else "uuid:" plus the persisted UUID.
     */
    @Override
    public String getAdid() {
        PreferenceKey key = PreferenceKey.STRING_ADID;
        String adid = preference.getString(key.getKey(), null);
        if (ObjectUtils.isEmpty(adid)) {
            adid = getGoogleAdvertisingId();
            if (!ObjectUtils.isNotEmpty(adid)) {
                // The "uuid:" prefix marks an ADID built from the UUID, as opposed to a raw GAID.
                adid = "uuid:" + getUuid();
            }
            preference.putString(key.getKey(), adid);
        }

        return adid;
    }

    @Override
    public String getSecondaryId() {
        return null;
    }

    @Override
    public String getIdfa() {
        return null;
    }

    @Override
    public String getIdfv() {
        return null;
    }

    @Override
    public String getRegistrationId() {
        return null;
    }

    @Override
    public boolean isPushEnable() {
        return false;
    }

    @Override
    public boolean isPushEnableOs() {
        return false;
    }
}
