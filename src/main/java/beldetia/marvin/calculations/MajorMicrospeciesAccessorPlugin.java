/*
 * Shared plumbing for the calculator plug-ins. It stores the molecule and licence environment
 * handed over by the loading program, validates result type names and formats numbers to a set
 * number of decimals. setMolecule stores the molecule and then passes it to the subclass through
 * the setInputMolecule hook. getAtomCount, getAtomIndex and getDisplayMolecule all read the stored
 * molecule, so setMolecule must run first. Before it, molecule is null and getAtomCount throws.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Locale;
import java.util.Properties;

/**
 * Base of the calculator plug-ins: holds the molecule set by the loading program, the licence
 * environment, and the number of decimals used to format results. The calculation molecule is the
 * molecule set, so atom indices map to themselves.
 */
public abstract class MajorMicrospeciesAccessorPlugin {
    /* licence environment set by the loading program */
    protected String licenseEnvironment = "";

    /* the molecule set by the loading program */
    private Molecule molecule = null;

    /* number of decimals of formatted results */
    private int precision = 2;

    /**
     * Sets the licence environment the plug-in runs in.
     *
     * @param environment licence environment name
     */
    public void setLicenseEnvironment(String environment) {
        // Stored as given. Nothing in this class reads it, so what it permits is left to
        // subclasses.
        licenseEnvironment = environment;
    }

    /**
     * Sets the parameters of the plug-in. The base has none of its own.
     *
     * @param parameters list of parameter key-value pairs
     * @throws PluginException if a parameter is invalid
     */
    public void setParameters(Properties parameters) throws PluginException {
    }

    /**
     * Sets the molecule to be calculated.
     *
     * @param mol the input molecule
     * @throws PluginException if it cannot be set
     */
    public void setMolecule(Molecule mol) throws PluginException {
        // Stored before the hook runs, so the subclass already sees it through getAtomCount and
        // getDisplayMolecule. If the hook throws, the new molecule stays stored.
        molecule = mol;
        setInputMolecule(mol);
    }

    /**
     * Hands the input molecule to the calculation.
     *
     * @param mol the input molecule
     * @throws PluginException if it cannot be set
     */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Checks that a type is one of the names, ignoring case.
     *
     * @param type  the type to check
     * @param names the accepted names
     * @throws PluginException if the type is none of them
     */
    protected void checkType(String type, String[] names) throws PluginException {
        for (String name : names) {
            // A null type matches nothing, because equalsIgnoreCase returns false for null, and so
            // it ends in the exception. "PI" passes against the name "pi".
            if (name.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    /**
     * @return the string without any whitespace
     */
    protected static String removeWhitespace(String str) {
        // \s is the regex class for whitespace, so "total, PI" becomes "total,PI".
        return str.replaceAll("\\s", "");
    }

    /**
     * Sets the number of decimals of formatted results.
     *
     * @param precision a positive integer, or null to keep the current number
     * @throws PluginException if it is not a positive integer
     */
    protected void setDoublePrecision(String precision) throws PluginException {
        if (precision == null) {
            return;
        }
        try {
            // trim lets " 3 " through. "0", "-2" and "two" all reach the exception, and the
            // current precision is kept.
            int decimals = Integer.parseInt(precision.trim());
            if (decimals > 0) {
                this.precision = decimals;
                return;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new PluginException("Invalid precision: " + precision);
    }

    /**
     * @return the value with the set number of decimals and '.' as separator
     */
    protected String format(double value) {
        // The pattern is built on each call, so a later setDoublePrecision takes effect at once.
        // With precision 2, -0.4567 gives "-0.46".
        return String.format(Locale.ROOT, "%." + precision + "f", value);
    }

    /**
     * @return the number of atoms of the molecule
     */
    public int getAtomCount() {
        return molecule.getAtomCount();
    }

    /**
     * Maps an atom index of the molecule set to the calculation molecule.
     *
     * @param i atom index
     * @return the index in the calculation molecule, -1 if it has no such atom
     */
    protected int getAtomIndex(int i) {
        // With 4 atoms, index 3 maps to 3, while 4 and -1 map to -1.
        return i >= 0 && i < getAtomCount() ? i : -1;
    }

    /**
     * @return the molecule whose atoms are labelled with results
     */
    protected Molecule getDisplayMolecule() {
        return molecule;
    }
}
