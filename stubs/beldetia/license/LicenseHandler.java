// Stand-in for the licence manager, which belongs to another program. It refuses every product
// in every environment: no key, setting or date makes it grant a licence.
package beldetia.license;

/**
 * Answers whether a product is licensed. This stand-in never licenses anything.
 */
public class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @return always false
     */
    public boolean isLicensed(String product, String environment) {
        return false;
    }

    /**
     * @throws LicenseException always
     */
    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No valid licence for " + product + ".");
    }
}
