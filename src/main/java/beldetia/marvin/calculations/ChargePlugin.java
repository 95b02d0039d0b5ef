package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates atomic and molecular charges for all atoms of a molecule. Uses <code>beldetia.calculations.Charge</code>
 * to calculate the partial charges, and returns integer formal charges for all atoms.
 * <ul>
 * <li>total charges
 * <li>sigma and pi charges
 * <li>aromatic system charge
 * <li>aromatic ring charge
 * <li>formal charge: integer charge of the atom or of the molecule
 * </ul>
 * <p>If resonance is switched on, the charges are calculated using the
 * major resonance structure of the molecule.
 * </p>
 *
 * <p>Note: {@link #getTypeString(Object)} can be used for nice printout of charge types</p>
 */
public class ChargePlugin extends MajorMicrospeciesAccessorPlugin {
    /**
     * These are the names setParameters accepts. getTypeString and getResult must handle every
     * entry.
     */
    private static String[] typeNames = {
            "total",
            "pi",
            "sigma",
            "formalcharge",
            "atomicformalcharge",
            "aromaticsystem",
            "aromaticsystemtotal",
            "aromaticsystemsigma",
            "aromaticsystempi",
            "aromaticring",
            "aromaticringtotal",
            "aromaticringsigma",
            "aromaticringpi",
    };

    /* calculates the charges */
    private Charge charge = null;

    /* requested result types */
    private Object[] resultTypes = {"total"};

    /* parameters of the plugin */
    private String[] types = null;

    /* should the implicit hydrogen charges be appended when a label is created ? */
    private boolean implicitHydrogen = false;

    /* should the major resonance structure be used for the calculation ? */
    private boolean resonance = false;

    /**
     * Default constructor.
     */
    public ChargePlugin() {
        // A single Charge instance holds both the current molecule and its last results. It is
        // reused for every input molecule.
        charge = new Charge();
    }

    /**
     * Returns whether the product is licensed for the user.
     * @return if license restrictions apply and licensing criteria is not met
     * then false is returned.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    /**
     * Checks whether the product is licensed to the user.
     * @throws LicenseException if criteria is not met
     */
    private void verifyLicense() throws LicenseException {
        // no check in single mode license environment
        if ("SingleModeLicenseEnvironment".equals(licenseEnvironment)) {
            return;
        }

        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    /**
     * Returns this product name used to verify the user license to.
     * <p/>
     * This product name is passed to the license checking methods of
     * {@link beldetia.license.LicenseHandler LicenseHandler}.
     *
     * @return the product name of this plugin
     */
    public String getProductName() {
        return "Charge Plugin Group";
    }

    /**
     * Implementation of the Plugin interface. Sets a parameter of the plugin. Supported parameters:</p>
     * <ul>
     * <li><code>type</code> (comma separated values from <code>total</code>,
     * <code>pi</code>, <code>sigma</code>, <code>aromaticsystem</code>, <code>aromaticring</code>,
     *  <code>formalcharge</code>, <code>atomicformalcharge</code> and the total, sigma and pi variants
     *  of the aromatic types). Default is <code>total</code>.
     * <li><code>precision</code> (positive integer).
     * <li><code>implh</code> (<code>true</code> or <code>false</code>). Default is <code>false</code>.
     * Whether the charges of implicit hydrogens are appended to the string results of the heavy atoms or not.
     * <li><code>resonance</code> (<code>true</code> or <code>false</code>). Default is <code>false</code>. 
     * Are the charges calculated based on the major resonance structure of the input molecule or not.
     * </ul><p>
     *
     * @param parameters list of parameter key-value pairs
     * @throws PluginException if a parameter is invalid
     * @see #setTakeResonantStructures(boolean)
     */
    @Override
    public void setParameters(Properties parameters) throws PluginException {
        super.setParameters(parameters);
        String type = parameters.getProperty("type");
        if (type != null) {
            StringTokenizer st = new StringTokenizer(type, ",");
            // The array is sized to the token count before parsing. StringTokenizer skips empty
            // tokens, so "total,,pi" gives two entries.
            resultTypes = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                // Whitespace is removed before validation, so "total, pi" is accepted.
                String typename = removeWhitespace(st.nextToken());
                checkType(typename, typeNames);
                resultTypes[i] = typename;
            }
        }

        // A missing implh or resonance key resets the flag to false, because
        // equalsIgnoreCase(null) is false. Each call therefore overrides an earlier
        // setTakeResonantStructures call.
        implicitHydrogen = "true".equalsIgnoreCase(
                parameters.getProperty("implh"));

        resonance = "true".equalsIgnoreCase(
                parameters.getProperty("resonance"));
        
        setDoublePrecision(parameters.getProperty("precision"));
    }

    /**
     * Sets whether the major resonance structure should be used or not. 
     * The major resonance structure of the molecule is used, instead of the original
     * structure of the molecule.
     *
     * @param b should the major resonance structure be used
     */
    public void setTakeResonantStructures(boolean b) {
        // A later setParameters call overwrites this value.
        resonance = b;
    }

    /**
     * Implementation of the Plugin interface. Molecule to be calculated.
     *
     * @param mol molecule to be calculated
     * @throws PluginException if it cannot be set for any reason
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.charge.setMolecule(mol);
    }

    /**
     * Calculates charges of the supplied molecule.
     *
     * @return true if no critical error occurred during the calculation
     * @throws PluginException if an error occured during execution
     */
    public boolean run() throws PluginException {
        verifyLicense();
        // With resonance on, charges come from the major resonance structure instead of the input
        // structure.
        if (resonance) {
            charge.calcMajorResonanceCharge();
        } else {
            charge.calcCharges();
        }
        // The result is the negation of the critical error flag. getErrorMessage reads the same
        // flag.
        return !charge.getCriticalErrorFlag();
    }

    /**
     * Returns error message if <code>run()</code> fails for some reason.
     *
     * @return error message from the last run
     */
    public String getErrorMessage() {
        if (charge.getCriticalErrorFlag())
            return "Inconsistent molecular structure.";
        // An empty message means the last run had no critical error.
        return "";
    }

    /**
     * Returns total formal charge of the molecule.
     *
     * @return formal charge of the molecule
     */
    public int getFormalCharge() {
        return charge.getMolecule().getFormalCharge();
    }

    /**
     * Returns formal charge of the atom in the molecule of the calculation.
     *
     * @param atomi atom index
     */
    public int getFormalCharge(int atomi) {
        return charge.getMolecule().getAtom(getAtomIndex(atomi)).getCharge();
    }

    /**
     * Returns total charge of the atom.
     *
     * @param atomi atom index
     * @return <tt>Double.NaN</tt> if it was not calculated, charge otherwise
     */
    public double getTotalCharge(int atomi) {
        // A result of -1 means the atom has no counterpart in the calculated molecule, so NaN is
        // returned instead of calling Charge.
        atomi = getAtomIndex(atomi);
        if (atomi == -1)
            return Double.NaN;
        return charge.getTotalCharge(atomi);
    }

    /**
     * Returns charge represented by sigma bonds of the atom.
     *
     * @param atomi atom index
     * @return <tt>Double.NaN</tt> if it was not calculated, charge otherwise
     */
    public double getSigmaCharge(int atomi) {
        atomi = getAtomIndex(atomi);
        if (atomi == -1)
            return Double.NaN;
        return charge.getSigmaCharge(atomi);
    }

    /**
     * Returns pi charge of the atom.
     *
     * @param atomi atom index
     * @return <tt>Double.NaN</tt> if it was not calculated, charge otherwise
     */
    public double getPiCharge(int atomi) {
        atomi = getAtomIndex(atomi);
        if (atomi == -1)
            return Double.NaN;
        return charge.getPiCharge(atomi);
    }

    /**
     * Returns total charge of the implicit hydrogen(s) of the atom.
     *
     * @param atomi atom index
     * @return <tt>Double.NaN</tt> if it was not calculated, charge otherwise
     */
    public double getResultantImplicitHCharge(int atomi) {
        atomi = getAtomIndex(atomi);
        if (atomi == -1)
            return Double.NaN;
        return charge.getResultantImplicitHCharge(atomi);
    }

    /**
     * Returns aromatic system charge of the atom.
     *
     * @param atomi atom index
     * @return <tt>Double.NaN</tt> if it was not calculated, charge otherwise
     */
    public double getAromaticSystemCharge(int atomi) {
        return getAromaticSystemCharge(atomi, 0);
    }

    /**
     * Returns aromatic system charge of the atom.
     *
     * @param atomi atom index
     * @param type  0 (total), 1 (sigma) or 2 (pi)
     * @return <tt>Double.NaN</tt> if it was not calculated, charge otherwise
     */
    public double getAromaticSystemCharge(int atomi, int type) {
        atomi = getAtomIndex(atomi);
        if (atomi == -1)
            return Double.NaN;
        return charge.getAromaticSystemCharge(atomi, type);
    }

    /**
     * Returns aromatic ring charge of the atom.
     *
     * @param atomi atom index
     * @return <tt>Double.NaN</tt> if it was not calculated, charge otherwise
     */
    public double getAromaticRingCharge(int atomi) {
        return getAromaticRingCharge(atomi, 0);
    }

    /**
     * Returns aromatic ring charge of the atom.
     *
     * @param atomi atom index
     * @param type  0 (total), 1 (sigma) or 2 (pi)
     * @return <tt>Double.NaN</tt> if it was not calculated, charge otherwise
     */
    public double getAromaticRingCharge(int atomi, int type) {
        atomi = getAtomIndex(atomi);
        if (atomi == -1)
            return Double.NaN;
        return charge.getAromaticRingCharge(atomi, type);
    }

    /**
     * Implementation of the Plugin interface.
     * Returns list of result types as array. Usually returns only one type but plugins
     * which calulate multiple properties of a molecule express multiple result types.
     *
     * @return array of the result types
     */
    public Object[] getResultTypes() {
        return resultTypes;
    }

    /**
     * Implementation of the Plugin interface.
     * Returns the domain of a given result type.
     *
     * @param type the result type
     * @return domain of values returned by <code>getResult()</code>
     */
    public int getResultDomain(Object type) {
        // "formalcharge" is a single value for the whole molecule. Every other type has one value
        // per atom.
        if (type.toString().equalsIgnoreCase("formalcharge")) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Implementation of the Plugin interface. Returns the number of result values
     * the plugin calculated for the processed molecule.
     *
     * @param type the result type
     * @return number of results
     */
    public int getResultCount(Object type) {
        // This matches getResultDomain: one value for the molecule's formal charge, otherwise one
        // value per atom.
        if (type.toString().equalsIgnoreCase("formalcharge")) {
            return 1;
        }
        return getAtomCount();
    }

    /**
     * Returns nice key string assigned to type of the charge.
     *
     * @param type type of the property
     * @return key string
     */
    public String getTypeString(Object type) {
        // Matching is case-insensitive. An unknown type is returned unchanged rather than
        // rejected.
        String str = type.toString().toLowerCase();
        if (str.equals("total"))
            return "Total charge";
        if (str.equals("formalcharge"))
            return "Formal charge";
        if (str.equals("atomicformalcharge"))
            return "Atomic formal charge";
        if (str.equals("sigma"))
            return "Sigma charge";
        if (str.equals("pi"))
            return "Pi charge";
        if (str.equals("aromaticsystem"))
            return "Aromatic system charge";
        if (str.equals("aromaticsystemtotal"))
            return "Aromatic system total charge";
        if (str.equals("aromaticsystemsigma"))
            return "Aromatic system sigma charge";
        if (str.equals("aromaticsystempi"))
            return "Aromatic system pi charge";
        if (str.equals("aromaticring"))
            return "Aromatic ring charge";
        if (str.equals("aromaticringtotal"))
            return "Aromatic ring total charge";
        if (str.equals("aromaticringsigma"))
            return "Aromatic ring sigma charge";
        if (str.equals("aromaticringpi"))
            return "Aromatic ring pi charge";
        return type.toString();
    }

    /**
     * Implementation of the Plugin interface. Returns the result of calculation on an atom or molecule.
     *
     * @param type      the result type
     * @param atomIndex atom index
     * @return the result value for the given type and atom
     * @throws PluginException if the type is unknown
     */
    public Object getResult(Object type, int atomIndex) throws PluginException {
        // Types are lowercased first, so "Total" and "total" are treated the same.
        String str = type.toString().toLowerCase();
        if (str.equals("total"))
            return new Double(getTotalCharge(atomIndex));
        if (str.equals("formalcharge"))
            return new Integer(getFormalCharge());
        if (str.equals("atomicformalcharge"))
            return new Integer(getFormalCharge(atomIndex));
        if (str.equals("sigma"))
            return new Double(getSigmaCharge(atomIndex));
        if (str.equals("pi"))
            return new Double(getPiCharge(atomIndex));
        // This substring test matches all four aromatic system names, and getKind then picks
        // total, sigma or pi from the rest of the name.
        if (str.indexOf("aromaticsystem") != -1)
            return new Double(getAromaticSystemCharge(atomIndex, getKind(str)));
        if (str.indexOf("aromaticring") != -1)
            return new Double(getAromaticRingCharge(atomIndex, getKind(str)));
        // "implh" is not in typeNames, so this branch is reached only when a caller passes the
        // type straight to getResult.
        if (str.equals("implh"))
            return new Double(getResultantImplicitHCharge(atomIndex));
        // A type matching none of the branches above is rejected here.
        throw new PluginException("Unknown type: " + type);
    }

    /* charge kind encoded in the type name: 1 sigma, 2 pi, 0 total */
    private static int getKind(String str) {
        // Sigma is tested before pi, and no type name contains both, so each aromatic variant maps
        // to one kind. A plain "aromaticsystem" or "aromaticring", with neither word, gives 0 just
        // as the "total" variants do.
        if (str.indexOf("sigma") != -1)
            return 1;
        if (str.indexOf("pi") != -1)
            return 2;
        return 0;
    }

    /**
     * Implementation of the Plugin interface. Format of the return string is flexible and is chosen by each plugin.
     *
     * @param type        result type key associated with the value
     * @param atomIndex atom index
     * @param value       result value
     * @return a string representation of the result value
     */
    public String getResultAsString(Object type, int atomIndex, Object value) throws PluginException {
        String msg;
        // Integer results (formal charges) return here, so the implicit hydrogen suffix is never
        // appended to them. Integer.MAX_VALUE is printed as positive infinity.
        if (value instanceof Integer) {
            if (((Integer) value).intValue() == Integer.MAX_VALUE) {
                return format(Double.POSITIVE_INFINITY);
            } else {
                return value.toString();
            }
        } else if (value instanceof Double) {
            double val = ((Double) value).doubleValue();
            // A NaN charge, meaning it was not calculated, prints as an empty string.
            msg = Double.isNaN(val) ? "" : format(val);
        } else {
            throw new PluginException("Result is not a Double object: " + value);
        }

        String str = type.toString().toLowerCase();
        // The implicit hydrogen charge is appended only when implh is on, and only for total,
        // sigma, formalcharge and atomicformalcharge. Those two formal charge types are Integers
        // that already returned above, so in practice only total and sigma get the suffix.
        if (!implicitHydrogen || str.equals("pi") || str.indexOf("aromaticsystem") != -1 || str.indexOf("aromaticring") != -1 || str.equals("implh"))
            return msg;

        atomIndex = getAtomIndex(atomIndex);
        if (atomIndex == -1)
            return msg;

        double ih = charge.getResultantImplicitHCharge(atomIndex);
        // A NaN hydrogen charge adds nothing. Otherwise the result looks like "-0.12 (0.05)".
        return msg + (Double.isNaN(ih) ? "" : (" (" + format(ih) + ")"));
    }

    /**
     * Implementation of the Plugin interface. Returns molecule with extra labels
     * associated with results.
     *
     * @return a molecule whose atoms have labels suitable for visualization
     * @throws PluginException in case of an error occurred during calculation
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule displayMolecule = getDisplayMolecule();

        // Only the first requested type is shown as labels. Any further types in resultTypes do
        // not affect the display molecule.
        Object type = resultTypes[0];
        // Indices here are display molecule indices. Each getter maps them through getAtomIndex,
        // and an atom that maps to -1 gets an empty label. For "formalcharge", every atom is
        // labelled with the molecule's total.
        for (int i = displayMolecule.getAtomCount() - 1; i >= 0; --i) {
            Object result = getResult(type, i);
            String resultString = getResultAsString(type, i, result);
            displayMolecule.getAtom(i).setExtraLabel(resultString);
        }
        return displayMolecule;
    }
}
