/*
 * Decides a feature from the SSID prefix alone; a null SSID gives false, and the check is
 * case-sensitive.
 */
package com.valterix.utils;

/**
 * Feature checks by camera SSID.
 */
public class SNCheck {

    /**
     * Time slicing is offered for cameras whose SSID starts with "aTLi".
     */
    public static boolean isShowTimeslice(String ssid) {
        return ssid != null && ssid.startsWith("aTLi");
    }
}
