package ir.galnemex.commons.util.net;

import org.springframework.security.web.util.matcher.IpAddressMatcher;

public class IPUtil {

    /**
     * An expressive alias for creating an IpAddressMatcher just for
     * validating IP addresses.
     *
     * @param ipAddress an IP address to be validated
     * @throws IllegalArgumentException if ipAddress is not in the correct format
     */
    public static void validate(String ipAddress) {
        new IpAddressMatcher(ipAddress);
    }

    /**
     * An expressive alias for creating an IpAddressMatcher just for
     * matching an IP address in a subnet.
     */
    public static boolean matches(String ip, String subnet) {
        return new IpAddressMatcher(subnet).matches(ip);
    }

}
