// Stand-in for the structure toolkit's molecule, which belongs to another program. It hands on
// to a CDK atom container.
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtomContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecule: its atoms, in the order of the CDK container it wraps.
 */
public class Molecule {
    private final IAtomContainer container;
    private final List<MolAtom> atoms = new ArrayList<>();

    public Molecule(IAtomContainer container) {
        this.container = container;
        for (int i = 0; i < container.getAtomCount(); i++) {
            atoms.add(new MolAtom(container.getAtom(i)));
        }
    }

    public IAtomContainer getContainer() {
        return container;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /**
     * @return the sum of the atoms' formal charges
     */
    public int getFormalCharge() {
        int sum = 0;
        for (MolAtom atom : atoms) {
            sum += atom.getCharge();
        }
        return sum;
    }
}
