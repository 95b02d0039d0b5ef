// Stand-in for the structure toolkit's atom, which belongs to another program. It hands on to a
// CDK atom.
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;

/**
 * An atom of a {@link Molecule}, with a label for display.
 */
public class MolAtom {
    private final IAtom atom;
    private String extraLabel;

    MolAtom(IAtom atom) {
        this.atom = atom;
    }

    /**
     * @return the formal charge
     */
    public int getCharge() {
        Integer charge = atom.getFormalCharge();
        return charge == null ? 0 : charge;
    }

    public void setExtraLabel(String label) {
        extraLabel = label;
    }

    public String getExtraLabel() {
        return extraLabel;
    }
}
