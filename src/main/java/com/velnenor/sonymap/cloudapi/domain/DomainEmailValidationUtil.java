/*
 * Matches an email address's domain against allowed domains, ignoring case by lowercasing both
 * sides with Locale.ROOT.
 */
package com.velnenor.sonymap.cloudapi.domain;

import java.util.List;
import java.util.Locale;

/**
 * A class which holds email domain validation methods.
 *
 */
public class DomainEmailValidationUtil {
    public static boolean checkEmail(String mail, List<String> companyDomain) {
        String domainPart = getDomainPart(mail);

        // Without an '@', getDomainPart returns the whole string, so "example.com" would wrongly
        // match.
        if (domainPart != null && mail.indexOf('@') >= 0) {
            for (String domain : companyDomain) {
                if (domainPart.equals(domain.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String getDomainPart(String mail) {
        if (mail != null) {
            int domainStartIndex = mail.indexOf('@') + 1;
            if (mail.length() > domainStartIndex) {
                return mail.substring(domainStartIndex).toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

}
