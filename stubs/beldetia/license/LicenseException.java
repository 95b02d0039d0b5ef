// Stand-in for the licence manager's exception, which belongs to another program.
package beldetia.license;

import beldetia.marvin.plugin.PluginException;

/**
 * Thrown when a product is not licensed.
 */
public class LicenseException extends PluginException {
    public LicenseException(String message) {
        super(message);
    }
}
