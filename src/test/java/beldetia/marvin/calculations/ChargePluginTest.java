/*
 * JUnit tests of ChargePlugin through its public results, run on small SMILES inputs. The helper
 * sets the single-mode licence environment, then the parameters, then the molecule, in that order.
 * The tests check signs, sums and string formats rather than exact charge values. The last test
 * skips the helper and expects the licence check to fail with no environment set.
 */
package beldetia.marvin.calculations;

import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class ChargePluginTest {

    /* a plug-in in the single-mode licence environment, given the parameters and the molecule */
    private static ChargePlugin plugin(String smiles, String... parameters) throws Exception {
        ChargePlugin plugin = new ChargePlugin();
        plugin.setLicenseEnvironment("SingleModeLicenseEnvironment");
        Properties properties = new Properties();
        // Parameters come as alternating key and value, so an odd count makes parameters[i + 1]
        // throw.
        for (int i = 0; i < parameters.length; i += 2) {
            properties.setProperty(parameters[i], parameters[i + 1]);
        }
        plugin.setParameters(properties);
        plugin.setMolecule(molecule(smiles));
        return plugin;
    }

    private static Molecule molecule(String smiles) throws Exception {
        return new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
    }

    private static String resultString(ChargePlugin plugin, String type, int atom) throws PluginException {
        return plugin.getResultAsString(type, atom, plugin.getResult(type, atom));
    }

    @Test
    void totalSigmaAndPiCharges() throws Exception {
        // Acetic acid written without hydrogens: atom 0 is the methyl C, 1 the carbonyl C, 2 the
        // carbonyl O and 3 the hydroxyl O.
        ChargePlugin plugin = plugin("CC(=O)O", "type", "total,sigma,pi");
        assertTrue(plugin.run());
        assertEquals(4, plugin.getAtomCount(), "the input molecule gets no hydrogens");
        double oxygen = (Double) plugin.getResult("total", 2);
        assertTrue(oxygen < 0);
        assertTrue((Double) plugin.getResult("total", 1) > 0);
        assertTrue((Double) plugin.getResult("pi", 2) < 0);
        // For the same atom, the total must equal sigma plus pi.
        assertEquals(oxygen, (Double) plugin.getResult("sigma", 2) + (Double) plugin.getResult("pi", 2), 1e-9);
    }

    @Test
    void implicitHydrogenChargeIsAppendedToTotalOnly() throws Exception {
        ChargePlugin plugin = plugin("CC(=O)O", "implh", "true", "type", "total,pi");
        assertTrue(plugin.run());
        // With implh, the methyl carbon's total is followed by the charge of its hydrogens in
        // parentheses, as in "-0.05 (0.12)". pi and the hydrogen-free oxygen show the bare number.
        assertTrue(resultString(plugin, "total", 0).matches("-?\\d\\.\\d\\d \\(-?\\d\\.\\d\\d\\)"));
        assertTrue(resultString(plugin, "pi", 0).matches("-?\\d\\.\\d\\d"));
        assertTrue(resultString(plugin, "total", 2).matches("-?\\d\\.\\d\\d"), "the carbonyl oxygen has no hydrogen");
    }

    @Test
    void aromaticSystemAndRingCharges() throws Exception {
        // 2-Methylnaphthalene: atom 0 is the methyl carbon and atoms 1 to 10 are the aromatic
        // carbons.
        ChargePlugin plugin = plugin("Cc1ccc2ccccc2c1", "type", "aromaticsystem,aromaticring");
        assertTrue(plugin.run());
        // A non-aromatic atom has no aromatic result and formats as an empty string.
        assertEquals("", resultString(plugin, "aromaticsystem", 0), "the methyl carbon is not aromatic");
        assertEquals("", resultString(plugin, "aromaticring", 0));
        double system = 0;
        // The expected system charge is built by hand as each ring atom's total plus its
        // hydrogens' charge, when there are any.
        for (int i = 1; i <= 10; i++) {
            double hydrogens = plugin.getResultantImplicitHCharge(i);
            system += plugin.getTotalCharge(i) + (Double.isNaN(hydrogens) ? 0 : hydrogens);
        }
        assertEquals(system, (Double) plugin.getResult("aromaticsystem", 1), 1e-9);
        // Atoms 1 and 6 lie in different rings but in one fused system, so both give the same sum.
        assertEquals(system, (Double) plugin.getResult("aromaticsystem", 6), 1e-9);
        double ring = (Double) plugin.getResult("aromaticring", 1);
        // A ring charge covers one six-membered ring only, so it differs from the whole system and
        // from the other ring's charge.
        assertNotEquals(system, ring, 1e-6);
        assertNotEquals(ring, (Double) plugin.getResult("aromaticring", 6), 1e-6);
    }

    @Test
    void majorResonanceStructureMovesChargeToOxygen() throws Exception {
        // In [CH2-]C=O, atom 0 is the carbanion carbon and atom 2 the oxygen. The test expects the
        // resonance option to move at least half a unit of charge from carbon to oxygen.
        ChargePlugin plain = plugin("[CH2-]C=O");
        ChargePlugin resonant = plugin("[CH2-]C=O", "resonance", "true");
        assertTrue(plain.run());
        assertTrue(resonant.run());
        assertTrue(resonant.getTotalCharge(2) < plain.getTotalCharge(2) - 0.5);
        assertTrue(resonant.getTotalCharge(0) > plain.getTotalCharge(0) + 0.5);
    }

    @Test
    void formalCharges() throws Exception {
        // Phenoxide: atom 0 is the charged oxygen and atom 1 the ring carbon bonded to it.
        ChargePlugin plugin = plugin("[O-]c1ccccc1", "type", "formalcharge,atomicformalcharge");
        assertTrue(plugin.run());
        // formalcharge gives one result for the whole molecule, -1, while atomicformalcharge gives
        // one result per atom.
        assertEquals(1, plugin.getResultCount("formalcharge"));
        assertEquals("-1", resultString(plugin, "formalcharge", 0));
        assertEquals("-1", resultString(plugin, "atomicformalcharge", 0));
        assertEquals("0", resultString(plugin, "atomicformalcharge", 1));
        // Sigma charges include formal charges. So the oxygen's sigma charge plus the sigma charge
        // of the ring system (type 1, hydrogens included) must add up to the molecule's -1.
        assertEquals(-1, plugin.getSigmaCharge(0) + plugin.getAromaticSystemCharge(1, 1), 1e-3,
                "sigma charges sum to the formal charge");
    }

    @Test
    void parameters() throws Exception {
        // An unknown type name, or a precision that is not a positive integer, is rejected when
        // the parameters are set.
        assertThrows(PluginException.class, () -> plugin("C", "type", "total,charge"));
        assertThrows(PluginException.class, () -> plugin("C", "precision", "two"));
        assertThrows(PluginException.class, () -> plugin("C", "precision", "0"));
        // Spaces are removed but case is kept in the result types, and precision 3 gives three
        // decimals.
        ChargePlugin plugin = plugin("CC(=O)O", "type", "total, PI", "precision", "3");
        assertArrayEquals(new Object[]{"total", "PI"}, plugin.getResultTypes());
        assertTrue(plugin.run());
        assertTrue(resultString(plugin, "PI", 2).matches("-0\\.\\d{3}"));
        // Asking for a result of a type outside the known names throws.
        assertThrows(PluginException.class, () -> plugin.getResult("charge", 0));
    }

    @Test
    void resultMoleculeLabelsEveryAtom() throws Exception {
        ChargePlugin plugin = plugin("CC(=O)O");
        assertTrue(plugin.run());
        Molecule labelled = plugin.getResultMolecule();
        for (int i = 0; i < labelled.getAtomCount(); i++) {
            // With no type parameter set, each atom's label matches its "total" result string.
            assertEquals(resultString(plugin, "total", i), labelled.getAtom(i).getExtraLabel());
        }
    }

    @Test
    void structureErrorLeavesNoCharges() throws Exception {
        // The central carbon has five carbon neighbours and cannot be typed, so the run fails and
        // the charges stay NaN.
        ChargePlugin plugin = plugin("C(C)(C)(C)(C)C");
        assertFalse(plugin.run());
        assertEquals("Inconsistent molecular structure.", plugin.getErrorMessage());
        assertTrue(Double.isNaN(plugin.getTotalCharge(1)));
    }

    @Test
    void licenceIsCheckedOutsideSingleMode() throws Exception {
        // No licence environment is set, so the plug-in reports itself unlicensed and run throws
        // LicenseException.
        ChargePlugin plugin = new ChargePlugin();
        plugin.setMolecule(molecule("CC(=O)O"));
        assertFalse(plugin.isLicensed());
        assertThrows(LicenseException.class, plugin::run);
    }
}
