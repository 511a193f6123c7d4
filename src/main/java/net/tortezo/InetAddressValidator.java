package net.tortezo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.validator.routines.RegexValidator;

/**
 * <p>InetAddress validation routines (<code>java.net.InetAddress</code>).</p>
 *
 * This class provides methods to validate a candidate IP address.
 *
 * <p>
 * This class is a Singleton; you can retrieve the instance via the {@link #getInstance()} method.
 * </p>
 */
public class InetAddressValidator implements Serializable {

    /**
     * Singleton instance of this class.
     */
    private static final InetAddressValidator instance = new InetAddressValidator();

    /**
     * IPV4 RegexValidator
     */
    private final RegexValidator ipv4Validator = new RegexValidator(
            "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    /**
    * Returns the singleton instance of this class.
    *
    * @return the singleton {@link InetAddressValidator} instance.
    */
    public static InetAddressValidator getInstance() {
    return instance;
    }

    /**
     * <p>Checks if a string is a valid IP address.</p>
     *
     * @param inetAddress the <code>String</code> to validate.
     * @return <code>true</code> if the string validates as an IP address.
     */
    public boolean isValid(String inetAddress) {
        // IPv4 is tried first; anything not in dotted-quad form falls through to the IPv6 rules.
        return isValidIpv4(inetAddress) || isValidIpv6(inetAddress);
    }

    /**
     * Validates an IPv4 address. Returns true if valid.
     * @param inet4Address the IPv4 address to validate.
     *
     * @return true if the argument contains a valid IPv4 address.
     */
    public boolean isValidIpv4(String inet4Address) {
        // Gives the four captured digit runs, or null when the string is not four dot-separated
        // runs of one to three digits.
        String[] groups = ipv4Validator.match(inet4Address);

        if (groups == null) {
            return false;
        }

        for (String ipSegment : groups) {
            if(ipSegment == null || ipSegment.length() == 0) {
                return false;
            }

            int iIpSegment = 0;

            try {
                iIpSegment = Integer.parseInt(ipSegment);
            } catch (NumberFormatException e) {
                return false;
            }

            // Each run has at most three digits, so parsing cannot overflow; this rejects 256 to
            // 999.
            if(iIpSegment > 255) {
                return false;
            }

            // Leading zeros are rejected: "0" passes, "01" and "007" do not.
            if(ipSegment.length() > 1 && ipSegment.startsWith("0")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Validates an IPv6 address. Returns true if valid.
     * @param inet6Address the IPv6 address to validate.
     * @return true if the argument contains a valid IPv6 address.
     */
    public boolean isValidIpv6(String inet6Address) {

        boolean containsCompressedSection = inet6Address.contains("::");
        if (containsCompressedSection && (inet6Address.indexOf("::") != inet6Address.lastIndexOf("::"))) {
            // a "::" compression is only allowed once
            return false;
        } else if ((inet6Address.startsWith(":") && !inet6Address.startsWith("::"))
                || (inet6Address.endsWith(":") && !inet6Address.endsWith("::"))) {
            // this is not acceptable because, if a section begins or ends with ":", it must do so with "::"
            return false;
        }

        // split ipv6 blocks
        String[] ipAddressesArray = inet6Address.split(":");

        // String.split drops trailing empty strings, so "1::" splits to ["1"] and "::" to an empty
        // array, while "::1" splits to ["", "", "1"]. The adjustments below leave exactly one
        // empty entry standing for the compressed run.
        if (containsCompressedSection) {

            // Let's convert the String[] to a List, so we can adjust the empty Strings
            // which are caused by double colons
            List<String> ipAddressesList = new ArrayList<String>(Arrays.asList(ipAddressesArray));

            if (inet6Address.endsWith("::")) {
                // in case the String ends with "::", we need to add one more empty segment to get the correct size
                // containing all parts after the compressed parts
                ipAddressesList.add("");
            } else if (inet6Address.startsWith("::") && !ipAddressesList.isEmpty()) {
                // same for String starting with "::":
                // remove the first empty item
                ipAddressesList.remove(0);
            }

            // convert array back again
            ipAddressesArray =
                ipAddressesList.toArray(new String[ipAddressesList.size()]);

        }

        // The empty entry standing for "::" counts toward this limit of eight.
        if (ipAddressesArray.length > 8) {
            // we have too many segments
            return false;
        }

        int validOctets = 0;
        int emptyCount = 0;
        for (int index = 0; index < ipAddressesArray.length; ++index) {
            String ipSegment = ipAddressesArray[index];

            // An empty entry stands for the "::" run and counts as one group.
            if (ipSegment.length() == 0) {
                emptyCount++;
                if (emptyCount > 1) {
                    // two consecutive empty segments are not allowed
                    return false;
                } else {
                    validOctets++;
                    continue;
                }
            } else {
                emptyCount = 0;
            }

            // IPv4 is allowed in IPv6 as the last segment
            if (ipSegment.contains(".")) {
                if (!inet6Address.endsWith(ipSegment)) {
                    // the IPv4 part has to be at the end of the address
                    return false;
                }
                // An IPv4 tail fills two groups, so it cannot start after index 6.
                if (index > ipAddressesArray.length - 1 || index > 6) {
                    // the IPv4 part is not allowed after the seventh segment
                    return false;
                }
                if (!isValidIpv4(ipSegment)) {
                    return false;
                }
                // an embedded IPv4 address counts as two segments
                validOctets += 2;
                emptyCount = 0;
                continue;
            } else { // no "." -> no IPv4
                // this would be another valid segment
                if (ipSegment.length() > 4) {
                    return false;
                }
                try {
                    // Four hex digits keep the value at most 0xffff; the range check rejects
                    // signed forms such as "-1".
                    int iIpSegment = Integer.valueOf(ipSegment,16).intValue();
                    if (iIpSegment < 0 || iIpSegment > 0xffff) {
                        return false;
                    } else {
                        emptyCount = 0;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            validOctets++;

        } // for each part of the IPv6 address

        if ( (validOctets >= 8) || containsCompressedSection ) {
            return true;
        } else {
            return false;
        }

    }


}
