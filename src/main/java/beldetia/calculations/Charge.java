/*
 * Computes per-atom partial charges with CDK and answers queries on them by atom index. calculate
 * clones the molecule's container and readies it with prepare. It may swap in a major resonance
 * structure, then runs the sigma and pi methods on separate clones and keeps both arrays with the
 * prepared structure. The getters only read those arrays, and hydrogenCharge tells added hydrogens
 * by an index at or past the input atom count. setMolecule and each new calculation clear all
 * results, so every getter returns NaN until a calculation succeeds.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.charges.GasteigerPEPEPartialCharges;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.LonePairElectronChecker;
import org.openscience.cdk.tools.StructureResonanceGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.periodictable.PeriodicTable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Calculates Gasteiger-Marsili sigma and Gasteiger PEPE pi partial charges of a molecule with
 * CDK, on a copy of the molecule with its implicit hydrogens made explicit. Atom i of the
 * molecule is atom i of the copy; the added hydrogens follow them.
 */
public class Charge {
    /**
     * Selectors for charge and hydrogenCharge. Any value other than SIGMA or PI, not only TOTAL,
     * falls through to sigma plus pi.
     */
    private static final int TOTAL = 0, SIGMA = 1, PI = 2;

    /* the molecule set */
    private Molecule molecule = null;

    /* the structure of the last calculation, with explicit hydrogens */
    private IAtomContainer structure = null;

    /* charges of the atoms of the structure, null when not calculated */
    private double[] sigma = null;
    private double[] pi = null;

    /**
     * Set at the start of every calculation and cleared only when one completes. It is therefore
     * true after a failure and false before any calculation.
     */
    private boolean criticalError = false;

    /**
     * Drops earlier results, so the getters return NaN rather than charges that belong to another
     * molecule.
     */
    public void setMolecule(Molecule mol) {
        molecule = mol;
        structure = null;
        sigma = null;
        pi = null;
        criticalError = false;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * @return true if the last calculation failed
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /**
     * Calculates the charges of the molecule.
     */
    public void calcCharges() {
        calculate(false);
    }

    /**
     * Calculates the charges of the major resonance structure of the molecule: the one with the
     * fewest charged atoms, then the largest electronegativity sum over its negative atoms.
     */
    public void calcMajorResonanceCharge() {
        calculate(true);
    }

    private void calculate(boolean resonance) {
        structure = null;
        sigma = null;
        pi = null;
        // Assumed failed until every step below has finished, so an early return or an exception
        // leaves it true.
        criticalError = true;
        try {
            // Working on a clone keeps the types, hydrogens and lone pairs that prepare adds out
            // of the molecule's own container.
            IAtomContainer ac = molecule.getContainer().clone();
            if (!prepare(ac)) {
                return;
            }
            if (resonance) {
                // The candidates come from the already prepared copy, and the chosen one is
                // prepared again before charging. When no candidate wins, the choice is that copy
                // itself.
                ac = majorResonanceStructure(ac);
                if (!prepare(ac)) {
                    return;
                }
            }
            // Each method gets its own clone because both write charges onto the atoms they
            // receive. ac itself stays uncharged and keeps the formal charges read in the loop
            // below.
            IAtomContainer sigmaCopy = new GasteigerMarsiliPartialCharges()
                    .assignGasteigerMarsiliSigmaPartialCharges(ac.clone(), true);
            IAtomContainer piCopy = new GasteigerPEPEPartialCharges()
                    .assignGasteigerPiPartialCharges(ac.clone(), true);
            double[] sigmaCharges = new double[ac.getAtomCount()];
            double[] piCharges = new double[ac.getAtomCount()];
            for (int i = 0; i < ac.getAtomCount(); i++) {
                // CDK's sigma charges leave the formal charge out
                Integer formal = ac.getAtom(i).getFormalCharge();
                // A null formal charge counts as 0. For example, an atom with formal charge -1 and
                // a CDK sigma charge of -0.2 stores -1.2.
                sigmaCharges[i] = sigmaCopy.getAtom(i).getCharge() + (formal == null ? 0 : formal);
                piCharges[i] = piCopy.getAtom(i).getCharge();
            }
            // The three results are published together, only after both arrays are complete.
            structure = ac;
            sigma = sigmaCharges;
            pi = piCharges;
            criticalError = false;
        } catch (Exception e) {
            // the error flag stays set and every result NaN
        }
    }

    /* types the atoms, perceives aromaticity, appends the hydrogens and adds lone pairs;
       false if an atom has no known type */
    private static boolean prepare(IAtomContainer ac) throws Exception {
        // CDK gives an atom it cannot type the type name "X", and such a structure is rejected
        // before aromaticity and hydrogens are added.
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
        for (IAtom atom : ac.atoms()) {
            if ("X".equals(atom.getAtomTypeName())) {
                return false;
            }
        }
        // The aromatic flags set here are what isAromatic and the aromatic system and ring walks
        // read later.
        new Aromaticity(ElectronDonation.cdk(), Cycles.cdkAromaticSet()).apply(ac);
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
        new LonePairElectronChecker().saturate(ac);
        return true;
    }

    private static IAtomContainer majorResonanceStructure(IAtomContainer ac) {
        // The input structure is the fallback when the generator yields no candidates.
        IAtomContainer major = ac;
        // Starting at MAX_VALUE makes the first candidate always win. Take two candidates with one
        // charged atom each, the charge on C in one and on O in the other. The O form scores 3.44
        // against 2.55 and is picked.
        int fewestCharged = Integer.MAX_VALUE;
        double largestNegativity = 0;
        for (IAtomContainer candidate : new StructureResonanceGenerator().getStructures(ac).atomContainers()) {
            int charged = 0;
            double negativity = 0;
            for (IAtom atom : candidate.atoms()) {
                Integer formal = atom.getFormalCharge();
                if (formal != null && formal != 0) {
                    charged++;
                }
                if (formal != null && formal < 0) {
                    // An element with no tabulated electronegativity adds nothing to the sum.
                    Double electronegativity = PeriodicTable.getPaulingElectronegativity(atom.getSymbol());
                    negativity += electronegativity == null ? 0 : electronegativity;
                }
            }
            // Strict comparisons keep the earlier candidate on a full tie.
            if (charged < fewestCharged || (charged == fewestCharged && negativity > largestNegativity)) {
                major = candidate;
                fewestCharged = charged;
                largestNegativity = negativity;
            }
        }
        return major;
    }

    public double getSigmaCharge(int i) {
        return charge(i, SIGMA);
    }

    public double getPiCharge(int i) {
        return charge(i, PI);
    }

    public double getTotalCharge(int i) {
        return charge(i, TOTAL);
    }

    /**
     * @return the total charge of the hydrogens the calculation added to atom i, NaN if none
     */
    public double getResultantImplicitHCharge(int i) {
        return hydrogenCharge(i, TOTAL);
    }

    /**
     * @param type 0 total, 1 sigma, 2 pi
     * @return the charge of the aromatic system holding atom i, NaN if it is not aromatic
     */
    public double getAromaticSystemCharge(int i, int type) {
        // Also NaN before a successful calculation, since isAromatic checks for results.
        if (!isAromatic(i)) {
            return Double.NaN;
        }
        // Breadth-first walk over aromatic bonds between aromatic atoms. Fused rings sharing such
        // bonds form one system, so in naphthalene all ten ring atoms are summed, each with its
        // added hydrogens.
        boolean[] seen = new boolean[structure.getAtomCount()];
        Deque<IAtom> queue = new ArrayDeque<>();
        queue.add(structure.getAtom(i));
        seen[i] = true;
        double sum = 0;
        while (!queue.isEmpty()) {
            IAtom atom = queue.poll();
            sum += chargeWithHydrogens(atom.getIndex(), type);
            for (IBond bond : structure.getConnectedBondsList(atom)) {
                IAtom other = bond.getOther(atom);
                if (bond.isAromatic() && other.isAromatic() && !seen[other.getIndex()]) {
                    seen[other.getIndex()] = true;
                    queue.add(other);
                }
            }
        }
        return sum;
    }

    /**
     * @param type 0 total, 1 sigma, 2 pi
     * @return the charge of the smallest aromatic ring holding atom i, NaN if there is none
     */
    public double getAromaticRingCharge(int i, int type) {
        if (!isAromatic(i)) {
            return Double.NaN;
        }
        int[] smallest = null;
        // Takes the shortest ring of the smallest set of smallest rings that holds atom i and has
        // only aromatic atoms. Strict < keeps the first ring found on a tie, as for a naphthalene
        // fusion atom lying in two six-membered rings.
        for (int[] ring : Cycles.sssr(structure).paths()) {
            boolean holds = false, aromatic = true;
            for (int atom : ring) {
                holds |= atom == i;
                aromatic &= structure.getAtom(atom).isAromatic();
            }
            if (holds && aromatic && (smallest == null || ring.length < smallest.length)) {
                smallest = ring;
            }
        }
        if (smallest == null) {
            return Double.NaN;
        }
        double sum = 0;
        // a path closes on its first atom, which is counted once
        for (int k = 0; k < smallest.length - 1; k++) {
            sum += chargeWithHydrogens(smallest[k], type);
        }
        return sum;
    }

    private boolean isAromatic(int i) {
        // sigma is non-null only after a successful calculation, which also sets structure, so
        // this answers false before one.
        return sigma != null && structure.getAtom(i).isAromatic();
    }

    private double charge(int i, int type) {
        if (sigma == null) {
            return Double.NaN;
        }
        if (type == SIGMA) {
            return sigma[i];
        }
        if (type == PI) {
            return pi[i];
        }
        return sigma[i] + pi[i];
    }

    private double chargeWithHydrogens(int i, int type) {
        double hydrogens = hydrogenCharge(i, type);
        // An atom with no added hydrogens contributes its own charge alone, instead of turning the
        // sum into NaN.
        return charge(i, type) + (Double.isNaN(hydrogens) ? 0 : hydrogens);
    }

    /* charge of the given type of the hydrogens added to atom i, NaN if none */
    private double hydrogenCharge(int i, int type) {
        if (sigma == null) {
            return Double.NaN;
        }
        // NaN marks "no hydrogen" so callers can tell it from a zero sum. The first hydrogen found
        // turns it into 0 before adding, so three hydrogens of 0.05 each give 0.15.
        double sum = Double.NaN;
        for (IAtom neighbour : structure.getConnectedAtomsList(structure.getAtom(i))) {
            int index = neighbour.getIndex();
            // Any neighbour at or past the input atom count is one of the hydrogens appended by
            // prepare.
            if (index >= molecule.getAtomCount()) {
                sum = (Double.isNaN(sum) ? 0 : sum) + charge(index, type);
            }
        }
        return sum;
    }
}
