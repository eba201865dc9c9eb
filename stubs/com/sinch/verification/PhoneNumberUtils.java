// Stand-in for Sinch verification (com.sinch.android.verification) com.sinch.verification.PhoneNumberUtils,
// handing on to libphonenumber.
package com.sinch.verification;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class PhoneNumberUtils {
    /** The SIM's country, else the network's, else the default locale's, as an upper-case ISO 3166 code. */
    public static String getDefaultCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        if ((iso == null || iso.isEmpty()) && tm != null) iso = tm.getNetworkCountryIso();
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        return iso.toUpperCase(Locale.US);
    }

    /** The number in E.164 form (e.g. "+442079460000"), or null when it cannot be parsed. */
    public static String formatNumberToE164(String phoneNumber, String countryIso) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(phoneNumber, countryIso), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
